/*
 * Builds a log message listing the attempt IDs of the TaskRunners being killed.
 */
package com.pelbevex.mr3.worker

class KillPendingTaskRunners(taskRunnersWithDagId: Iterable[TaskRunner])
  extends (() => String) {

  override def apply(): String = {
    s"Killing pending TaskRunners: ${taskRunnersWithDagId.map(_.runTask.taskAttemptId)}"
  }
}
