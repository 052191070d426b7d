/*
 * Keeps a per-host record of running container IDs, updated by launch and completion events, and
 * picks hosts to release on scale-in. handle routes each event to containerLaunched or
 * containerCompleted, which change one shared insertion-ordered map under the object's lock.
 * getContainerIdsForScaleIn reads that map under the same lock. A host enters on its first
 * launched container and leaves when its last one completes, so scale-in picks the most recently
 * added hosts.
 */
package com.pelbevex.mr3.master

import scala.collection.{immutable, mutable}

import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.common.{EventHandler, Logger}
import com.pelbevex.mr3.container.ContainerID

private[master] object AMHostTracker {
  val LOG = Logger(LoggerFactory.getLogger(classOf[AMHostTracker].getSimpleName))
}

/** Track the physical hosts that have containers running.
  *
  * It also provides the list of hosts & containers that should be removed.
  */
private[mr3] abstract class AMHostTracker
  extends EventHandler[AMHostTrackerEvent] {

  override val name = "AMHostTracker"

  /**
   * A host is appended when first seen and dropped once empty, so a returning host goes to the end
   * and is among the first picked for scale-in; every stored set stays non-empty.
   */
  private[this] val hostContainerMap: mutable.Map[String, mutable.Set[ContainerID]] =
    mutable.LinkedHashMap.empty[String, mutable.Set[ContainerID]]

  assert(hostContainerMap.forall(_._2.nonEmpty))

  AMHostTracker.LOG.info("AMHostTracker starts")

  override def handle(event: AMHostTrackerEvent): Unit = {
    event match {
      case AMHostTrackerEventContainerLaunched(containerId, physicalHost) =>
        containerLaunched(containerId, physicalHost)

      case AMHostTrackerEventContainerCompleted(containerId, physicalHost) =>
        containerCompleted(containerId, physicalHost)
    }
  }

  def getContainerIdsForScaleIn(
      isTaskAttemptQueueEmpty: Boolean,
      minHosts: Int,
      numDecrementHosts: Int,
      percentageToRemove: Int): (Seq[String], immutable.Set[ContainerID]) = synchronized {
    AMHostTracker.LOG.info(s"Checking for Scale-in: ${hostContainerMap.size} "
      + s"$isTaskAttemptQueueEmpty $minHosts $numDecrementHosts $percentageToRemove")

    val size = hostContainerMap.size
    if (hostContainerMap.isEmpty || size <= minHosts) {

      (Seq.empty, immutable.Set.empty)
    } else {
      // Calculate the candidates for scale-in.
      val numHostsToRemove = if (numDecrementHosts > 0) {
        numDecrementHosts.min(size)
      } else {
        // Integer division truncates, so a small percentage can give 0; the floor of 1 keeps the
        // step from doing nothing, e.g. 3 hosts at 10% gives 0, raised to 1.
        val max = math.max(size * percentageToRemove / 100, 1)
        max.min(size)
      }
      assert(numHostsToRemove > 0 && numHostsToRemove <= size, s"$numHostsToRemove $hostContainerMap")

      // While task attempts are still queued, one host is kept instead of removing every host.
      var numHostsToRemoveAdjusted =
        if (isTaskAttemptQueueEmpty == false && numHostsToRemove == size) {
          numHostsToRemove - 1
        } else {
          numHostsToRemove
        }
      assert(numHostsToRemoveAdjusted >= 0 && numHostsToRemoveAdjusted <= size,
        s"$numHostsToRemoveAdjusted $hostContainerMap")

      // Clamp so at least minHosts remain: with 4 hosts, minHosts 2, 100% and a non-empty queue, 4
      // becomes 3, then 4 - 3 < 2 so 2 are removed; since size > minHosts here, the result stays
      // positive.
      numHostsToRemoveAdjusted = if ((size - numHostsToRemoveAdjusted) < minHosts) {
        size - minHosts
      } else {
        numHostsToRemoveAdjusted
      }

      if (numHostsToRemoveAdjusted > 0) {
        assert((size - numHostsToRemoveAdjusted) >= minHosts,
          s"$hostContainerMap $numHostsToRemoveAdjusted $minHosts")
        assert(isTaskAttemptQueueEmpty || ((size - numHostsToRemoveAdjusted) > 0),
          s"$hostContainerMap $numHostsToRemoveAdjusted")

        // takeRight takes the most recently inserted hosts, returned with every container ID
        // running on them.
        val lastHostContainerMap = hostContainerMap.takeRight(numHostsToRemoveAdjusted)
        (lastHostContainerMap.keys.toSeq, lastHostContainerMap.flatMap(_._2).toSet)
      } else {
        (Seq.empty, immutable.Set.empty)
      }
    }
  }

  private def containerLaunched(containerId: ContainerID, physicalHost: String): Unit = {
    // The set is copied inside the lock so the log line outside it sees a stable snapshot.
    val currentContainerIds = synchronized {
      val containerIdSet = if (hostContainerMap.isDefinedAt(physicalHost)) {
        val containerIdSet = hostContainerMap(physicalHost)
        containerIdSet += containerId
        containerIdSet
      } else {
        val containerIdSet = mutable.Set(containerId)
        hostContainerMap += (physicalHost -> containerIdSet)
        containerIdSet
      }
      containerIdSet.toSet
    }

    AMHostTracker.LOG.info(s"containerLaunched: $containerId, $physicalHost" +
      s" => ${currentContainerIds}")
  }

  private def containerCompleted(containerId: ContainerID, physicalHost: String): Unit = {
    val currentContainerIds = synchronized {
      assert(hostContainerMap.isDefinedAt(physicalHost), s"$hostContainerMap $physicalHost")

      // Remove the container ID
      val containerIdSet = hostContainerMap(physicalHost)
      assert(containerIdSet.contains(containerId), s"$containerIdSet $containerId")
      containerIdSet -= containerId

      // Remove the host if there is no running container on it.
      if (containerIdSet.isEmpty) {
        // Removing empty hosts keeps size equal to the number of hosts with running containers.
        hostContainerMap -= physicalHost
      }
      assert(hostContainerMap.forall(_._2.nonEmpty), s"$hostContainerMap")
      containerIdSet.toSet
    }
    AMHostTracker.LOG.info(s"containerCompleted: $containerId, $physicalHost" +
      s" => ${currentContainerIds}")
  }
}
