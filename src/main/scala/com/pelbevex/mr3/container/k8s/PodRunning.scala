package com.pelbevex.mr3.container.k8s

/**
 * Extends PodState rather than FinalPodState, like PodPending and PodUnknown.
 */
case object PodRunning extends PodState
