package com.pelbevex.mr3.container.k8s

/**
 * One of three objects extending FinalPodState, alongside PodFailed and PodDeleted.
 */
case object PodSucceeded extends FinalPodState
