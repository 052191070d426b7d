package com.pelbevex.mr3.container.k8s

/**
 * Also a plain PodState, never a FinalPodState, so matches on FinalPodState skip it.
 */
case object PodUnknown extends PodState
