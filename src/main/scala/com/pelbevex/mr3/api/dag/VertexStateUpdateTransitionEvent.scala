package com.pelbevex.mr3.api.dag

case class VertexStateUpdateTransitionEvent(
    override val vertexName: String,
    override val update: VertexStateUpdate)
  extends VertexStateUpdateEvent {

  // Rejects the parallelism-updated value, which belongs to the separate parallelism event class.
  assert(update != VertexStateUpdateParallelismUpdated)
}
