/*
 * Builds vertex managers for daemon and worker vertices, each mixed with AsyncHandling typed to
 * that vertex's own event class, after an assertion that, when debug logging is on, the current
 * user equals the vertex's DAG user.
 */
package com.pelbevex.mr3.tez

import com.pelbevex.mr3.api._
import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.api.dag._
import com.pelbevex.mr3.common.AsyncHandling
import com.pelbevex.mr3.common.Utils
import org.slf4j.LoggerFactory

object TezVertexManager {
  val LOG: Logger = com.pelbevex.mr3.api.common.Logger(
    LoggerFactory.getLogger(getClass.getSimpleName))

  def createDaemonVertexManager(
      vertex: DaemonVertexRuntime,
      pluginDescriptor: VertexManagerPluginDescriptor)
    : VertexManager[DaemonVertexManagerEvent] = {
    // the user check runs only when debug logging is on
    assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == vertex.dagUgi)
    new DaemonVertexManager(vertex, pluginDescriptor) with AsyncHandling[DaemonVertexManagerEvent]
  }

  def createWorkerVertexManager(
      vertex: WorkerVertexRuntime,
      runContext: DAGAppContext,
      pluginDescriptor: VertexManagerPluginDescriptor)
    : VertexManager[WorkerVertexManagerEvent] = {
    // With debug logging off the condition short-circuits to true, so Utils.getCurrentUser is
    // never called on that path.
    assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == vertex.dagUgi)
    new WorkerVertexManager(vertex, runContext, pluginDescriptor) with AsyncHandling[WorkerVertexManagerEvent]
  }
}
