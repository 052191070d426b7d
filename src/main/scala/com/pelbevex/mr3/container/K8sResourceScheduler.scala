/*
 * Keeps the scheduler's own record of worker containers on Kubernetes and hands out container
 * requests against a resource budget drawn from a cluster nodes snapshot. reschedule() computes
 * free resource, dequeues pending requests group by group within it, creates K8sContainer records
 * and sends each owning TaskScheduler an allocation event. activeContainers and the running total
 * activeContainerResource are shared state guarded by containerLock, with groupLock taken first
 * when both are held. Completion, release and group cleanup shrink that state, and the first two
 * trigger another reschedule. The snapshot store is fed by a polling producer and a watch
 * producer, started in start() and stopped in stop().
 */
package com.pelbevex.mr3.container

import java.nio.ByteBuffer
import java.util.concurrent.ScheduledExecutorService
import java.util.{HashMap => JHashMap}

import scala.collection.mutable
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration._

import io.fabric8.kubernetes.client.KubernetesClient
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, NodeId, Resource}

import com.pelbevex.mr3.{AppContext, BuildInfo}
import com.pelbevex.mr3.api.common.MR3Conf
import com.pelbevex.mr3.common.{Utils => CommUtils}
import com.pelbevex.mr3.container.ResourceScheduler.LOG
import com.pelbevex.mr3.container.k8s.{NodesPollingSnapshotProducer, NodesSnapshotStore, NodesWatchSnapshotProducer}
import com.pelbevex.mr3.dag.ContainerGroup
import com.pelbevex.mr3.scheduler.{TaskScheduler, TaskSchedulerEventContainerAllocated, TaskSchedulerEventContainerCompleted}

private[mr3] abstract class K8sResourceScheduler(
    appContext: AppContext,
    k8sClient: KubernetesClient,
    mr3Conf: MR3Conf
  ) extends ResourceScheduler(mr3Conf, classOf[K8sResourceScheduler].getSimpleName) {

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  /**
   * One daemon thread that the polling producer schedules on; stop() shuts it down with a
   * 30-second grace period after both producers are stopped.
   */
  private[this] val scheduledExecutorService: ScheduledExecutorService = {
    CommUtils.newScheduledThreadPool(1, "K8sResourceScheduler", rethrow = false, ugi = None, isDaemon = true)
  }

  /**
   * Cap on total worker resource: the smaller of the configured totals (GB times 1024, so 100 GB
   * gives 102400) and the build's capacity on Kubernetes, whose CPU part is derived from
   * Long.MaxValue so memory is what it limits.
   */
  private[this] val workerResourceLimit: CommUtils.MR3Resource = {
    val workerTotalMaxResource = CommUtils.MR3Resource(
      mr3Conf.getK8sWorkerTotalMaxMemoryGb * 1024L, mr3Conf.getK8sWorkerTotalMaxCpuCores, 1)
    val maxLicenseResource = CommUtils.MR3Resource(
      BuildInfo.capacityInGbOnK8s * 1024, Long.MaxValue / CommUtils.MR3Resource.maxDivisor / 2 / 1024, 1)
    workerTotalMaxResource.min(maxLicenseResource)
  }

  private[this] val nodesSnapshotStore: NodesSnapshotStore = {
    new NodesSnapshotStore(appContext, this, k8sClient, workerResourceLimit)
  }

  private[this] val nodesPollingSnapshotProducer: NodesPollingSnapshotProducer = {
    new NodesPollingSnapshotProducer(mr3Conf, k8sClient, scheduledExecutorService, nodesSnapshotStore)
  }

  private[this] val nodesWatchSnapshotProducer: NodesWatchSnapshotProducer = {
    new NodesWatchSnapshotProducer(k8sClient, nodesSnapshotStore)
  }

  /**
   * Source of container IDs, starting at 1; only bumped in createNewContainer, which runs under
   * containerLock.
   */
  private[this] var containerCounter: Long = 0L
  /**
   * Maps each container to the TaskScheduler that received it, so completion events reach the
   * right scheduler; cleanup filters by that scheduler's container group.
   */
  private[this] val activeContainers = mutable.LinkedHashMap[K8sContainerID, (K8sContainer, TaskScheduler)]()
  /**
   * Running sum of the resources in activeContainers, updated on every add and remove so
   * reschedule() need not re-sum the map.
   */
  private[this] var activeContainerResource: CommUtils.MR3Resource = CommUtils.emptyMr3Resource

  assert(activeContainerResource == getActiveContainerResource)

  LOG.info(s"K8sResourceScheduler created: $workerResourceLimit")

  /**
   * Recomputes the sum from scratch; folding from the empty resource makes an empty map give the
   * empty resource.
   */
  private def getActiveContainerResource: CommUtils.MR3Resource = {
    activeContainers.values.map {
      case (container, _) => container.getResource
    }.fold(CommUtils.emptyMr3Resource)(_ + _)
  }

  protected override def isActiveContainersEmpty: Boolean = activeContainers.isEmpty

  def initialize(): Unit = {
    nodesSnapshotStore.initialize()
  }

  def start(): Unit = {
    startHandler()
    nodesPollingSnapshotProducer.start()
    nodesWatchSnapshotProducer.start()
  }

  /**
   * Active containers are dropped under containerLock without sending completion events, before
   * the producers, handler and thread pool are stopped.
   */
  def stop(): Unit = {
    containerLock.synchronized {
      LOG.info(s"activeContainers in stop(): ${activeContainers.keys}")
      activeContainers.clear()
      activeContainerResource = CommUtils.emptyMr3Resource
    }

    nodesWatchSnapshotProducer.stop()
    nodesPollingSnapshotProducer.stop()
    stopHandler()
    CommUtils.shutdownScheduledThreadPool(scheduledExecutorService, shutdownGracePeriod = 30.seconds)
  }

  def registerAppMaster(appHostName: String, appHostPort: Int, appTrackingUrl: String): RegisterApplicationMasterResponse = {
    LOG.info(s"Registering DAGAppMaster $name")

    val acls = new JHashMap[ApplicationAccessType, String]()
    acls.put(ApplicationAccessType.MODIFY_APP, "*")
    // The response carries only an ACL map granting MODIFY_APP to everyone and this fixed key; the
    // other fields are null.
    val key = ByteBuffer.wrap("key".getBytes)

    RegisterApplicationMasterResponse.newInstance(null, null, acls, key, null, null, null)
  }

  def unregisterAppMaster(): Unit = {
    LOG.info(s"Unregistering DAGAppMaster $name")
  }

  /**
   * Any single container may ask up to the maximum resource; no node-based cap is applied here.
   */
  def maxContainerResource: CommUtils.MR3Resource = CommUtils.maxMr3Resource

  def numClusterNodes: Int = nodesSnapshotStore.numClusterNodes

  def clusterTotalResource: Resource = nodesSnapshotStore.clusterTotalResource.toResource

  def handle(event: ResourceSchedulerEvent): Unit = event match {
    case ResourceSchedulerEvent.Reschedule => reschedule()
  }

  /**
   * Snapshot total minus active containers, clamped at zero: with 40960 MB in the snapshot and
   * 49152 MB active, the result is zero rather than negative.
   */
  private def reschedule(): Unit = {
    val totalResource: CommUtils.MR3Resource = nodesSnapshotStore.clusterTotalResource
    val currentAvailableResource: CommUtils.MR3Resource = containerLock.synchronized {
      (totalResource - activeContainerResource).maxAtLeast(CommUtils.emptyMr3Resource)
    }

    LOG.info(s"K8sResourceScheduler.reschedule() $currentAvailableResource")

    // With auto-scaling, the budget is the worker limit minus active containers rather than what
    // the current nodes have left, because nodes can still be added.
    var freeResource = if (autoScalingEnabled) {
      containerLock.synchronized {
        (workerResourceLimit - activeContainerResource).maxAtLeast(CommUtils.emptyMr3Resource)
      }
    } else currentAvailableResource

    // groupLock before containerLock; each loop exits as soon as freeResource is zero, leaving
    // later groups to wait for the next reschedule.
    groupLock.synchronized {
      containerLock.synchronized {
        val containerGroupMapIt = containerGroupMap.toIterator
        while (containerGroupMapIt.hasNext && freeResource.isNonZero) {
          val (_, containerGroupIds) = containerGroupMapIt.next
          val containerGroupIdsIt = containerGroupIds.toIterator
          while (containerGroupIdsIt.hasNext && freeResource.isNonZero) {
            val containerGroupId = containerGroupIdsIt.next()
            val status = statusMap.get(containerGroupId)
            assert(status != null, s"$statusMap $containerGroupId")

            // freeResource is updated to reflect the amount of resource that will be required
            // (we do not wait for containers to be actually allocated)
            val containerRequests = status.dequeue(freeResource)
            sendTaskSchedulerEventContainerAllocated(status.taskScheduler, containerRequests)

            val numContainerRequests = containerRequests.length
            if (numContainerRequests > 0) {
              // Assumes every request from one dequeue has the same resource: three requests of
              // 4096 MB and 1 core taken from 16384 MB and 8 cores leave 4096 MB and 5 cores.
              freeResource = freeResource - (containerRequests.head.resource * numContainerRequests)
              assert(freeResource.isNonNegative, s"$freeResource")
            }
          }
        }
      }
    }
  }

  private def sendTaskSchedulerEventContainerAllocated(
      taskScheduler: TaskScheduler,
      containerRequests: Array[TaskSchedulerContainerRequest]): Unit = {
    val containerTickets = containerRequests.map { request =>
      createNewContainer(request, taskScheduler)  // update data structures for activeContainerResource and activeContainer
    }.toSeq
    // The allocation event is sent only after the records exist, and while reschedule() still
    // holds both locks.
    taskScheduler.handle(TaskSchedulerEventContainerAllocated(containerTickets))

    containerTickets.foreach { case (containerTicket, container) =>
      LOG.info(s"AllocatedCT ${container.getId} $containerTicket")
    }
  }

  /**
   * Returns the request's ticket paired with the new container so the TaskScheduler can match the
   * allocation to its request.
   */
  private def createNewContainer(
    request: TaskSchedulerContainerRequest,
    taskScheduler: TaskScheduler): (Long, K8sContainer) = {

    containerCounter += 1
    val containerId = K8sContainerID(containerCounter)
    // The node host name reuses the counter, so it is unique per container, with port 0.
    val nodeId = NodeId.newInstance(s"k8s-node$containerCounter", 0) // nodeId is faked
    val container = new K8sContainer(
      containerId, request.resource, request.getPriority(), nodeId)

    activeContainers += (containerId -> ((container, taskScheduler)))
    activeContainerResource = activeContainerResource + container.getResource

    (request.containerTicket, container)
  }

  /**
   * Snapshot resource for containers of the given shape minus everything already active, clamped
   * at zero; the snapshot is read outside containerLock.
   */
  def currentAvailableResourceForContainer(containerResource: CommUtils.MR3Resource): CommUtils.MR3Resource = {
    val snapshotResource = nodesSnapshotStore.clusterTotalResourceForContainer(containerResource)
    containerLock.synchronized {
      (snapshotResource - activeContainerResource).maxAtLeast(CommUtils.emptyMr3Resource)
    }
  }

  // override method in ResourceScheduler
  protected def cleanupContainerGroup(containerGroup: ContainerGroup): Unit = {
    containerLock.synchronized {
      activeContainers.retain { case (_, (_, taskScheduler)) =>
        taskScheduler.containerGroup.id != containerGroup.id
      }
      activeContainerResource = getActiveContainerResource
    }
  }

  def cancelContainerRequests(containerGroupId: ContainerGroup.ID, containerTickets: Seq[Long]): Unit = {
    // cancel all container requests for containerGroupId
    cancelContainerRequestsForContainerGroup(containerGroupId)

    // ignore containerTickets
  }

  /**
   * The cast throws if the container is not a K8sContainer; the container is removed without a
   * completion event and a reschedule follows so its resource can be given out again.
   */
  def releaseUnusedContainer(container: Container): Unit = {
    val containerId = container.asInstanceOf[K8sContainer].getId

    LOG.info(s"releaseUnusedContainer(): $containerId")

    val isContainerRemoved = containerLock.synchronized {
      containerLock.synchronized {
        removeContainer(containerId, sendContainerCompleted = false)
      }
    }
    // Fails if the container was not active, for instance if it was already completed or cleaned
    // up.
    assert(isContainerRemoved, s"$containerId")
    handle(ResourceSchedulerEvent.Reschedule)
  }

  /**
   * An unknown ID only logs a warning and triggers no reschedule.
   */
  def containerCompleted(containerId: K8sContainerID): Unit = {
    // send a TaskSchedulerEventContainerCompleted event
    val isContainerRemoved = containerLock.synchronized {
      removeContainer(containerId, sendContainerCompleted = true)
    }
    if (isContainerRemoved) {
      LOG.info(s"containerCompleted(): $containerId")
      handle(ResourceSchedulerEvent.Reschedule)
    } else {
      LOG.warn(s"containerCompleted() called for an unknown container: $containerId")
    }
  }

  /**
   * Returns whether the ID was active; callers hold containerLock, and the completion event is
   * sent while it is still held.
   */
  private def removeContainer(containerId: K8sContainerID, sendContainerCompleted: Boolean): Boolean = {
    val containerInfo = activeContainers.remove(containerId)
    if (!containerInfo.isEmpty) {
      val (container, taskScheduler) = containerInfo.get
      activeContainerResource = activeContainerResource - container.getResource
      if (sendContainerCompleted) {
        taskScheduler.handle(TaskSchedulerEventContainerCompleted(Seq(containerId)))
      }
    }
    containerInfo.isDefined
  }
}
