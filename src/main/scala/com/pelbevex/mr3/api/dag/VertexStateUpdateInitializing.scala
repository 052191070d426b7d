/*
 * Adds one VertexStateUpdate variant as a case object, so one instance exists.
 */
package com.pelbevex.mr3.api.dag

case object VertexStateUpdateInitializing extends VertexStateUpdate
