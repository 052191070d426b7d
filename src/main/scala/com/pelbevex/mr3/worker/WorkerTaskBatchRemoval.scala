/*
 * Logs a worker batch dropped in closeTaskRunner, naming the attempt whose closing triggered the
 * drop.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.TaskAttemptID

class WorkerTaskBatchRemoval(taskAttemptId: TaskAttemptID)
  extends (TaskBatch => Unit) {

  override def apply(taskBatch: TaskBatch): Unit = {
    ContainerWorker.LOG.info(s"WorkerTaskBatch removed in closeTaskRunner(): $taskAttemptId")
  }
}
