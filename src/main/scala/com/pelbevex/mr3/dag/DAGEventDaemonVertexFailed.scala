package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID

/**
 * A separate type from DAGEventDaemonVertexKilled, so matches can handle each apart.
 */
case class DAGEventDaemonVertexFailed(vertexId: VertexID) extends DAGEvent
