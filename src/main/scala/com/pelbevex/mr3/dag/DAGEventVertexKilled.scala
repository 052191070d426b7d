package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID

/**
 * Case class equality means two events for one vertex compare equal.
 */
case class DAGEventVertexKilled(vertexId: VertexID) extends DAGEvent
