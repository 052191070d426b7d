package com.pelbevex.mr3.dag

/**
 * The cause must be an Exception, so other Throwables such as Errors cannot be carried here.
 */
case class VertexEventVertexManagerUserCodeError(cause: Exception) extends VertexEventRuntime
