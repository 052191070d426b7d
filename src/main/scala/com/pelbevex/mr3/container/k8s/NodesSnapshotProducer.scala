/*
 * Keeps a NodesSnapshotStore in step with the cluster's Node objects in one of two ways.
 * NodesPollingSnapshotProducer lists the Nodes on a fixed-delay schedule and hands each full list
 * to replaceSnapshot. NodesWatchSnapshotProducer opens a watch and passes each changed Node to
 * updateNode. In each class start asserts that nothing is running, and stop releases the schedule
 * or watch and clears the field so start can run again.
 */
package com.pelbevex.mr3.container.k8s

import java.io.Closeable
import java.util.concurrent.{Future, ScheduledExecutorService, TimeUnit}

import scala.collection.JavaConverters._
import scala.concurrent.duration._

import io.fabric8.kubernetes.api.model.Node
import io.fabric8.kubernetes.client.{KubernetesClient, KubernetesClientException, Watcher}

import com.pelbevex.mr3.api.common.MR3Conf
import com.pelbevex.mr3.container.ResourceScheduler.LOG

private[container] class NodesPollingSnapshotProducer(
    mr3Conf: MR3Conf,
    k8sClient: KubernetesClient,
    executorService: ScheduledExecutorService,
    nodesSnapshotStore: NodesSnapshotStore) {

  private[this] var pollingFuture: Future[_] = _

  def start(): Unit = {
    assert(pollingFuture == null)
    val pollingInterval = mr3Conf.getK8sNodesPollingInterval.millis

    LOG.info(s"Staring NodesPollingSnapshotProducer: $pollingInterval")
    // The first list runs one interval after start; with 5000 ms it runs at 5 s, then 5 s after
    // each previous list ends.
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
   * An exception from list() is logged inside run(), so scheduleWithFixedDelay keeps running later polls.
   */
  private class PollRunnable extends Runnable {
    override def run(): Unit = {
      try {
        // No label filter is applied, so the snapshot holds every Node this client can list.
        val nodes = k8sClient.nodes().list().getItems.asScala
        LOG.info(s"Resynchronizing Node states from Kubernetes: ${nodes.size}")
        nodesSnapshotStore.replaceSnapshot(nodes)
      } catch {
        case ex: Exception => LOG.error(s"Resynchronizing Node states from Kubernetes failed", ex)
      }
    }
  }
}

private[container] class NodesWatchSnapshotProducer(
    k8sClient: KubernetesClient,
    nodesSnapshotStore: NodesSnapshotStore) {

  private[this] var watchConnection: Closeable = _

  def start(): Unit = {
    assert(watchConnection == null)

    LOG.info(s"Starting NodesWatchSnapshotProducer")
    // Kept as a Closeable so stop can end the watch without knowing its concrete type.
    watchConnection = k8sClient.nodes().watch(new NodesWatcher).asInstanceOf[Closeable]
  }

  def stop(): Unit = {
    if (watchConnection != null) {
      try {
        watchConnection.close()
      } catch {
        case ex: Exception => LOG.error(s"Closing NodesWatchSnapshotProducer failed", ex)
      }

      watchConnection = null
    }
  }

  private class NodesWatcher extends Watcher[Node] {
    override def eventReceived(action: Watcher.Action, node: Node): Unit = {
      val nodeName = node.getMetadata.getName
      LOG.debug(s"NodesWatcher: $nodeName, $action")
      // Every action, deletions included, goes to updateNode with the Node as received; the action
      // itself is only logged.
      nodesSnapshotStore.updateNode(node)
    }

    override def onClose(ex: KubernetesClientException): Unit = {
      LOG.warn("KubernetesClient has been closed", ex)
    }
  }
}
