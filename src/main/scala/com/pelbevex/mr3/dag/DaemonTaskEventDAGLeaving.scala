package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api._

/**
 * Equal DAGIDs make equal events, since case classes compare by field values.
 */
case class DaemonTaskEventDAGLeaving(dagId: DAGID) extends DaemonTaskEvent
