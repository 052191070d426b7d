package com.pelbevex.mr3.dag

/**
 * Holds no data, so any details must come from the receiver's state.
 */
case object TaskAttemptEventRegisterToHeartbeatHandler extends TaskAttemptEvent
