package com.pelbevex.mr3.dag

/**
 * No timeout duration is carried. The event is a bare marker.
 */
case object TaskAttemptEventTimeout extends TaskAttemptEvent
