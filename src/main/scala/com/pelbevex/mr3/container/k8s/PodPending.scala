package com.pelbevex.mr3.container.k8s

/**
 * Singleton state under PodState, not FinalPodState, so code matching on FinalPodState won't catch
 * it.
 */
case object PodPending extends PodState
