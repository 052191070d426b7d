/*
 * Models worker containers for three backends (local, YARN and Kubernetes), each with its own ID
 * type. An ID prints as a two-character backend prefix followed by the backend's id, and
 * ContainerID.fromString parses that string back. Each Container reports its resource, priority,
 * node ID and a logical host, and hintHosts merges the node host and the logical host into a list
 * of hint hosts. Kubernetes Pod names embed a random attempt prefix, computed once per JVM,
 * followed by the numeric id.
 */
package com.pelbevex.mr3.container

import java.util.UUID

import org.apache.hadoop.yarn.api.records.{ContainerId, NodeId, Priority, Token}

import com.pelbevex.mr3.api.common.MR3Constants
import com.pelbevex.mr3.common.Utils.MR3Resource

/** Unique identifier for a container. Container is a worker even if they are distinct concepts. */
private[mr3] sealed trait ContainerID

private[mr3] object ContainerID {
  val localPrefix = "L@"
  val yarnPrefix = "Y@"
  val k8sPrefix = "K@"
  // All prefixes must have equal length so that one prefixLength can strip any of them.
  assert(localPrefix.length == yarnPrefix.length && localPrefix.length == k8sPrefix.length)
  private val prefixLength = localPrefix.length

  def fromString(str: String): ContainerID = {
    // A string with no known prefix fails the assertion. For example, "L@42" gives
    // LocalContainerID(42), and "K@7" gives K8sContainerID(7).
    assert(str.startsWith(localPrefix) || str.startsWith(yarnPrefix) || str.startsWith(k8sPrefix), s"$str")
    if (str.startsWith(localPrefix)) {
      val id = str.substring(prefixLength).toLong
      LocalContainerID(id)
    } else if (str.startsWith(yarnPrefix)) {
      val id = ContainerId.fromString(str.substring(prefixLength))
      YarnContainerID(id)
    } else {
      val id = str.substring(prefixLength).toLong
      K8sContainerID(id)
    }
  }

  val prefixInContainerWorkerEnv = "container"
}

case class LocalContainerID(id: Long) extends ContainerID {
  override def toString: String = ContainerID.localPrefix + id.toString
}

case class YarnContainerID(id: ContainerId) extends ContainerID {
  override def toString: String = ContainerID.yarnPrefix + id.toString
}

object K8sContainerID {
  /**
   * Takes the third '-'-separated field. For a name built by podName, that field is the id only
   * when the worker name prefix itself has no '-'.
   */
  def idFromPodName(podName: String): Long = podName.split("-")(2).toLong
}

case class K8sContainerID(id: Long) extends ContainerID {
  // Kubernetes ids must be non-negative.
  assert(id >= 0L, s"$id")

  def podName: String = s"${MR3Constants.KUBERNETES_POD_WORKER_NAME_PREFIX}-${K8sContainer.attemptPrefix}-$id"

  override def toString: String = ContainerID.k8sPrefix + id.toString
}

/**
 * Container encapsulates the resource, priority, ID, node ID, and container token.
 * The resource represented by `this` can be larger than `resource`.
 */
private[mr3] sealed trait Container {
  def getId: ContainerID

  def getResource: MR3Resource

  def getNodeId: NodeId

  def getPriority: Priority

  def isLocalContainer: Boolean

  def getLogicalHost: String
}

private[mr3] object Container {
  /** @return Non-empty sequence of hint hosts. */
  def hintHosts(nodeId: NodeId, logicalHost: String): Seq[String] = {
    val nodeIdHost = nodeId.getHost
    // Equal hosts give a one-element list; otherwise the node host comes first and the logical
    // host second.
    if (nodeIdHost == logicalHost)
      Seq(nodeIdHost)
    else
      Seq(nodeIdHost, logicalHost)
  }
}

private[mr3] class LocalContainer(
  id: LocalContainerID,
  resource: MR3Resource,
  priority: Priority) extends Container {

  override def getId: LocalContainerID = id

  override def getResource: MR3Resource = resource

  override def getPriority: Priority = priority

  override def getNodeId: NodeId = LocalContainer.nodeId

  override def isLocalContainer: Boolean = true

  /**
   * A local container's logical host is its ID string, such as "L@3".
   */
  override def getLogicalHost: String = id.toString
}

private[mr3] object LocalContainer {
  val host = "127.0.0.1"
  /**
   * Every local container shares this loopback node with port 0.
   */
  val nodeId = NodeId.newInstance(host, 0)
}

/**
 * @param requestedResource The resource requested for the container.
 */
private[mr3] class YarnContainer(
  requestedResource: MR3Resource,
  container: org.apache.hadoop.yarn.api.records.Container) extends Container {

  // The allocated container must hold at least the requested memory. getResource reports the
  // requested amount, which can be smaller.
  assert(requestedResource.memoryMb <= container.getResource.getMemorySize)

  private val containerId = YarnContainerID(container.getId)

  override def getId: YarnContainerID = containerId

  override def getResource: MR3Resource = requestedResource

  override def getNodeId: NodeId = container.getNodeId

  override def getPriority: Priority = container.getPriority

  override def isLocalContainer: Boolean = false

  override def getLogicalHost: String = container.getId.toString

  def getContainerToken: Token = container.getContainerToken
}

private[mr3] object K8sContainer {
  // 4 hexadecimal letters for the Pod name
  val attemptPrefix: String = {
    val uuid = UUID.randomUUID().toString.substring(0, 4)
    // The first four characters of a random UUID come before its first '-', so the check holds.
    assert(!uuid.contains("-")) // idFromPodName() splits the Pod name on '-'
    uuid
  }
}

private[mr3] class K8sContainer(
  id: K8sContainerID,
  resource: MR3Resource,
  priority: Priority,
  nodeId: NodeId) extends Container {

  override def getId: K8sContainerID = id

  override def getResource: MR3Resource = resource

  override def getNodeId: NodeId = nodeId

  override def getPriority: Priority = priority

  override def isLocalContainer: Boolean = false

  override def getLogicalHost: String = nodeId.getHost
}
