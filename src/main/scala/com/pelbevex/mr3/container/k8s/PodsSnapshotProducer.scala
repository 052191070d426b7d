/*
 * Feeds PodStateUpdater with the state of this application attempt's worker Pods, either by
 * periodic full listing or by a watch. Both producers select Pods whose attempt-id label equals
 * appAttemptId and whose role label is the worker role. The polling side wraps each complete list
 * in PodStateEventUpdateSnapshot, and the watch side sends one PodStateEventUpdate per Pod event,
 * both through podStateUpdater.handle. start asserts the producer is idle, and stop resets it so
 * it can be started again.
 */
package com.pelbevex.mr3.container.k8s

import java.io.Closeable
import java.util.concurrent.{Future, ScheduledExecutorService, TimeUnit}

import scala.collection.JavaConverters._
import scala.concurrent.duration._

import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.client.{KubernetesClient, KubernetesClientException, Watcher}

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants}
import com.pelbevex.mr3.container.K8sContainerLauncher.LOG

private[container] class PodsPollingSnapshotProducer(
    appContext: AppContext,
    mr3Conf: MR3Conf,
    k8sClient: KubernetesClient,
    executorService: ScheduledExecutorService,
    podStateUpdater: PodStateUpdater) {

  import MR3Constants._

  /**
   * Computed once so that every poll reuses the same label value.
   */
  private[this] val appAttemptIdStr = appContext.appAttemptId.toString

  private[this] var pollingFuture: Future[_] = _

  def start(): Unit = {
    assert(pollingFuture == null)
    val pollingInterval = mr3Conf.getK8sPodsPollingInterval.millis

    LOG.info(s"Staring PodsPollingSnapshotProducer: $pollingInterval")
    // The first poll waits one full interval, and each later one starts a full interval after the
    // previous poll ends.
    pollingFuture = executorService.scheduleWithFixedDelay(
      new PollRunnable(), pollingInterval.toMillis, pollingInterval.toMillis, TimeUnit.MILLISECONDS)
  }

  def stop(): Unit = {
    if (pollingFuture != null) {
      pollingFuture.cancel(true)
      pollingFuture = null
    }
  }

  /**
   * An exception from list() is logged and that poll is skipped, so scheduleWithFixedDelay keeps
   * running later polls.
   */
  private class PollRunnable extends Runnable {
    override def run(): Unit = {
      val pods: Seq[Pod] =
        try {
          k8sClient.pods()
            .withLabel(KUBERNETES_POD_APP_ATTEMPT_ID_LABEL, appAttemptIdStr)
            .withLabel(KUBERNETES_POD_ROLE_LABEL, KUBERNETES_POD_WORKER_ROLE)
            .list().getItems.asScala
        } catch {
          case ex: Exception =>
            LOG.warn(s"Listing Pods failed for $appAttemptIdStr", ex)
            // Returning here skips handle, so a failed listing never reaches the updater as an
            // empty snapshot.
            return
        }

      LOG.info(s"Resynchronizing Pod states for $appAttemptIdStr: ${pods.size}")
      // The snapshot covers all matching worker Pods at once, unlike the per-Pod events from
      // PodsWatcher.
      podStateUpdater.handle(PodStateEventUpdateSnapshot(pods))
    }
  }
}

private[container] class PodsWatchSnapshotProducer(
    appContext: AppContext,
    k8sClient: KubernetesClient,
    podStateUpdater: PodStateUpdater) {

  private[this] var watchConnection: Closeable = _

  def start(): Unit = {
    assert(watchConnection == null)

    LOG.info(s"Starting PodsWatchSnapshotProducer")
    watchConnection = k8sClient.pods()
      .withLabel(
        MR3Constants.KUBERNETES_POD_APP_ATTEMPT_ID_LABEL, appContext.appAttemptId.toString)
      .withLabel(
        MR3Constants.KUBERNETES_POD_ROLE_LABEL, MR3Constants.KUBERNETES_POD_WORKER_ROLE)
      .watch(new PodsWatcher)
      .asInstanceOf[Closeable]
  }

  def stop(): Unit = {
    if (watchConnection != null) {
      try {
        watchConnection.close()
      } catch {
        case ex: Exception => LOG.error(s"Closing PodsWatchSnapshotProducer failed", ex)
      }

      // Reset even if close threw, so the assert in start passes on the next call.
      watchConnection = null
    }
  }

  private class PodsWatcher extends Watcher[Pod] {
    override def eventReceived(action: Watcher.Action, pod: Pod): Unit = {
      val podName = pod.getMetadata.getName
      LOG.debug(s"PodsWatcher: $podName, $action")
      // Every action becomes a PodStateEventUpdate carrying the Pod as received; the action itself
      // is only logged.
      podStateUpdater.handle(PodStateEventUpdate(pod))
    }

    override def onClose(ex: KubernetesClientException): Unit = {
      LOG.warn("KubernetesClient has been closed", ex)
    }
  }
}
