package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID

/**
 * Core event that names the prerequisite vertex; equality depends only on that ID.
 */
case class VertexEventStable(
  prerequisiteVertexId: VertexID) extends VertexEventCore
