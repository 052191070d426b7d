/*
 * Records a vertex's new and previous parallelism; it pairs only with the parallelism-updated
 * state.
 */
package com.pelbevex.mr3.api.dag

case class VertexStateUpdateParallelismUpdatedEvent(
    override val vertexName: String,
    override val update: VertexStateUpdate,
    parallelism: Int,
    oldParallelism: Int)
  extends VertexStateUpdateEvent {

  // Constructing it with any other update value throws an AssertionError.
  assert(update == VertexStateUpdateParallelismUpdated)
}
