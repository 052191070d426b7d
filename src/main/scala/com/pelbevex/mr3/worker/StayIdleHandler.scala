/*
 * Handles one finished (DAG number, vertex number) pair from StayIdle by deleting that vertex's
 * local directories asynchronously, as the user of the DAG's batch.
 */
package com.pelbevex.mr3.worker

import org.apache.hadoop.security.UserGroupInformation

import scala.concurrent.Future

class StayIdleHandler(outer: ContainerWorker)
  extends (((Int, Int)) => Any) {

  override def apply(ids: (Int, Int)): Any = ids match {
    case (dagIdId, vertexIdId) =>
      import outer._

      import ContainerWorker._

      val ugiForDagIdId: Option[UserGroupInformation] = taskLock.synchronized {
        taskBatches.find(_._1.id == dagIdId).map(_._2.taskUgi)
      }

      // Without a worker batch for the DAG there is no UGI, so only a warning is logged.
      if (ugiForDagIdId.isEmpty) {
        LOG.warn(s"VertexIDDestComplete unknown: ${dagIdId}")
        // do nothing
      } else {
        Future {
          deleteVertexLocalDir(ugiForDagIdId.get, dagIdId, vertexIdId)
        } (runExecutionContext)
      }
  }
}
