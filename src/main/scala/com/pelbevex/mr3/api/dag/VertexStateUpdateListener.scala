/*
 * Single-method callback through which a listener receives vertex state-update events.
 */
package com.pelbevex.mr3.api.dag

trait VertexStateUpdateListener {
  def onVertexStateUpdated(event: VertexStateUpdateEvent): Unit
}
