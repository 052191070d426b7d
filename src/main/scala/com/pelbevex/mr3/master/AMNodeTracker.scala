/*
 * Tracks cluster nodes for the application master and keeps a per-node AMNode that receives node,
 * container and task-attempt events. Each AMNode is created once per host string in hostsMap,
 * either from a node report or a container launch. A NodeId is mapped to its host's AMNode in
 * nodes only when a container launches there, so several NodeIds on one host share one AMNode.
 * Task-attempt and local-dir events are looked up by NodeId and silently dropped when it is
 * unregistered. Directory deletion is broadcast by host instead.
 */
package com.pelbevex.mr3.master

import java.util.concurrent.ConcurrentHashMap

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.common.{EventHandler, Logger}
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.container.{Container, K8sContainer}
import com.pelbevex.mr3.master.AMNodeTracker.LOG
import com.pelbevex.mr3.scheduler.TaskScheduler

import scala.collection.mutable
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{NodeId, NodeReport}
import org.slf4j.LoggerFactory

private[master] object AMNodeTracker {
  val LOG = Logger(LoggerFactory.getLogger(classOf[AMNodeTracker].getSimpleName))
}

private[mr3] abstract class AMNodeTracker(
    appContext: AppContext,
    blacklistingEnabled: Boolean,
    maxTaskFailurePercent: Int,
    maxSafePercent: Int,
    minSafePercent: Int) extends EventHandler[AMNodeTrackerEvent] {

  val name = "AMNodeTracker"

  // Both bounds are exclusive, so 0 and 100 are rejected; minSafePercent must also be strictly
  // below maxSafePercent.
  require(0 < maxTaskFailurePercent && maxTaskFailurePercent < 100,
    "Max Task failure percent out of range: " + maxTaskFailurePercent)
  require(minSafePercent < maxSafePercent,
    "Min resource percent should be smaller than max resource percent: " +
      s"$minSafePercent, $maxSafePercent")

  /**
   * Keyed by host string and guarded by synchronizing on the map itself; entries are never
   * removed, so an AMNode outlives its NodeId mappings.
   */
  private[this] val hostsMap = new mutable.HashMap[String, AMNode]()
  /**
   * Concurrent map read without locking by the per-NodeId handlers.
   */
  private[this] val nodes = new ConcurrentHashMap[NodeId, AMNode]

  // The logged threshold is the complement of maxTaskFailurePercent, e.g. 30 is reported as 70
  // percent.
  LOG.info("AMNodeTracker starts: " + blacklistingEnabled + ", " +
    "blacklisting triggered at " + (100 - maxTaskFailurePercent) + " percent")

  protected def asyncExecutionContext = appContext.executionContext

  def getNumNodes: Int = nodes.size()

  // unknown nodes are considered safe
  def isSafeToAssignTaskAttempt(nodeId: NodeId): Boolean = {
    val amNode = Option(nodes.get(nodeId))
    amNode.map(_.isSafeToAssignTaskAttempt).getOrElse(true)
  }

  override def handle(event: AMNodeTrackerEvent): Unit = {
    event match {
      case AMNodeTrackerEventNodesUpdated(nodeReports) =>
        nodesUpdated(nodeReports)

      case AMNodeTrackerEventContainerLaunched(
        container, taskScheduler, allocatedNonNativeResource, nodeIdHost) =>
        containerLaunched(container, taskScheduler, allocatedNonNativeResource, nodeIdHost)

      case AMNodeTrackerEventContainerCompleted(container) =>
        containerCompleted(container)

      case AMNodeTrackerEventTaskAttemptPulled(nodeId, resource) =>
        taskAttemptPulled(nodeId, resource)

      case AMNodeTrackerEventTaskAttemptRemoved(nodeId, resource) =>
        taskAttemptRemoved(nodeId, resource)

      case AMNodeTrackerEventTaskAttemptCompleted(nodeId, isSuccess) =>
        taskAttemptCompleted(nodeId, isSuccess)

      case AMNodeTrackerEventDeleteDAGLocalDir(dagId, userName, credentials) =>
        deleteDagLocalDir(dagId, userName, credentials)

      case AMNodeTrackerEventLocalDirDeleted(nodeId, dagIds) =>
        localDirDeleted(nodeId, dagIds)
    }
  }

  private def nodesUpdated(nodeReports: Seq[NodeReport]): Unit = {
    for (nodeReport <- nodeReports) {
      val amNode = getOrCreateAmNode(nodeReport.getNodeId.getHost)
      amNode.stateUpdated(nodeReport.getNodeState)
    }
  }

  /**
   * The AMNode is obtained by host before the NodeId is registered, so the mapping always points
   * at the shared per-host instance before the launch is recorded.
   */
  private def containerLaunched(
      container: Container,
      taskScheduler: TaskScheduler,
      allocatedNonNativeResource: Utils.MR3Resource,
      nodeIdHost: String): Unit = {
    val amNode = getOrCreateAmNode(nodeIdHost)
    registerNodeIdIfAbsent(container.getNodeId, amNode)
    amNode.containerLaunched(container.getId, taskScheduler, allocatedNonNativeResource)
  }

  /**
   * Completion is recorded only if the NodeId was registered at launch; on K8s the mapping is then
   * dropped, so later attempt events for that NodeId are ignored.
   */
  private def containerCompleted(container: Container): Unit = {
    val amNode = getAmNode(container.getNodeId)
    if (amNode.isDefined) {
      amNode.get.containerCompleted(container.getId)

      if (container.isInstanceOf[K8sContainer]) {
        nodes.remove(container.getNodeId)
        LOG.info("AMNode unregistered on K8s: " + container.getNodeId)
      }
    } else {
      LOG.warn("No AMNode detected because Container did not launch: " + container.getNodeId)
    }
  }

  private def taskAttemptPulled(nodeId: NodeId, resource: Utils.MR3Resource): Unit = {
    val amNode: Option[AMNode] = Option(nodes.get(nodeId))
    amNode.foreach(_.taskAttemptPulled(resource))
  }

  private def taskAttemptRemoved(nodeId: NodeId, resource: Utils.MR3Resource): Unit = {
    val amNode: Option[AMNode] = Option(nodes.get(nodeId))
    amNode.foreach(_.taskAttemptRemoved(resource))
  }

  private def taskAttemptCompleted(nodeId: NodeId, isSuccess: Boolean): Unit = {
    val amNode: Option[AMNode] = Option(nodes.get(nodeId))
    amNode.foreach(_.taskAttemptCompleted(isSuccess))
  }

  /**
   * Goes through hostsMap rather than nodes, so hosts known only from node reports or with
   * unregistered NodeIds are also asked to delete the DAG's directory.
   */
  private def deleteDagLocalDir(dagId: DAGID, userName: String, credentials: Credentials): Unit = {
    val amNodes: Iterable[AMNode] = hostsMap.synchronized { hostsMap.values }
    amNodes.foreach(amNode => {
      amNode.deleteDagLocalDir(dagId, userName, credentials)
    })
  }

  private def localDirDeleted(nodeId: NodeId, dagIds: List[DAGID]): Unit = {
    val amNode: Option[AMNode] = Option(nodes.get(nodeId))
    amNode.foreach(_.localDirDeleted(dagIds))
  }

  /**
   * The check and the insert share one lock, so concurrent callers for the same host receive the
   * same AMNode.
   */
  private def getOrCreateAmNode(nodeIdHost: String): AMNode = hostsMap.synchronized {
    if (hostsMap.contains(nodeIdHost)) {
      hostsMap(nodeIdHost)
    } else {
      val newAmNode = new AMNode(
        nodeIdHost, blacklistingEnabled,
        maxTaskFailurePercent, maxSafePercent, minSafePercent)
      hostsMap += nodeIdHost -> newAmNode
      newAmNode
    }
  }

  /**
   * putIfAbsent keeps the first AMNode mapped to a NodeId, and the message is logged only for that
   * first registration.
   */
  private def registerNodeIdIfAbsent(nodeId: NodeId, amNode: AMNode): Unit = {
    val prev = nodes.putIfAbsent(nodeId, amNode)
    // no problem even if prev != null
    if (prev == null) {
      LOG.info("Added a new NodeID: " + nodeId)
    }
  }

  private def getAmNode(nodeId: NodeId): Option[AMNode] = {
    Option(nodes.get(nodeId))
  }
}
