package com.pelbevex.mr3.scheduler

/** Disable container reuse across DAGs in [[TaskScheduler]] */
case object TaskSchedulerEventStopCrossDAGReuse extends TaskSchedulerEvent
