/*
 * Defines another singleton VertexStateUpdate, serializable and equal only to itself.
 */
package com.pelbevex.mr3.api.dag

case object VertexStateUpdateRunning extends VertexStateUpdate
