package com.pelbevex.mr3.dag

/**
 * Equality includes the Boolean flag, so kills with different flags differ.
 */
case class TaskAttemptEventTAKilledByTaskCommunicator(killedWhileRunningInContainerWorker: Boolean)
    extends TaskAttemptEvent
