/*
 * Logs that a daemon attempt's batch was removed when its runner closed; the batch itself is not
 * used.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.TaskAttemptID

class DaemonTaskBatchRemoval(taskAttemptId: TaskAttemptID)
  extends (TaskBatch => Unit) {

  override def apply(taskBatch: TaskBatch): Unit = {
    ContainerWorker.LOG.info(s"DaemonTaskBatch removed in closeTaskRunner(): $taskAttemptId")
  }
}
