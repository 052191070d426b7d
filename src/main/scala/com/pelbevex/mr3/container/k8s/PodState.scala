package com.pelbevex.mr3.container.k8s

/**
 * Sealed, so matches over Pod states can be checked for exhaustiveness.
 */
private[container] sealed trait PodState

sealed trait FinalPodState extends PodState
