/*
 * State-update event pairing a vertex listener with a vertex name and the set of updates it
 * follows.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.dag.{StateUpdateEvent, VertexStateUpdate, VertexStateUpdateListener}

private[dag] case class StateUpdateEventNewVertexListener(
  vertexName: String,
  updates: Set[VertexStateUpdate],
  listener: VertexStateUpdateListener) extends StateUpdateEvent
