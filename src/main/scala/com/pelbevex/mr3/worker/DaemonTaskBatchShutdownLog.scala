/*
 * Logs one line per daemon batch dropped during worker shutdown; the batch is not inspected.
 */
package com.pelbevex.mr3.worker

class DaemonTaskBatchShutdownLog()
  extends (TaskBatch => Unit) {

  override def apply(taskBatch: TaskBatch): Unit = {
    ContainerWorker.LOG.info(s"DaemonTaskBatch removed in shutdown()")
  }
}
