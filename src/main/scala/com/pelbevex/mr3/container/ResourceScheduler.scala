/*
 * Keeps per-group request queues in statusMap, keyed by group ID, and a priority-to-group-IDs map
 * guarded by groupLock. Subclasses supply YARN registration, resource figures, cleanup and
 * cancellation. A TaskScheduler is registered before its requests are enqueued. Enqueueing pushes
 * into the group's status and then fires a Reschedule event through handle.
 */
package com.pelbevex.mr3.container

import java.util.concurrent.ConcurrentHashMap

import com.pelbevex.mr3.api.common.{EventHandler, Logger, MR3Conf, MR3Exception}
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.dag.ContainerGroup
import com.pelbevex.mr3.master.Service
import com.pelbevex.mr3.scheduler.TaskScheduler
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse
import org.apache.hadoop.yarn.api.records.Resource
import org.slf4j.LoggerFactory

import scala.collection.immutable.{Map, SortedMap}

object ResourceScheduler {
  val LOG = Logger(LoggerFactory.getLogger(classOf[ResourceScheduler].getSimpleName))
}

/**
  * A class that requests containers from YARN.
  *
  * For a given priority, there can be multiple ContainerGroups, which are
  * treated as having the same priority. Therefore we keep a map priority -> ContainerGroups.
  */
private[mr3]
abstract class ResourceScheduler(mr3Conf: MR3Conf, name: String)
    extends Service(name) with EventHandler[ResourceSchedulerEvent] {

  import ResourceScheduler.LOG

  /**
   * Read once from the configuration at construction.
   */
  protected val autoScalingEnabled: Boolean = mr3Conf.getEnableAutoScaling

  protected val groupLock: Object = new Object

  protected val containerLock: Object = new Object

  /**
   * One status per registered group. checkContainerGroupMap requires every ID in containerGroupMap
   * to have an entry here.
   */
  protected val statusMap = new ConcurrentHashMap[ContainerGroup.ID, ContainerGroupStatus]

  /**
   * Starts as an empty SortedMap from priority to the IDs of the groups sharing that priority.
   * Reads and replacements happen under groupLock.
   */
  protected[this] var containerGroupMap: Map[Int, Seq[ContainerGroup.ID]] = SortedMap.empty

  @throws[MR3Exception]
  def registerAppMaster(appHostName: String, appHostPort: Int,
                        appTrackingUrl: String): RegisterApplicationMasterResponse
  @throws[MR3Exception]
  def unregisterAppMaster(): Unit

  def maxContainerResource: MR3Resource
  def numClusterNodes: Int
  def clusterTotalResource: Resource

  protected def checkContainerGroupMap: Boolean = {
    groupLock.synchronized {
      containerGroupMap.values.flatten.forall(statusMap.containsKey)
    }
  }

  protected def isActiveContainersEmpty: Boolean

  def currentAvailableResourceForContainer(containerResource: MR3Resource): MR3Resource

  def registerTaskScheduler(taskScheduler: TaskScheduler): Unit = {
    val containerGroupId = taskScheduler.containerGroup.id
    val priority = taskScheduler.containerGroup.priority

    // The status is stored before the ID is added to containerGroupMap, so the
    // checkContainerGroupMap invariant holds at every moment.
    statusMap.put(containerGroupId, new ContainerGroupStatus(taskScheduler.containerGroup.containerResource, taskScheduler))

    groupLock synchronized {
      // Appends this group to any groups already listed at the same priority.
      containerGroupMap = containerGroupMap + (priority -> (containerGroupMap.getOrElse(priority, Seq.empty) :+ containerGroupId))
    }

    assert(checkContainerGroupMap, groupLock.synchronized { s"$containerGroupMap" })
    LOG.info(s"Registered TaskScheduler ${this.name} $containerGroupId $priority")
  }

  final def unregisterTaskScheduler(containerGroup: ContainerGroup): Unit = {
    groupLock synchronized {
      val priority = containerGroup.priority
      val ids: Option[Seq[ContainerGroup.ID]] = containerGroupMap.get(priority)
      assert(ids.isDefined, s"$containerGroupMap $priority")

      // Removes this group's ID. When no IDs remain, the priority key is dropped, so the map never
      // holds an empty Seq.
      val newIds: Seq[ContainerGroup.ID] = ids.get.diff(Seq(containerGroup.id))
      if (newIds.nonEmpty) {
        containerGroupMap = containerGroupMap + (priority -> newIds)
      } else {
        containerGroupMap = containerGroupMap - priority
      }
    }

    // The map entry is removed before the status. This reverses the registration order so that
    // every mapped ID still has a status.
    val status = statusMap.remove(containerGroup.id)
    assert(status != null, s"${containerGroup.id}")

    cleanupContainerGroup(containerGroup)
    assert(checkContainerGroupMap, groupLock.synchronized { s"$containerGroupMap" } )

    groupLock synchronized {
      containerLock synchronized {
        // Once the last status is gone, no priority may remain in the map and no container may
        // still be active. Both locks are held, groupLock first, so both views are read
        // consistently.
        assert (!(statusMap.isEmpty && (!containerGroupMap.isEmpty || !isActiveContainersEmpty)),
          s"$containerGroupMap $isActiveContainersEmpty")
      }
    }
    LOG.info(s"Unregistered TaskScheduler ${this.name} ${containerGroup.id} ${status.getNumContainerRequests}")
  }

  // remove all pending and running containers belonging to containerGroup
  protected def cleanupContainerGroup(containerGroup: ContainerGroup): Unit

  final def enqueueContainerRequests(
      containerGroupId: ContainerGroup.ID,
      newContainerRequests: Array[TaskSchedulerContainerRequest]): Unit = {
    val status = statusMap.get(containerGroupId)
    // Enqueueing for a group that was never registered, or was already unregistered, fails this
    // assertion.
    assert(status != null, s"$containerGroupId")

    status.enqueue(newContainerRequests)
    // Triggers a rescheduling pass right away so the new requests can be matched with free
    // resources.
    handle(ResourceSchedulerEvent.Reschedule)
  }

  def cancelContainerRequests(
       containerGroupId: ContainerGroup.ID,
       containerTickets: Seq[Long]): Unit

  protected def cancelContainerRequestsForContainerGroup(
      containerGroupId: ContainerGroup.ID): Unit = {
    val status = statusMap.get(containerGroupId)
    assert(status != null, s"$containerGroupId")

    // Drops every pending request in this group's queue at once.
    status.cancel()
  }

  def releaseUnusedContainer(container: Container): Unit
}
