/*
 * Defines the events dispatched about one container, each a case class naming its ContainerID;
 * sealing the trait lets matches over them be checked for exhaustiveness.
 */
package com.pelbevex.mr3.container

import com.pelbevex.mr3.common.DispatchEvent

/**
 * Visible only within mr3; being sealed, only these case classes extend it.
 */
private[mr3] sealed trait AMContainerEvent extends DispatchEvent {
  val containerId: ContainerID
}

/**
 * The only event with extra data: the launched node's host, as a string.
 */
case class AMContainerEventContainerLaunched(
    override val containerId: ContainerID,
    nodeIdHost: String) extends AMContainerEvent

case class AMContainerEventContainerLaunchFailed(
    override val containerId: ContainerID) extends AMContainerEvent

case class AMContainerEventContainerCompleted(
    override val containerId: ContainerID) extends AMContainerEvent

case class AMContainerEventContainerStopRequest(
    override val containerId: ContainerID) extends AMContainerEvent

case class AMContainerEventTimeout(
    override val containerId: ContainerID) extends AMContainerEvent

case class AMContainerEventNotifyNoMoreTaskAttempts(
    override val containerId: ContainerID) extends AMContainerEvent
