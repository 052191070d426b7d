package com.pelbevex.mr3.api.client

import org.apache.hadoop.yarn.api.records.ApplicationId

/** User-facing client to be used by clients to interact with a DAG running in a DAGAppMaster
 */
trait DAGClient extends GetApplicationReport {

  /** Returns ApplicationId of the AppMaster executing the DAG */
  def appId: ApplicationId

  /** Returns current status of the running DAG */
  def getDagStatus(includeCounters: Boolean): Option[DAGStatus]

  /**
   * Same as getDagStatus, but bounded by timeoutMillis. Callers must handle None, which carries no
   * state.
   */
  def getDagStatusWait(includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus]

  /**
   * Callers must handle None as meaning that no status was obtained for this vertex.
   */
  def getVertexStatus(vertexName: String, includeCounters: Boolean): Option[VertexStatus]

  /** Terminates the current running DAG */
  def tryKillDag(): Boolean

  /** Waits for completion and returns final status. None indicates unknown status. */
  def waitForCompletion(): Option[DAGStatus]

  /** Closes DAGClient and releases all resources */
  def close(): Boolean

  /** Shuts down AM and the DAG immediately */
  def shutdownAppMaster(): Boolean
}
