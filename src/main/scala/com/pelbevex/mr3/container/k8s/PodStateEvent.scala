/*
 * Messages for the Pod state updater: register or remove a container's Pod, report a failed stop
 * request, apply one Pod update or a full snapshot from Kubernetes, and delete every Pod then
 * stop.
 */
package com.pelbevex.mr3.container.k8s

import com.pelbevex.mr3.container.K8sContainerID
import io.fabric8.kubernetes.api.model.Pod

private[container] sealed trait PodStateEvent

case class PodStateEventAdd(containerId: K8sContainerID) extends PodStateEvent

case class PodStateEventStopRequestFailed(containerId: K8sContainerID) extends PodStateEvent

case class PodStateEventRemove(containerId: K8sContainerID) extends PodStateEvent

/**
 * Update of all Pods.
 */
case class PodStateEventUpdateSnapshot(pods: Seq[Pod]) extends PodStateEvent

case class PodStateEventUpdate(pod: Pod) extends PodStateEvent

case object PodStateEventDeleteAllThenStop extends PodStateEvent
