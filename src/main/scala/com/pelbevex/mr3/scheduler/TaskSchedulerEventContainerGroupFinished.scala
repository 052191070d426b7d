package com.pelbevex.mr3.scheduler

/** [[ContainerGroup]] has finished. */
case object TaskSchedulerEventContainerGroupFinished extends TaskSchedulerEvent
