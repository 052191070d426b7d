/*
 * Logs and shuts down a batch dropped when its DAG finished, closing its class loader on non-local
 * workers.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.DAGID

class TaskBatchShutdownOnDagFinished(outer: ContainerWorker, dagId: DAGID)
  extends (TaskBatch => Unit) {

  override def apply(taskBatch: TaskBatch): Unit = {
    ContainerWorker.LOG.info(s"WorkerTaskBatch removed in StayIdle: $dagId")
    outer.shutdownTaskBatch(taskBatch)
  }
}
