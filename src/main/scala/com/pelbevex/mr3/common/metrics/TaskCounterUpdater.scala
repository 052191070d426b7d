package com.pelbevex.mr3.common.metrics

import org.apache.hadoop.conf.Configuration
import org.apache.tez.common.counters.{TaskCounter, TezCounters}

/**
 * Updates the file system and resource counters of the task. GC time is left to GCTimeUpdater:
 * Tez's updateCounters also adds it, so that addition is undone to count GC time once.
 */
class TaskCounterUpdater(counters: TezCounters, conf: Configuration, pid: String)
  extends org.apache.tez.runtime.metrics.TaskCounterUpdater(counters, conf, pid) {

  override def updateCounters(): Unit = {
    val gcCounter = counters.findCounter(TaskCounter.GC_TIME_MILLIS)
    val gcTime = gcCounter.getValue
    super.updateCounters()
    gcCounter.setValue(gcTime)
  }
}
