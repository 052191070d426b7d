package com.pelbevex.mr3.scheduler

/** Stop all [[ContainerWorker]]''s gracefully */
case object TaskSchedulerEventStopContainerWorkersGracefully extends TaskSchedulerEvent
