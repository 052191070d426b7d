/*
 * Tracks the lifecycle of worker Pods by name and reacts to each change. handle sends every event
 * to one private method, and all of them share two mutable maps keyed by Pod name: the state and
 * the time the Pod was added. Snapshots and single updates are turned into a PodState by getState,
 * and any change goes through processState. That method tells the AM container about launches and
 * launch failures, deletes Pods that leave Running, and reports completion to the resource
 * scheduler. Pending Pods are deleted once the configured creation timeout passes, and repeated
 * deletion runs asynchronously with exponential backoff.
 */
package com.pelbevex.mr3.container.k8s

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants}
import com.pelbevex.mr3.container.{AMContainerEventContainerLaunchFailed, AMContainerEventContainerLaunched, K8sContainerID, K8sContainerLauncher, K8sResourceScheduler}
import com.pelbevex.mr3.master.DAGAppMasterEventGracefulShutdown
import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.EventHandler
import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.client.KubernetesClient

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.util.control.NonFatal

private[container] abstract class PodStateUpdater(
    appContext: AppContext,
    k8sClient: KubernetesClient,
    mr3Conf: MR3Conf,
    podContainerExtender: WorkerPodContainerExtender)
  extends EventHandler[PodStateEvent] {

  val name = classOf[PodStateUpdater].getSimpleName

  /**
   * Used only by tryDeletePodAgain, so deletion retries and their sleeps run off the
   * event-handling thread.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = this.appContext.executionContext

  import K8sContainerLauncher.LOG

  /**
   * The configured value is in milliseconds and is compared with the time elapsed since add.
   */
  private[this] val podCreationTimeout: Duration =
    mr3Conf.getK8sPodCreationTimeout.millis

  /**
   * State of each Pod known to this updater
   *
   * {{{
   *    Pending -> Running -> Failed or Succeeded or Unknown or Deleted
   *
   *    Pending -> Pending (time check) -> Deleted (time out)
   *
   *    Pending -> Failed or Succeeded or Unknown or Deleted
   * }}}
   */
  private[this] val podStates: mutable.Map[String, PodState] = mutable.Map.empty

  /**
   * Entries are added and removed together with podStates, and checkTimeoutPendingPod reads them
   * with apply, so every Pending Pod must have an entry here.
   */
  private[this] val podCreationTimes: mutable.Map[String, Long] = mutable.Map.empty

  /**
   * Cast on every call; it throws if the app's scheduler is of another type.
   */
  private def resourceScheduler: K8sResourceScheduler =
    this.appContext.resourceScheduler.asInstanceOf[K8sResourceScheduler]

  /**
   * PodStateEventRemove passes only the Pod name, and remove asserts the name is known.
   */
  override def handle(event: PodStateEvent): Unit = event match {
    case PodStateEventAdd(containerId) =>
      add(containerId)
    case PodStateEventUpdateSnapshot(pods) =>
      updateSnapshot(pods)
    case PodStateEventUpdate(pod) =>
      update(pod)
    case PodStateEventStopRequestFailed(containerId) =>
      stopRequestFailed(containerId)
    case PodStateEventRemove(containerId) =>
      remove(containerId.podName)
    case PodStateEventDeleteAllThenStop =>
      deleteAllThenStop()
  }

  /**
   * Registers a new Pod in Pending state.
   */
  private def add(containerId: K8sContainerID): Unit = {
    // Precondition: a second add for the same Pod name fails this assertion.
    assert(!this.podStates.isDefinedAt(containerId.podName), s"${this.podStates} ${containerId}")

    // Taken from the app clock, the same clock checkTimeoutPendingPod later reads.
    val creationTime = this.appContext.clock.getTime()
    this.podStates.put(containerId.podName, PodPending)
    this.podCreationTimes.put(containerId.podName, creationTime)

    LOG.info("Pod added: " + containerId.podName + " " + creationTime)
  }

  /**
   * Compares the states of all known Pods with a snapshot of Pods.
   */
  private def updateSnapshot(pods: Seq[Pod]): Unit = {
    // If the snapshot has two Pods with the same name, toMap keeps the last one.
    val newPods = pods.map { pod => (getName(pod), pod) }.toMap

    for ((podName, oldState) <- this.podStates) {
      if (newPods.isDefinedAt(podName)) {
        checkNewState(podName, oldState, newPods(podName))
      } else {
        // Pod not reported from K8s. Probably deleted already.
        if (oldState == PodPending) {
          // A Pending Pod missing from the snapshot is treated like one still pending, so it is
          // deleted only after the creation timeout.
          checkTimeoutPendingPod(podName)
        } else if (oldState != PodDeleted) {
          LOG.warn(s"Pod ${podName} in ${oldState} not found, so delete it")
          // With no Pod object, this deletes a Running Pod by label; from Failed, Succeeded or
          // Unknown it falls through to the no-action case.
          processState(podName, oldState, PodDeleted, None)
        }
      }
    }

    // Pods reported by Kubernetes but never added are only logged and are never tracked.
    for ((podName, newPod) <- newPods -- this.podStates.keys) {
      LOG.warn(s"Pod ${podName} unknown in the snapshot, so ignore it")
    }
  }

  /**
   * Compares the state of a known Pod with its update.
   */
  private def update(pod: Pod): Unit = {
    val name = pod.getMetadata.getName
    // Updates for names not in podStates are ignored, and only the warning below is logged.
    podStates.get(name).foreach { oldState =>
      checkNewState(name, oldState, pod)
    }

    if (!podStates.isDefinedAt(name)) {
      LOG.warn(s"Pod ${name} unknown in the update, so ignore it")
    }
  }

  /**
   * Precondition: the name is known. An unchanged state triggers only the Pending timeout check,
   * and any change goes to processState.
   */
  private def checkNewState(podName: String, oldState: PodState, newPod: Pod): Unit = {
    assert(this.podStates.isDefinedAt(podName), s"${this.podStates} ${podName}")

    val newState = getState(newPod)
    if (newState == oldState) {
      oldState match {
        case PodPending =>
          checkTimeoutPendingPod(podName)
        case _ =>
      }
    } else {
      processState(podName, oldState, newState, Some(newPod))
    }
  }

  /** Checks if a pending Pod has timed out. */
  private def checkTimeoutPendingPod(podName: String): Unit = {
    // Example: a Pod added at 1000 ms and checked at 61000 ms gives 60 s, which meets a 60000 ms
    // timeout and gets the Pod deleted.
    val duration = (appContext.clock.getTime() - podCreationTimes(podName)).millis
    LOG.info("Checking timeout for Pod " + podName + " after " + duration)
    if (duration >= podCreationTimeout) {
      LOG.error(s"Pod ${podName} failed to launch, so delete it")
      // This takes the Pending-to-other branch: an async delete, removal from both maps and a
      // launch-failure event.
      processState(podName, PodPending, PodDeleted, None)
    }
  }

  /**
   * Update an old state with a new state.
   *
   * @param newPod the Pod reported by K8s, if any
   */
  private def processState(
    podName: String,
    oldState: PodState,
    newState: PodState,
    newPod: Option[Pod]
  ): Unit = {
    // Precondition: callers pass only real transitions.
    assert(newState != oldState, s"${podName} ${newState} ${oldState}")

    (oldState, newState) match {
      // Only checkNewState yields Running, and it always passes Some(pod), so newPod.get is
      // defined here.
      case (PodPending, PodRunning) =>
        this.podStates(podName) = newState
        // The container ID is rebuilt from the Pod name, not looked up.
        val k8sContainerId = K8sContainerID(K8sContainerID.idFromPodName(podName))
        val podHostIp = newPod.get.getStatus.getHostIP
        LOG.info(s"Pod ${podName} launched on host ${podHostIp}")
        this.appContext.dispatchToAmContainer(
          AMContainerEventContainerLaunched(k8sContainerId, podHostIp))

      // Failed, Succeeded, Unknown or Deleted while Pending counts as a failed launch. The Pod is
      // removed from both maps, so later snapshots no longer see it.
      case (PodPending, newState) =>
        LOG.error(s"Pod ${podName} failed to launch: ${newState}")
        tryDeletePodAgain(podName)
        remove(podName)
        // notify failure of launching a ContainerWorker at a Pod
        this.appContext.dispatchToAmContainer(
          AMContainerEventContainerLaunchFailed(K8sContainerID(K8sContainerID.idFromPodName(podName))))

      // Running never goes back to Pending; the stored state stays Running.
      case (PodRunning, PodPending) =>
        LOG.warn(s"Pod ${podName} already transitioned to ${oldState}, ignoring ${newState}")

      // Any other state after Running ends the container. The Pod is deleted by worker role, app
      // attempt and Pod ID labels, not by name.
      case (PodRunning, newState) =>
        LOG.info(s"Pod ${podName} transitions from ${oldState} to ${newState}, so delete it")
        try {
          val podId = K8sContainerID.idFromPodName(podName)
          this.k8sClient.pods.
            withLabel(MR3Constants.KUBERNETES_POD_ROLE_LABEL, MR3Constants.KUBERNETES_POD_WORKER_ROLE).
            withLabel(MR3Constants.KUBERNETES_POD_APP_ATTEMPT_ID_LABEL, this.appContext.appAttemptId.toString).
            withLabel(MR3Constants.KUBERNETES_WORKER_POD_ID_LABEL, podId.toString).
            delete()
          this.podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
        } catch {
          case NonFatal(e) =>
            LOG.error(s"Failed to delete Pod ${podName}", e)
            // If the label delete fails, an async retry by name follows.
            tryDeletePodAgain(podName)
        }
        // The state is recorded even when deletion failed. The entry is kept, so later snapshots
        // reach only the no-action case and completion is not reported twice.
        this.podStates(podName) = newState
        this.resourceScheduler.containerCompleted(K8sContainerID(K8sContainerID.idFromPodName(podName)))

      // Covers transitions out of Failed, Succeeded, Unknown or Deleted; these states stay until
      // removed.
      case _ => // do not change podStates
        LOG.info(s"No action taken: Pod ${podName} from ${oldState} to ${newState}")
    }
  }

  /**
   * Called when a request to stop the Pod of a container has failed.
   */
  private def stopRequestFailed(containerId: K8sContainerID): Unit = {
    val podName = containerId.podName

    // Pending is handled like a failed launch. Running becomes Unknown and is reported complete,
    // so later transitions from Unknown hit the no-action case. Other states need nothing.
    this.podStates.get(podName) match {
      case Some(PodPending) =>
        tryDeletePodAgain(podName)
        remove(podName)
        // notify failure of launching a ContainerWorker at a Pod
        this.appContext.dispatchToAmContainer(AMContainerEventContainerLaunchFailed(containerId))

      case Some(PodRunning) =>
        tryDeletePodAgain(podName)
        this.podStates.put(podName, PodUnknown)
        this.resourceScheduler.containerCompleted(containerId)

      case Some(oldState) =>  // do nothing

      case None =>
        LOG.warn("Pod already deleted in stopRequestFailed(): " + podName)
    }
  }

  private def remove(podName: String): Unit = {
    LOG.info(s"Removing Pod: ${podName}")
    // Precondition: the name is known; removing an unknown Pod fails the assertion.
    assert(this.podStates.isDefinedAt(podName), s"${this.podStates} ${podName}")
    this.podStates -= podName
    this.podCreationTimes -= podName
  }

  /** Deletes the Pod asynchronously. */
  private def tryDeletePodAgain(podName: String): Unit = {
    // Only failures while submitting the task are caught here; exceptions inside deletePod stay in
    // the Future.
    try {
      Future { deletePod(podName) } (asyncExecutionContext)
    } catch {
      case e: Exception =>
        LOG.error("Exception in tryDeletePodAgain() for " + podName, e)
      // Running out of memory while scheduling the retry starts a graceful shutdown of the DAG app
      // master.
      case e: OutOfMemoryError =>
        LOG.error("Error in tryDeletePodAgain() for " + podName + ", requesting graceful termination", e)
        this.appContext.dispatchToDagAppMaster(DAGAppMasterEventGracefulShutdown)
    }
  }

  /**
   * Success needs both the Pod delete and the volume-claim cleanup; a failure in either retries
   * both. Example: eight failures sleep 1, 2, 4 … 128 s, 255 s in all, before giving up.
   */
  private def deletePod(podName: String): Unit = {
    var deletedPod = false
    var count = 0
    val maxDeleteAttempts = 8
    var waitTime = 1.second
    while (!deletedPod && count < maxDeleteAttempts) {
      try {
        this.k8sClient.pods.withName(podName).delete()
        this.podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
        deletedPod = true
      } catch {
        case NonFatal(e) =>
          LOG.warn("Deleting failed in tryDeletePodAgain(): " + podName + ", " + waitTime, e)
          try {
            Thread.sleep(waitTime.toMillis)
            count += 1
            waitTime *= 2
          } catch {
            case e: InterruptedException =>
              LOG.info("tryDeletePodAgain() interrupted", e)
              // An interrupt ends the retries, leaving deletedPod false so the manual-deletion
              // message below is logged.
              count = maxDeleteAttempts // terminate while loop
          }
      }
    }

    if (!deletedPod) {
      LOG.error("<<< Pod should be deleted manually: " + podName + " >>>")
    }
  }

  /**
   * Makes one synchronous attempt per tracked Pod in any state, with no retries, and leaves both
   * maps unchanged.
   */
  private def deleteAllThenStop(): Unit = {
    for ((podName, podState) <- podStates) {
      LOG.warn(s"Deleting Pod ${podName} in ${podState}")
      try {
        this.k8sClient.pods.withName(podName).delete()
        this.podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
      } catch {
        case NonFatal(e) =>
          LOG.error("Deleting failed: " + podName, e)
      }
    }

    // notifyAll needs this object's monitor, so it is called inside synchronized.
    this.synchronized {
      // wake up threads waiting on this updater
      this.notifyAll()
    }
    stopHandler()
  }

  private def getName(pod: Pod): String = pod.getMetadata.getName

  /**
   * A deletion timestamp takes precedence over the phase, so a Pod still Running while terminating
   * maps to PodDeleted.
   */
  private def getState(pod: Pod): PodState = {
    if (isDeleted(pod)) {
      return PodDeleted
    }

    // Lowercased so any capitalization of the phase matches; any other phase maps to PodUnknown.
    val phase = pod.getStatus.getPhase.toLowerCase
    phase match {
      case "pending" => PodPending
      case "running" => PodRunning
      case "failed" => PodFailed
      case "succeeded" => PodSucceeded
      case _ =>
        LOG.warn("Unknown phase " + phase + " for Pod " + pod.getMetadata.getName)
        PodUnknown
    }
  }

  /**
   * Kubernetes sets the deletion timestamp as soon as deletion is requested, while the Pod may
   * still exist.
   */
  private def isDeleted(pod: Pod): Boolean = pod.getMetadata.getDeletionTimestamp != null
}
