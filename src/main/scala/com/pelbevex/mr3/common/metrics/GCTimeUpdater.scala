package com.pelbevex.mr3.common.metrics

import org.apache.tez.common.GcTimeUpdater
import org.apache.tez.common.counters.TezCounters

/**
 * Adds to GC_TIME_MILLIS of counters the GC time elapsed since the previous call.
 */
class GCTimeUpdater(counters: TezCounters) extends GcTimeUpdater(counters) {
  def updateGcCounter(): Unit = incrementGcCounter()
}
