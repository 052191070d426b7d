package com.pelbevex.mr3.dag

/**
 * A single shared instance with no fields, so it carries no payload.
 */
case object DAGEventCommitSucceeded extends DAGEvent
