package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID

/**
 * Core event that names the dependent vertex; instances with equal IDs compare equal.
 */
case class VertexEventDefined(
  dependentVertexId: VertexID) extends VertexEventCore
