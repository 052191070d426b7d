/*
 * Provides a stateless VertexStateUpdate singleton whose toString yields its own name.
 */
package com.pelbevex.mr3.api.dag

case object VertexStateUpdateFailed extends VertexStateUpdate
