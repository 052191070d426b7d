package com.pelbevex.mr3.dag

/**
 * Names the attempt to kill only by the Int taskAttemptIdIdToKill, not by a WorkerTaskAttempt.
 */
case class WorkerTaskEventRerunRequest(taskAttemptIdIdToKill: Int)
  extends WorkerTaskEvent
