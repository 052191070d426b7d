package com.pelbevex.mr3.dag

/**
 * Core event whose only payload is the distance from the root.
 */
case class VertexEventInitialize(
  distanceFromRoot: Int) extends VertexEventCore
