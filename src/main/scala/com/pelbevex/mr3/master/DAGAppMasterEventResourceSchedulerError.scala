package com.pelbevex.mr3.master

/** Error is reported by the resource scheduler. */
case object DAGAppMasterEventResourceSchedulerError extends DAGAppMasterEvent
