/*
 * Closed set of container launcher messages: launch a container with its YARN launch context, stop
 * it, or report it completed.
 */
package com.pelbevex.mr3.container

import org.apache.hadoop.yarn.api.records.ContainerLaunchContext

// Sealed, so matches over these three events are checked for exhaustiveness.
private [mr3]
sealed trait ContainerLauncherEvent

case class ContainerLauncherEventLaunchRequest(
	container: Container,
	containerLaunchContext: ContainerLaunchContext) extends ContainerLauncherEvent

case class ContainerLauncherEventStopRequest(
	container: Container
) extends ContainerLauncherEvent

case class ContainerLauncherEventContainerCompleted(
	container: Container
) extends ContainerLauncherEvent
