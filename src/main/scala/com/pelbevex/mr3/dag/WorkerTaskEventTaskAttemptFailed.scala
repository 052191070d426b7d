package com.pelbevex.mr3.dag

/**
 * Unlike the killed event, fields are not validated, so any isFatal combination is accepted.
 */
case class WorkerTaskEventTaskAttemptFailed(
  taskAttempt: WorkerTaskAttempt,
  hintHosts: Seq[String],
  diagnostic: String,
  isFatal: Boolean)
  extends WorkerTaskEvent {
}
