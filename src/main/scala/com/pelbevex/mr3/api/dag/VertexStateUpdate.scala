/*
 * Declares the vertex state type; its companion gathers the seven listed state values into one
 * unordered set, so iterating over it need not follow the listed order.
 */
package com.pelbevex.mr3.api.dag

trait VertexStateUpdate

object VertexStateUpdate {
  val values: Set[VertexStateUpdate] = Set(
    VertexStateUpdateInitializing,
    VertexStateUpdateConfigured,
    VertexStateUpdateParallelismUpdated,
    VertexStateUpdateRunning,
    VertexStateUpdateSucceeded,
    VertexStateUpdateFailed,
    VertexStateUpdateKilled)
}
