package com.pelbevex.mr3.master

/** Shutdown is requested. */
case object DAGAppMasterEventShutdownRequest extends DAGAppMasterEvent
