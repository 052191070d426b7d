package com.pelbevex.mr3.dag

/**
 * Any Throwable is accepted as the cause, including a null one.
 */
case class VertexEventCommitFailed(cause: Throwable) extends VertexEventCore
