package com.pelbevex.mr3.dag

/**
 * Throwable keeps reference equality, so equal events must share one exception.
 */
case class DAGEventCommitFailed(th: Throwable) extends DAGEvent
