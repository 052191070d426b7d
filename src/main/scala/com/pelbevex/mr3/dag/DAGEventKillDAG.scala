package com.pelbevex.mr3.dag

/**
 * As a case object, every use is the same instance, so matching works.
 */
case object DAGEventKillDAG extends DAGEvent
