package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID

/**
 * Carries only the VertexID; as a case class, events for the same vertex compare equal.
 */
case class VertexEventOutputVertexClosing(outputVertexId: VertexID) extends VertexEventCore
