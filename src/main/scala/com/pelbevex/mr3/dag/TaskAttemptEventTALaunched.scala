package com.pelbevex.mr3.dag

import com.pelbevex.mr3.container.Container

/**
 * Carries the Container itself; event equality defers to Container's own equals.
 */
case class TaskAttemptEventTALaunched(remoteContainer: Container) extends TaskAttemptEvent
