/*
 * Closed set of worker Pod states; deleted, failed and succeeded are marked final, while pending,
 * running and unknown are not.
 */
package com.pelbevex.mr3.container.k8s

private[container] sealed trait PodState

sealed trait FinalPodState extends PodState

case object PodDeleted extends FinalPodState

case object PodFailed extends FinalPodState

case object PodPending extends PodState

case object PodRunning extends PodState

case object PodSucceeded extends FinalPodState

case object PodUnknown extends PodState
