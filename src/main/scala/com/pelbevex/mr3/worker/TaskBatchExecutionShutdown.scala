/*
 * Shuts down both pools of a batch and leaves its class loader open.
 */
package com.pelbevex.mr3.worker

class TaskBatchExecutionShutdown()
  extends (TaskBatch => Unit) {

  override def apply(taskBatch: TaskBatch): Unit = {
    taskBatch.shutdownExecutionContext()
  }
}
