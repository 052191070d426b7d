package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api._

/**
 * Same shape as DaemonTaskEventDAGLeaving, so matches must tell them apart by class.
 */
case class DaemonTaskEventDAGJoining(dagId: DAGID) extends DaemonTaskEvent
