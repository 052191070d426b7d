/*
 * Reports which vertex changed and which state update occurred; the parallelism and transition
 * event classes extend it.
 */
package com.pelbevex.mr3.api.dag

trait VertexStateUpdateEvent extends StateUpdateEvent {
  def vertexName: String
  def update: VertexStateUpdate
}
