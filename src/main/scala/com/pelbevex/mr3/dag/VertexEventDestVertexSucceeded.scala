package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID

/**
 * Carries only the destination vertex ID; events with equal IDs compare equal.
 */
case class VertexEventDestVertexSucceeded(destVertexId: VertexID) extends VertexEventCore
