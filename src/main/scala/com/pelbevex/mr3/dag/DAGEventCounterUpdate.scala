package com.pelbevex.mr3.dag

import org.apache.tez.common.counters.DAGCounter

/**
 * The immutable Map holds at most one update for each counter.
 */
case class DAGEventCounterUpdate(updates: Map[DAGCounter, Long]) extends DAGEvent
