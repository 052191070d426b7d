package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID

/**
 * Holds only srcVertexId, so two such events are equal exactly when their IDs are.
 */
case class VertexEventSourceVertexSucceeded(srcVertexId: VertexID) extends VertexEventCore
