/*
 * Simulates a cluster of one node whose capacity is fixed from MR3Conf, and hands out in-process
 * LocalContainer objects instead of asking an external resource manager. The shared state is
 * freeResource and activeContainers, both changed only under containerLock. reschedule takes
 * requests from each container group's status while capacity remains and charges them against
 * freeResource. removeContainer and cleanupContainerGroup give that capacity back. Every change is
 * followed by an assertion that free plus active resources equal maxResource, and start and stop
 * only delegate to startHandler and stopHandler.
 */
package com.pelbevex.mr3.container

import java.nio.ByteBuffer
import java.util
import java.util.concurrent.atomic.AtomicLong

import scala.concurrent.{ExecutionContextExecutorService}

import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, NMToken, Resource, Container => HadoopContainer}
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse
import javax.crypto.spec.SecretKeySpec

import com.pelbevex.mr3.api.common.MR3Conf
import com.pelbevex.mr3._
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.container.ResourceScheduler.LOG
import com.pelbevex.mr3.dag.ContainerGroup
import com.pelbevex.mr3.scheduler.{TaskScheduler, TaskSchedulerEventContainerAllocated, TaskSchedulerEventContainerCompleted}

private[container]
object LocalResourceScheduler {

  val localClientId = 0L
}

private[mr3] abstract class LocalResourceScheduler(appContext: AppContext,
                                                   clientToAmTokenKey: Option[String],
                                                   mr3Conf: MR3Conf)
  extends ResourceScheduler(mr3Conf, classOf[LocalResourceScheduler].getSimpleName) {

  private[this] val DEFAULT_HMAC_ALGORITHM = "HmacSHA1"

  /**
   * The smallest container offered, with the configured minimum memory and one core, which
   * registerAppMaster reports as the minimum allocation.
   */
  private[this] val minResource = Utils.MR3Resource(memoryMb = mr3Conf.getAmLocalResourceSchedulerMinMemoryMb,
    cores = 1, divisor = 1)

  /**
   * The whole capacity of the single node, used as the largest container, as the cluster total and
   * as the starting value of freeResource.
   */
  private[this] val maxResource = Utils.MR3Resource(memoryMb = mr3Conf.getAmLocalResourceSchedulerMaxMemoryMb,
    cores = mr3Conf.getAmLocalResourceSchedulerCpuCores, divisor = 1)

  private[this] val containerCounter = new AtomicLong(0L)

  /**
   * Ids start at 1 because incrementAndGet increments before returning, and the atomic counter
   * keeps ids unique across threads.
   */
  private def getId(): Long = containerCounter.incrementAndGet()

  /**
   * Maps each live container to the TaskScheduler that received it, so a completion can be
   * reported back to that same scheduler.
   */
  private[this] val activeContainers = collection.mutable.Map.empty[LocalContainerID, (LocalContainer, TaskScheduler)]

  /**
   * Capacity not held by any container, starting at maxResource.
   */
  private[this] var freeResource = maxResource

  LOG.info(s"LocalResourceScheduler created with min: ${minResource} and max: ${maxResource}")

  // free resource plus the resources of all active containers must add up to maxResource
  private def checkFreeResource: Boolean = {
    // For example, with a maxResource of 8192 MB and two active 2048 MB containers, this holds
    // only if freeResource is 4096 MB and non-negative.
    maxResource == (freeResource +
      activeContainers.values.map(_._1.getResource).fold(Utils.emptyMr3Resource)(_ + _)) &&
      freeResource.isNonNegative
  }

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  override protected def isActiveContainersEmpty: Boolean = activeContainers.isEmpty

  def maxContainerResource: Utils.MR3Resource = maxResource

  def numClusterNodes: Int = 1

  def clusterTotalResource: Resource = maxResource.toResource

  def initialize(): Unit = {
  }

  def start(): Unit = {
    startHandler()
  }

  def stop(): Unit = {
    stopHandler()
  }

  def registerAppMaster(appHostName: String,
                        appHostPort: Int,
                        appTrackingUrl: String): RegisterApplicationMasterResponse = {
    LOG.info(s"Registering DAGAppMaster ${name} ${maxContainerResource}")

    val acls = new util.HashMap[ApplicationAccessType, String]
    acls.put(ApplicationAccessType.MODIFY_APP, "*")

    // Without a configured client-to-AM token key, a fixed fallback string is used to build the
    // HMAC-SHA1 key returned to the client.
    val key = clientToAmTokenKey.getOrElse("key")
    val masterKey = new SecretKeySpec(key.getBytes(), DEFAULT_HMAC_ALGORITHM)
    val masterKeyBytes = ByteBuffer.wrap(masterKey.getEncoded)

    // Reports minResource and maxResource as the allocation bounds, with empty container and
    // NMToken lists.
    RegisterApplicationMasterResponse.newInstance(minResource.toResource,
      maxResource.toResource,
      acls,
      masterKeyBytes,
      new util.ArrayList[HadoopContainer](),
      "root",
      new util.ArrayList[NMToken]())
  }

  def unregisterAppMaster(): Unit = {
    LOG.info(s"Unregistering DAGAppMaster ${name}")
  }

  def handle(event: ResourceSchedulerEvent): Unit = {
    event match {
      case ResourceSchedulerEvent.Reschedule =>
        reschedule()
    }
  }

  private def reschedule(): Unit = {
    LOG.info(s"LocalResourceScheduler.reschedule() ${freeResource}")

    // groupLock is taken before containerLock, while the other paths here take only containerLock,
    // so this order must be kept wherever both locks are held.
    groupLock.synchronized {
      containerLock.synchronized {
        val containerGroupMapIt = containerGroupMap.toIterator
        // Scanning stops as soon as no free capacity is left, even if groups remain unvisited.
        while (containerGroupMapIt.hasNext && freeResource.isNonZero) {
          val (dagId, containerGroupIds) = containerGroupMapIt.next()
          val containerGroupIdsIt = containerGroupIds.toIterator
          while (containerGroupIdsIt.hasNext && freeResource.isNonZero) {
            val containerGroupId = containerGroupIdsIt.next()
            val status = statusMap.get(containerGroupId)
            assert(status != null, s"${statusMap} ${containerGroupId}")
            // dequeue receives the current free capacity and returns the requests to satisfy now.
            // Each of them becomes a new container, reported at once to its group's TaskScheduler.
            val containerRequests = status.dequeue(freeResource)
            if (containerRequests.nonEmpty) {
              val taskScheduler = status.taskScheduler
              containerRequests.foreach { cr =>
                val container = createNewContainer(cr, taskScheduler)
                taskScheduler.handle(TaskSchedulerEventContainerAllocated(Seq(cr.containerTicket -> container)))
                LOG.info(s"AllocatedCT ${container.getId} ${cr.containerTicket} ${container.getResource}")
              }
              // Charges the batch as the head's resource times its size, which relies on every
              // request dequeued from one group asking for the same resource. For example, three
              // 1024 MB requests taken from 8192 MB free leave 5120 MB.
              freeResource = freeResource - containerRequests.head.resource * containerRequests.size
              assert(checkFreeResource, s"${maxResource} ${freeResource} ${activeContainers}")
            }
          }
        }
      }
    }
  }

  private def createNewContainer(request: TaskSchedulerContainerRequest,
                                 taskScheduler: TaskScheduler): LocalContainer = {
    val id = LocalContainerID(getId())
    val container = new LocalContainer(id, request.resource, request.getPriority())
    activeContainers.put(container.getId, (container, taskScheduler))
    container
  }

  /**
   * The read happens under containerLock, so it sees freeResource consistent with concurrent
   * allocation and release.
   */
  def currentAvailableResourceForContainer(containerResource: Utils.MR3Resource): Utils.MR3Resource = containerLock.synchronized {
    freeResource.maxAtLeast(containerResource)
  }

  protected def cleanupContainerGroup(containerGroup: ContainerGroup): Unit = {
    containerLock.synchronized {
      // The count is taken before retain drops the entries. The freed capacity comes from the
      // group's containerResource rather than from each container, so three 2048 MB containers
      // return 6144 MB.
      val numContainers = activeContainers.count(_._2._2.containerGroup.id == containerGroup.id)

      activeContainers.retain { (_, v) =>
        v._2.containerGroup.id != containerGroup.id
      }

      if (numContainers > 0) {
        freeResource = freeResource + containerGroup.containerResource * numContainers
        assert(checkFreeResource, s"${maxResource} ${freeResource} ${activeContainers}")
      }
    }
  }

  // Cancels all container requests of the ContainerGroup; containerTickets is not used.
  def cancelContainerRequests(containerGroupId: ContainerGroup.ID,
                              containerTickets: Seq[Long]): Unit = {
    cancelContainerRequestsForContainerGroup(containerGroupId)
  }

  def releaseUnusedContainer(container: Container): Unit = {
    // Capacity is returned and then a reschedule runs so waiting requests can use it. Unlike
    // containerCompleted, this does not notify the TaskScheduler.
    removeContainer(container.getId)
    handle(ResourceSchedulerEvent.Reschedule)
  }

  def containerCompleted(containerId: ContainerID): Unit = {
    // The container is removed and its capacity freed before its TaskScheduler hears of the
    // completion, and the following reschedule hands that capacity to waiting requests.
    val taskScheduler = removeContainer(containerId)
    taskScheduler.handle(TaskSchedulerEventContainerCompleted(Seq(containerId)))
    handle(ResourceSchedulerEvent.Reschedule)
  }

  private def removeContainer(containerId: ContainerID): TaskScheduler = {
    containerLock.synchronized {
      // Only ids made by createNewContainer are expected. An unknown id fails the assertion, or
      // the map lookup if assertions are off.
      assert(containerId.isInstanceOf[LocalContainerID])
      val localContainerId = containerId.asInstanceOf[LocalContainerID]
      assert(activeContainers.isDefinedAt(localContainerId), s"${activeContainers} ${localContainerId} ")
      val (container, taskScheduler) = activeContainers(localContainerId)
      activeContainers -= localContainerId
      freeResource = freeResource + container.getResource
      assert(checkFreeResource, s"${maxResource} ${freeResource} ${activeContainers}")
      taskScheduler
    }
  }
}
