/*
 * Implements the DAG-facing application context by delegating cluster facts to the shared
 * AppContext and its resource scheduler, and per-vertex facts (task counts, I/O statistics) to the
 * DAG's vertices.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.{DAGAppContext => IDAGAppContext}
import com.pelbevex.mr3.common.Utils.HadoopResource
import org.apache.hadoop.yarn.api.records.{ApplicationAttemptId, Resource}

// Package private
private[dag] class DAGAppContext(
    minClusterResource: Resource,
    appContext: AppContext,
    dag: DAG) extends IDAGAppContext {

  /**
   * Wraps the configured minimum and combines it through maxAtLeast with the scheduler's current
   * total, so minClusterResource always takes part in the reported value.
   */
  override def clusterTotalResource: Resource = {
    HadoopResource(minClusterResource)
      .maxAtLeast(appContext.resourceScheduler.clusterTotalResource)
  }

  override def numClusterNodes: Int = appContext.resourceScheduler.numClusterNodes

  override def appAttemptId: ApplicationAttemptId = appContext.appAttemptId

  override def getVertexNumTasks(vertexName: String): Int =
    dag.getVertex(vertexName).getNumTasks

  override def getVertexStatistics(vertexName: String): Map[String, (Long, Long)] = {
    dag.getVertex(vertexName)
      .getVertexStatistics
      .ioStatisticsMap.map { case (vertexName, stats) =>
      vertexName -> (stats.dataSize, stats.numItems)
    }
  }
}
