package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID

/**
 * Unlike DAGEventVertexKilled, a separate type, so a match cannot confuse them.
 */
case class DAGEventDaemonVertexKilled(vertexId: VertexID) extends DAGEvent
