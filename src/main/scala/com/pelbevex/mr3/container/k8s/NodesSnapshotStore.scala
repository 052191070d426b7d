/*
 * Keeps a per-node record of the resources that worker nodes in a Kubernetes cluster can offer,
 * and reports cluster totals to a K8sResourceScheduler. initialize() lists the master-role pods
 * and records the sum of their container limits for each node. replaceSnapshot and updateNode
 * later subtract those sums from each node's allocatable resources. replaceSnapshot rebuilds the
 * whole map from a node list, while updateNode only adds a node that is not yet present. Both send
 * a Reschedule event when the node set or the total changes. Snapshot updates and queries hold the
 * object's monitor, and the totals returned are capped at workerResourceLimit.
 */
package com.pelbevex.mr3.container.k8s

import java.util.regex.Pattern

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.MR3Constants
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.container.{K8sResourceScheduler, ResourceScheduler, ResourceSchedulerEvent}

import io.fabric8.kubernetes.api.model.{Node, Quantity}
import io.fabric8.kubernetes.client.KubernetesClient

import scala.collection.JavaConverters._

/**
 * Take a snapshot nodes of the Kubernetes cluster.
 */
private[container] class NodesSnapshotStore(
    appContext: AppContext,
    resourceScheduler: K8sResourceScheduler,
    k8sClient: KubernetesClient,
    workerResourceLimit: MR3Resource) {

  import ResourceScheduler._

  // cpu: e.g., 38m for 38 millicores (millicore is also called millicpu)
  // if no suffix is given, the amount is in cores (not millicores)
  // memory: Ki,Mi,Gi,Ti,Pi,Ei are binary units (powers of 1024)
  // K,M,G,T,P,E are kilo, mega, giga, tera, peta, and exa
  private[this] val memoryPattern = Pattern.compile("(\\d+)(\\w{0,2})")
  /**
   * Matches digits followed by at most one word character, so "38m" yields 38 and "m", and "4"
   * yields 4 and an empty suffix.
   */
  private[this] val cpuPattern = Pattern.compile("(\\d+)(\\w?)")

  /**
   * Maps node name to the summed limits of the master pods on that node. It stays null until
   * initialize() runs, so initialize() must come before replaceSnapshot or updateNode.
   */
  private[this] var masterSnapshot: Map[String, MR3Resource] = _

  /**
   * Maps worker node name to its resource after master pod limits are subtracted.
   */
  private[this] var snapshot: Map[String, MR3Resource] = Map.empty
  /**
   * Running sum of the snapshot values; every update must keep it equal to the fold checked below.
   */
  private[this] var snapshotResource: MR3Resource = Utils.emptyMr3Resource

  assert(snapshotResource == snapshot.values.fold(Utils.emptyMr3Resource)(_ + _))

  def initialize(): Unit = {
    // Pods that carry a deletion timestamp are skipped, so their limits are not reserved.
    val masterPods =
      k8sClient.pods()
        .withLabel(
          MR3Constants.KUBERNETES_POD_ROLE_LABEL,
          MR3Constants.KUBERNETES_POD_MASTER_ROLE)
        .list()
        .getItems
        .asScala
        .filter{ pod => pod.getMetadata.getDeletionTimestamp == null }

    // Grouping by node adds up several master pods on one host, so pods limited to 4Gi and 2Gi
    // count as 6144 MB.
    masterSnapshot = masterPods.map { pod =>
      val name = pod.getMetadata.getName
      val nodeName = pod.getSpec.getNodeName
      val phase = pod.getStatus.getPhase
      // A container without limits contributes an empty resource; the pod's resource is the sum
      // over its containers.
      val resource = pod.getSpec.getContainers.asScala.map { c =>
        Option(c.getResources.getLimits).map{l => parseResource(l.asScala.toMap)}
          .getOrElse(Utils.emptyMr3Resource)
      }
      .fold(Utils.emptyMr3Resource)(_ + _)
      LOG.info(s"Master Pod detected: $name $nodeName $phase limits=$resource")
      (nodeName, resource)
    }
    .groupBy{ case (nodeName, _) => nodeName}
    .mapValues{ _.map(_._2)}
    .mapValues{ _.fold(Utils.emptyMr3Resource)(_ + _) }

    LOG.info(s"Master Pods snapshot: $masterSnapshot")
  }

  /** Discard old snapshots and take a new one. */
  def replaceSnapshot(nodes: Seq[Node]): Unit = {
    // Nodes labelled as master are dropped. A node that is not Ready still gets a key, but with an
    // empty resource.
    val newRawSnapshot = nodes.filterNot(isMasterNode).map{node =>
      (node.getMetadata.getName, getResource(node))
    }.toMap

    val newSnapshot = newRawSnapshot.map { case (name, resource) =>
      val adjusted = masterSnapshot.get(name)
        .map { masterResource => resource - masterResource }
        .getOrElse(resource)
      (name, adjusted)
    }

    // The swap happens under the lock. The scheduler counts as updated if the set of node names
    // changed or the total differs.
    val (snapshotResource_, snapshotUpdated) = synchronized {
      val oldSnapshot = snapshot
      val oldSnapshotResource = snapshotResource

      this.snapshot = newSnapshot
      this.snapshotResource = snapshot.values.fold(Utils.emptyMr3Resource)(_ + _)

      val updated = oldSnapshot.keySet != snapshot.keySet ||
          oldSnapshotResource != snapshotResource
      (snapshotResource, updated)
    }

    // The Reschedule event is sent after the lock is released.
    if (snapshotUpdated) {
      LOG.info(
        s"Node snapshot updated: $newSnapshot $snapshotResource_")
      resourceScheduler.handle(ResourceSchedulerEvent.Reschedule)
    } else {
      LOG.info(
        s"Current number of Nodes: ${newSnapshot.size} $snapshotResource_")
    }
  }

  def updateNode(node: Node): Unit = {
    synchronized {
      val nodeName = node.getMetadata.getName

      if (isMasterNode(node)) {
        LOG.info(s"Master Node detected: ${nodeInfo(node)}")
        // do not update snapshot
      } else if (snapshot.isDefinedAt(nodeName)) {
        // already in snapshot: no change
      } else {
        val rawResource = getResource(node)
        val nodeResource: MR3Resource = masterSnapshot.get(nodeName)
          .map { masterResource => rawResource - masterResource }
          .getOrElse(rawResource)

        snapshot += (nodeName -> nodeResource)
        // Keeps the running total consistent with the map, without refolding it.
        snapshotResource += nodeResource
        LOG.info(s"Worker Node joined: ${nodeInfo(node)}, adjusted Resource = $nodeResource")
        resourceScheduler.handle(ResourceSchedulerEvent.Reschedule)
      }
    }
  }

  private def isMasterNode(node: Node): Boolean = {
    node.getMetadata.getLabels.asScala.isDefinedAt("node-role.kubernetes.io/master")
  }

  /** the number of cluster nodes */
  def numClusterNodes: Int = synchronized {
    snapshot.size
  }

  /** the total resource of the cluster */
  def clusterTotalResource: MR3Resource = synchronized {
    // Adds up all nodes before capping, regardless of how the resources are split across nodes.
    snapshotResource.min(workerResourceLimit)
  }

  def clusterTotalResourceForContainer(containerResource: MR3Resource): MR3Resource = {
    synchronized {
      val sum = snapshot.values.map { resource =>
        // Each node contributes containerResource times resource / containerResource. That sum is
        // built node by node instead of from the pooled total.
        val multiple = resource / containerResource
        containerResource * multiple
      }
      .fold(Utils.emptyMr3Resource)(_ + _)

      sum.min(workerResourceLimit)
    }
  }

  private def getResource(node: Node): MR3Resource = {
    if (isNodeReady(node)) {
      // Uses the node's allocatable amount, not its capacity.
      val allocatable: Map[String, Quantity] = node.getStatus.getAllocatable.asScala.toMap
      parseResource(allocatable)
    } else {
      Utils.emptyMr3Resource
    }
  }

  private def parseResource(allocatable: Map[String, Quantity]): MR3Resource = {
    val memory = allocatable.get("memory").map { quantity =>
      parseMemory(quantity.getAmount)
    }.getOrElse(0L)

    // A missing cpu entry becomes zero cores with divisor 1.
    val (cores, divisor) = allocatable.get("cpu").map { quantity =>
      parseCpu(quantity.getAmount)
    }.getOrElse((0L, 1))

    MR3Resource(memory, cores, divisor)
  }

  private def isNodeReady(node: Node): Boolean = {
    node.getStatus.getConditions.asScala.exists { c =>
      c.getType == "Ready" && c.getStatus == "True"
    }
  }

  private def nodeInfo(node: Node): String = {
    val allocatable = node.getStatus.getAllocatable.asScala

    val memory: String = allocatable.get("memory").map(_.getAmount).getOrElse("(empty)")
    val cores = allocatable.get("cpu").map(_.getAmount).getOrElse("(empty)")

    s"${node.getMetadata.getName}: $memory $cores ${isNodeReady(node)}"
  }

  /**
   * Returns the amount and its divisor: "500m" gives (500, 1000) and "4" gives (4, 1). An unknown
   * suffix throws inside cpuDivisor, and the catch turns it into (0, 1).
   */
  private def parseCpu(amount: String): (Long, Int) = {
    val matcher = cpuPattern.matcher(amount)
    if (matcher.find()) {
      try {
        val quantity = matcher.group(1).toLong
        val suffix = matcher.group(2)
        (quantity, cpuDivisor(suffix))
      } catch {
        case e: NumberFormatException =>
          LOG.error(s"Wrong cpu amount: ${matcher.group(1)} ${matcher.group(2)}", e)
          (0L, 1)
      }
    } else {
      LOG.error(s"Wrong cpu amount: $amount")
      (0L, 1)
    }
  }

  private def cpuDivisor(suffix: String): Int = suffix match {
    case "" => 1   // cores
    case "m" => 1000   // millicores
    case _ => throw new NumberFormatException
  }

  private def parseMemory(amount: String): Long = {
    val matcher = memoryPattern.matcher(amount)
    if (matcher.find()) {
      try {
        val quantity = matcher.group(1).toLong
        val suffix = matcher.group(2)

        // For "4Gi": 4 * 1073741824 bytes / 1048576 = 4096 MB. For "1G": 1000000000 / 1048576
        // rounds down to 953 MB.
        val memoryBytes = quantity * memoryUnit(suffix)
        memoryBytes / (1024 * 1024)   // return Megabytes
      } catch {
        case e: NumberFormatException =>
          LOG.error(s"Wrong memory amount: ${matcher.group(1)} ${matcher.group(2)}", e)
          0L
      }
    } else {
      LOG.error(s"Wrong memory amount: $amount")
      0L
    }
  }

  /**
   * Suffixes ending in "i" are powers of 1024; single letters are powers of 1000. Any other suffix
   * throws, and parseMemory turns that into 0.
   */
  private def memoryUnit(suffix: String): Long = suffix match {
    case "" => 1L
    case "Ki" => 1024L
    case "K" => 1000L
    case "Mi" => 1024L * 1024
    case "M" => 1000L * 1000
    case "Gi" => 1024L * 1024 * 1024
    case "G" => 1000L * 1000 * 1000
    case "Ti" => 1024L * 1024 * 1024 * 1024
    case "T" => 1000L * 1000 * 1000 * 1000
    case "Pi" => 1024L * 1024 * 1024 * 1024 * 1024
    case "P" => 1000L * 1000 * 1000 * 1000 * 1000
    case "Ei" => 1024L * 1024 * 1024 * 1024 * 1024 * 1024
    case "E" => 1000L * 1000 * 1000 * 1000 * 1000 * 1000
    case _ => throw new NumberFormatException
  }
}
