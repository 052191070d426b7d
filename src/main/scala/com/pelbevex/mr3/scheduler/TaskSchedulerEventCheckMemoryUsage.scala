package com.pelbevex.mr3.scheduler

/** Check memory usage */
case object TaskSchedulerEventCheckMemoryUsage extends TaskSchedulerEvent
