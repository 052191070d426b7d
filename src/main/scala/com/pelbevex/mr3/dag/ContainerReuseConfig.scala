/*
 * Holds the container reuse mode and whether task attempts may mix.
 */
package com.pelbevex.mr3.dag

private[mr3] case class ContainerReuseConfig(reuseType: ContainerReuseType, mixTaskAttempts: Boolean) {
  // && binds tighter than ||, so mixTaskAttempts may be true only with CrossDAGContainerReuse.
  assert(reuseType != null && reuseType == CrossDAGContainerReuse || !mixTaskAttempts)
}
