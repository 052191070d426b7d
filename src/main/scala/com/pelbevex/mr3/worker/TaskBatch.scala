/*
 * Groups the UGI, the two thread pools and the class loader shared by the attempts of one DAG, or
 * by one daemon attempt.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.dag.DAGClassLoader
import org.apache.hadoop.security.UserGroupInformation

import scala.concurrent.ExecutionContextExecutorService

class TaskBatch(
    val taskUgi: UserGroupInformation,
    val taskExecutionContext: ExecutionContextExecutorService,
    val handlerExecutionContext: ExecutionContextExecutorService,
    val taskClassLoader: Option[DAGClassLoader]) {

  /**
   * Set under taskLock when the DAG finishes; TaskBatchRetention then drops the batch once its DAG
   * has no worker runner.
   */
  var noMoreTaskAttempts: Boolean = false

  /**
   * Several shutdown paths call this, so each pool is shut down with shutdownNow only if it is not
   * already shut down.
   */
  def shutdownExecutionContext(): Unit = {
    if (!taskExecutionContext.isShutdown) taskExecutionContext.shutdownNow()
    if (!handlerExecutionContext.isShutdown) handlerExecutionContext.shutdownNow()
  }
}
