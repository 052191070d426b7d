package com.pelbevex.mr3.dag

/**
 * Case class, so two kill requests with the same cause string compare equal.
 */
case class TaskAttemptEventKillRequest(cause: String) extends TaskAttemptEvent
