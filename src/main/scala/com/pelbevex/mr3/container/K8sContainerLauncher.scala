/*
 * Launches and stops ContainerWorker Pods on Kubernetes by turning ContainerLauncherEvents into
 * Pod create and delete calls plus events for a PodStateUpdater. Each Pod spec is built by
 * chaining WorkerPodContainerExtender transformations over a fresh PodContainer. Two producers
 * feed Pod state into the updater: a polling one driven by a private single-thread scheduler, and
 * a watch one. start() brings up the updater before the producers, and stop() tears everything
 * down in roughly reverse order; initialize() prepares the extender separately.
 */
package com.pelbevex.mr3.container

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.{Logger, MR3Conf}
import com.pelbevex.mr3.common.AsyncHandling
import com.pelbevex.mr3.common.k8s.PodContainer
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.container.k8s.{PodStateEvent, PodStateEventAdd, PodStateEventDeleteAllThenStop, PodStateEventRemove, PodStateEventStopRequestFailed, PodStateUpdater, PodsPollingSnapshotProducer, PodsWatchSnapshotProducer, WorkerPodContainerExtender}
import io.fabric8.kubernetes.client.KubernetesClient
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext
import org.slf4j.LoggerFactory

import java.util.concurrent.ScheduledExecutorService
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration._
import scala.util.control.NonFatal

private[container] object K8sContainerLauncher {
  val LOG = Logger(LoggerFactory.getLogger(classOf[K8sContainerLauncher].getSimpleName))
}

private[mr3] abstract class K8sContainerLauncher(
    appContext: AppContext,
    k8sClient: KubernetesClient,
    mr3Conf: MR3Conf)
  extends ContainerLauncher(classOf[K8sContainerLauncher].getSimpleName) {

  /**
   * One daemon thread, used only by the polling producer; rethrow = false is passed to the pool
   * helper.
   */
  private[this] val scheduledExecutorService: ScheduledExecutorService =
    Utils.newScheduledThreadPool(1, "K8sContainerLauncher", rethrow = false, ugi = None,
      isDaemon = true)

  private[this] val podContainerExtender = new WorkerPodContainerExtender(appContext, k8sClient, mr3Conf)

  /**
   * The AsyncHandling mixin supplies startHandler and stopHandler, which start() and stop() call.
   */
  private[this] val podStateUpdater =
    new PodStateUpdater(appContext, k8sClient, mr3Conf, podContainerExtender)
        with AsyncHandling[PodStateEvent]

  private[this] val podsPollingSnapshotProducer = new PodsPollingSnapshotProducer(
      appContext, mr3Conf, k8sClient, scheduledExecutorService, podStateUpdater)

  private[this] val podsWatchSnapshotProducer = new PodsWatchSnapshotProducer(
      appContext, k8sClient, podStateUpdater)

  protected def asyncExecutionContext: ExecutionContextExecutorService =
    appContext.executionContext

  def initialize(): Unit = {
    podContainerExtender.initialize()
  }

  override def start(): Unit = {
    // The updater's handler starts before either producer, so their first snapshots already have a
    // running handler.
    podStateUpdater.startHandler()
    podsPollingSnapshotProducer.start()
    podsWatchSnapshotProducer.start()
    super.start()
  }

  override def stop(): Unit = {
    // Shutdown order: the launcher first, then the producers, then the updater they feed, then the
    // scheduler the polling producer runs on.
    super.stop()
    podsWatchSnapshotProducer.stop()
    podsPollingSnapshotProducer.stop()
    podStateUpdater.stopHandler()
    Utils.shutdownScheduledThreadPool(scheduledExecutorService, shutdownGracePeriod = 30.seconds)
    podContainerExtender.close()
  }

  /**
   * Holds the updater's monitor while sending the event; wait() releases it so the updater can
   * notify. A timeout after 60 seconds returns silently. An interrupt is only logged, not
   * rethrown.
   */
  def stopThenDeleteAllContainerWorkers(): Unit = {
    podStateUpdater.synchronized {
      try {
        podStateUpdater.handle(PodStateEventDeleteAllThenStop)
        // podStateUpdater calls notify() when it finishes processing PodStateEventDeleteAllThenStop
        podStateUpdater.wait(60.seconds.toMillis)
      } catch {
        case e: InterruptedException =>
          K8sContainerLauncher.LOG.error("Deleting all Pods may have failed", e)
      }
    }
  }

  /**
   * Each container is cast to K8sContainer, so any other container type fails with
   * ClassCastException.
   */
  def handle(event: ContainerLauncherEvent): Unit = {
    event match {
      case ContainerLauncherEventLaunchRequest(container, containerLaunchContext) =>
        launchRequest(container.asInstanceOf[K8sContainer], containerLaunchContext)

      case ContainerLauncherEventStopRequest(container) =>
        stopRequest(container.asInstanceOf[K8sContainer])

      case ContainerLauncherEventContainerCompleted(container) =>
        containerCompleted(container.asInstanceOf[K8sContainer])
    }
  }

  private def launchRequest(container: K8sContainer, containerLaunchContext: ContainerLaunchContext): Unit = {
    val podName = container.getId.podName
    // Claims are created before the Pod exists; the failure path below deletes them again.
    val pvcNames = podContainerExtender.createLocalDirPersistentVolumeClaims(podName)

    val initPodContainer = PodContainer.createNew

    // reduce with andThen applies the steps in listed order, so setupPodContainer runs first and
    // addHostAliases last.
    val accumExtender =
      Seq(
        podContainerExtender.setupPodContainer(container),
        podContainerExtender.extendEnvCommand(container, containerLaunchContext),
        podContainerExtender.mountConfigMapSecretVolumes,
        podContainerExtender.mountEmptyDirVolumes,
        podContainerExtender.mountHostPathVolumes,
        podContainerExtender.mountPersistentVolumeClaims,
        podContainerExtender.mountLocalDirPersistentVolumeClaims(pvcNames),
        podContainerExtender.addHostAliases
      ).reduce (_ andThen _)

    val finalPodContainer: PodContainer = accumExtender(initPodContainer)

    // register the Pod before requesting its creation
    podStateUpdater.handle(PodStateEventAdd(container.getId))

    val initContainer = podContainerExtender.buildInitContainer()

    val launchPod = PodContainer.buildPod(finalPodContainer, initContainer)
    try {
      k8sClient.pods().create(launchPod)
      K8sContainerLauncher.LOG.info(s"Requested launching ContainerWorker Pod: ${container.getId}")
    } catch {
      // Rolls back in reverse: unregisters the Pod, deletes its claims, then reports the launch
      // failure to the AM container.
      case NonFatal(e) =>
        K8sContainerLauncher.LOG.error(s"Launching ContainerWorker Pod failed: ${container.getId}", e)
        podStateUpdater.handle(PodStateEventRemove(container.getId))
        podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
        appContext.dispatchToAmContainer(
          AMContainerEventContainerLaunchFailed(container.getId))
    }
  }

  private def stopRequest(container: K8sContainer): Unit = {
    val podName = container.getId.podName
    try {
      // Claims are deleted only when the delete call does not throw; on failure they stay and the
      // updater is told instead.
      k8sClient.pods().withName(podName).delete()
      podContainerExtender.deleteLocalDirPersistentVolumeClaims(podName)
      K8sContainerLauncher.LOG.info(s"Requested stopping ContainerWorker Pod: ${podName}")
    } catch {
      case NonFatal(e) =>
        K8sContainerLauncher.LOG.error(s"Stopping ContainerWorker Pod failed: ${container.getId}", e)
        podStateUpdater.handle(PodStateEventStopRequestFailed(container.getId))
    }
  }

  private def containerCompleted(container: K8sContainer): Unit = {
    // Only unregisters the Pod from the updater; no Kubernetes call is made here.
    podStateUpdater.handle(PodStateEventRemove(container.getId))
  }
}
