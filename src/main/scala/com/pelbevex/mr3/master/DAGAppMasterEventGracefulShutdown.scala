package com.pelbevex.mr3.master

/** Shut down gracefully. */
case object DAGAppMasterEventGracefulShutdown extends DAGAppMasterEvent
