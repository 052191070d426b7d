/*
 * Logs the DAG ID of each worker batch dropped during worker shutdown.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.DAGID

class WorkerTaskBatchShutdownLog()
  extends (DAGID => Unit) {

  override def apply(identifier: DAGID): Unit = {
    ContainerWorker.LOG.info(s"WorkerTaskBatch removed in shutdown(): $identifier")
  }
}
