/*
 * Declares a field-less VertexStateUpdate singleton that pattern matches can name directly.
 */
package com.pelbevex.mr3.api.dag

case object VertexStateUpdateKilled extends VertexStateUpdate
