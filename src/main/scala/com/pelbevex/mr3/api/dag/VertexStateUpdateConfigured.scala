/*
 * Declares a single shared VertexStateUpdate value with no fields, matched by identity.
 */
package com.pelbevex.mr3.api.dag

case object VertexStateUpdateConfigured extends VertexStateUpdate
