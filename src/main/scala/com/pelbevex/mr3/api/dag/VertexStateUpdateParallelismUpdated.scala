/*
 * Supplies a VertexStateUpdate case object carrying no data, only its identity.
 */
package com.pelbevex.mr3.api.dag

case object VertexStateUpdateParallelismUpdated extends VertexStateUpdate
