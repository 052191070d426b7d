package com.pelbevex.mr3.dag

import java.net.URL

/**
 * As a case class, two start events with equal URL lists compare equal.
 */
case class DAGEventStartDAG(urlsToClassLoader: List[URL]) extends DAGEvent
