package com.pelbevex.mr3.dag

/**
 * Carries the whole DaemonTaskAttempt, while the completed-killed event carries only its ID.
 */
case class DaemonTaskEventTaskAttemptLaunched(taskAttempt: DaemonTaskAttempt)
  extends DaemonTaskEvent
