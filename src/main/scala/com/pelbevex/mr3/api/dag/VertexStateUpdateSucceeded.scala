/*
 * Declares a VertexStateUpdate case object with no parameters, shared by all users.
 */
package com.pelbevex.mr3.api.dag

case object VertexStateUpdateSucceeded extends VertexStateUpdate
