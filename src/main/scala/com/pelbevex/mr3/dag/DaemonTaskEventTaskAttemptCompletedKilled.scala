package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api._

/**
 * Holds only the attempt ID; case-class equality compares that ID alone.
 */
case class DaemonTaskEventTaskAttemptCompletedKilled(
  taskAttemptId: TaskAttemptID) extends DaemonTaskEvent
