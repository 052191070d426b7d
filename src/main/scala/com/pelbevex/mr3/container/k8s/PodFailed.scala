package com.pelbevex.mr3.container.k8s

/**
 * Shares FinalPodState with PodSucceeded, so FinalPodState matches cover both outcomes.
 */
case object PodFailed extends FinalPodState
