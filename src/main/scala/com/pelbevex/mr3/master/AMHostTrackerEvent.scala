/*
 * Events that report a container launching or completing, each carrying the container's ID and the
 * physical host it ran on.
 */
package com.pelbevex.mr3.master

import com.pelbevex.mr3.common.DispatchEvent
import com.pelbevex.mr3.container.ContainerID

/**
 * Being sealed, subtypes must live in this file, so matches over these events get exhaustiveness
 * checks.
 */
sealed private[mr3] trait AMHostTrackerEvent extends DispatchEvent

case class AMHostTrackerEventContainerLaunched(containerId: ContainerID,
                                               physicalHost: String)
    extends AMHostTrackerEvent

case class AMHostTrackerEventContainerCompleted(containerId: ContainerID,
                                                physicalHost: String)
    extends AMHostTrackerEvent
