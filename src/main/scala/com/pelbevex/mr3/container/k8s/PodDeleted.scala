package com.pelbevex.mr3.container.k8s

/**
 * Typed as FinalPodState, grouped with PodSucceeded and PodFailed, not PodState directly.
 */
case object PodDeleted extends FinalPodState
