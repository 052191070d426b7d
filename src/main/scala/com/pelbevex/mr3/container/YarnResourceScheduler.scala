/*
 * Brokers containers between MR3 TaskSchedulers and a YARN ResourceManager through an
 * AMRMClientAsync whose CallbackHandler runs on the client's heartbeat thread. On each heartbeat,
 * getProgress triggers reschedule(), which takes requests from each ContainerGroup's status queue
 * and sends them to YARN. When YARN allocates containers, onContainersAllocated matches them to
 * pending requests, first by host, then by rack, then anywhere, and hands them to the owning
 * TaskScheduler. Completed, released or cleaned-up containers are removed from the same tables.
 * activeContainerRequests, activeContainers, priorityResourceMap, resourceLimitMap and the running
 * allocated-resource total are all guarded by containerLock. reschedule() takes groupLock before
 * containerLock, so other code needing both must take them in that order.
 */
package com.pelbevex.mr3.container

import java.util

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration._

import org.apache.hadoop.yarn.api.records.{Container => HadoopContainer, _}
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse
import org.apache.hadoop.yarn.client.api.async.AMRMClientAsync
import org.apache.hadoop.yarn.client.api.async.impl.AMRMClientAsyncImpl
import org.apache.hadoop.yarn.client.api.impl.AMRMClientImpl
import org.apache.hadoop.yarn.util.RackResolver

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception}
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.common.Utils.{HadoopResource, MR3Resource}
import com.pelbevex.mr3.dag.ContainerGroup
import ResourceScheduler._
import com.pelbevex.mr3.master._
import com.pelbevex.mr3.scheduler._

abstract private[mr3] class YarnResourceScheduler(
    appContext: AppContext,
    mr3Conf: MR3Conf)
  extends ResourceScheduler(
    mr3Conf,
    classOf[YarnResourceScheduler].getSimpleName) { self =>

  /**
   * Execution context shared from appContext; subclasses may use it for asynchronous work.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  private[this] val callbackHandler = new CallbackHandler()

  /**
   * Passed to AMRMClientAsyncImpl as its heartbeat interval in milliseconds; initialize() later
   * replaces it with the configured value.
   */
  private[this] val defaultHeartbeatPeriod = 1.second

  // AMRMClient.allocate() is called by a separate thread
  private[this] val amRmClient: AMRMClientAsync[TaskSchedulerContainerRequest] = {
    // The synchronous client does the RPCs, and the async wrapper drives heartbeats and calls
    // callbackHandler on its own thread.
    val client = new AMRMClientImpl[TaskSchedulerContainerRequest]
    new AMRMClientAsyncImpl[TaskSchedulerContainerRequest](
      client, defaultHeartbeatPeriod.toMillis.toInt, callbackHandler)
  }

  // set in stop(); callbacks from amRmClient are ignored afterwards
  @volatile private[this] var stopped = false

  /**
   * Caps how many containers a single TaskScheduler may have outstanding at once, through
   * resourceLimitMap.
   */
  private[this] val maxNumContainerRequestsPerTaskScheduler: Int =
    mr3Conf.getResourceSchedulerMaxRequestsPerTaskScheduler
  /**
   * Counts requests sent by reschedule(); while it is 0, reschedule() ignores YARN's reported
   * headroom, which may not be known before the first request.
   */
  private[this] var numSentContainerRequests: Long = 0L

  // protected by containerLock
  private[this] val priorityResourceMap = new mutable.LinkedHashMap[Priority, MR3Resource]()
  /**
   * Pending requests keyed by containerTicket, so one ticket has at most one request outstanding
   * at YARN; an entry leaves when it is matched, cancelled or cleaned up.
   */
  private[this] val activeContainerRequests = new mutable.LinkedHashMap[Long, TaskSchedulerContainerRequest]()
  assert(activeContainerRequests.forall { case (k, v) => k == v.containerTicket })

  /**
   * Per ContainerGroup cap on the total resource of outstanding requests, set in
   * registerTaskScheduler() and consulted by reschedule().
   */
  private[this] val resourceLimitMap = mutable.HashMap.empty[ContainerGroup.ID, MR3Resource]

  /**
   * Containers currently held from YARN, with the TaskScheduler each was given to;
   * sumAllocatedContainerResource must always equal the sum of their resources.
   */
  private[this] val activeContainers = new mutable.LinkedHashMap[ContainerId, (HadoopContainer, TaskScheduler)]()

  override protected def isActiveContainersEmpty: Boolean = activeContainers.isEmpty

  private[this] val emptyResource = Resource.newInstance(0, 0)

  /**
   * Running total of activeContainers' resources, kept so that reads do not have to refold the
   * map; updated only through the add, sub and reset helpers.
   */
  private[this] var sumAllocatedContainerResource: Resource = emptyResource

  // set in registerAppMaster()
  @volatile var maxContainerResource: MR3Resource = Utils.emptyMr3Resource

  LOG.info("YarnResourceScheduler created")

  /**
   * Invariant check used in asserts: recomputes the total from activeContainers, so
   * activeContainers must be updated before the running total is adjusted.
   */
  private def sumAllocatedContainerResourceOkay: Boolean = {
    sumAllocatedContainerResource == activeContainers.foldLeft(emptyResource){ (x1, x2) =>
      HadoopResource(x1) + x2._2._1.getResource
    }
  }

  // take containerLock
  private def containerTotalResource: Resource = containerLock.synchronized(sumAllocatedContainerResource)

  // caller holds containerLock
  private def addContainerTotalResource(diff: Resource): Resource = {
    // HadoopResource wraps a YARN Resource to supply arithmetic; the result is a new Resource and
    // is stored back.
    sumAllocatedContainerResource = HadoopResource(sumAllocatedContainerResource) + diff
    assert(sumAllocatedContainerResourceOkay, s"$sumAllocatedContainerResource $activeContainers")
    sumAllocatedContainerResource
  }

  // caller holds containerLock
  private def subContainerTotalResource(diff: Resource): Unit = {
    sumAllocatedContainerResource = HadoopResource(sumAllocatedContainerResource) - diff
    assert(sumAllocatedContainerResourceOkay, s"$sumAllocatedContainerResource $activeContainers")
  }

  /**
   * Called by stop() only after activeContainers has been cleared; otherwise the assert would
   * fail.
   */
  private def resetContainerTotalResource(): Unit = {
    sumAllocatedContainerResource = emptyResource
    assert(sumAllocatedContainerResourceOkay, s"$sumAllocatedContainerResource $activeContainers")
  }

  def numClusterNodes: Int = amRmClient.getClusterNodeCount

  /**
   * Resource already held by this application plus YARN's current headroom.
   */
  def clusterTotalResource: Resource = HadoopResource(containerTotalResource) + currentAvailableResource

  /**
   * Must run before start(); the configured heartbeat interval replaces the default given to the
   * constructor.
   */
  def initialize(): Unit = {
    val conf = mr3Conf.toHadoopConf

    amRmClient.init(conf)

    val heartbeatIntervalMax = mr3Conf.getAmRmHeartbeatInterval
    amRmClient.setHeartbeatInterval(heartbeatIntervalMax)
  }

  /**
   * The handler is started before the client so that heartbeat callbacks, which call handle(),
   * find it running.
   */
  def start(): Unit = {
    startHandler()
    amRmClient.start()
  }

  /**
   * Pending requests are withdrawn and held containers released while the client can still send
   * them; stopped is set last, so callbacks are ignored only once the client is down.
   */
  def stop(): Unit = {
    containerLock.synchronized {
      LOG.info("Cancelling all ContainerRequests sent to YARN")
      // releaseAssignedContainer() is called before amRmClient.stop()
      activeContainerRequests.values.foreach(amRmClient.removeContainerRequest)
      activeContainerRequests.clear()

      LOG.info(s"activeContainers in stop(): ${activeContainers.keys}")
      activeContainers.values.foreach { p =>
        amRmClient.releaseAssignedContainer(p._1.getId)
      }
      activeContainers.clear()
      // activeContainers is already empty here, so resetting the total keeps the invariant.
      resetContainerTotalResource()

      priorityResourceMap.clear()
    }

    amRmClient.stop()
    stopHandler()
    stopped = true
  }

  /**
   * Must succeed before allocation starts, because the response supplies the largest container
   * YARN will grant.
   */
  def registerAppMaster(appHostName: String, appHostPort: Int, appTrackingUrl: String)
    : RegisterApplicationMasterResponse = {
    try {
      val response = amRmClient.registerApplicationMaster(appHostName, appHostPort, appTrackingUrl)
      // Stored as an MR3Resource for use elsewhere; until this runs it holds the empty resource.
      maxContainerResource = HadoopResource(response.getMaximumResourceCapability()).toMr3Resource  // initialize maxResource
      LOG.info(s"Registering DAGAppMaster ${self.name} at $appHostName:$appHostPort $maxContainerResource")
      response
    } catch {
      case e: Exception =>
        val msg = s"Failed to register DAGAppMaster at $appHostName:$appHostPort"
        LOG.error(msg)
        throw new MR3Exception(msg, e)
    }
  }

  /**
   * The final state, message and tracking URL come from appContext.finalAppStatus at the time of
   * the call; any failure is rethrown as MR3Exception.
   */
  def unregisterAppMaster(): Unit = {
    val status = appContext.finalAppStatus
    try {
      amRmClient.unregisterApplicationMaster(status.finalState, status.exitMessage, status.postCompletionTrackingUrl)
    } catch {
      case e: Exception => throw new MR3Exception("Failed to unregister DAGAppMaster", e)
    }
  }

  def handle(event: ResourceSchedulerEvent): Unit = {
    event match {
      case ResourceSchedulerEvent.Reschedule => reschedule()
    }
  }

  /**
   * Hands out new container requests group by group until freeResource runs out; called on every
   * heartbeat through getProgress() and after a container is released.
   */
  private def reschedule(): Unit = {
    val availableResource: MR3Resource = HadoopResource(currentAvailableResource).toMr3Resource

    LOG.info(s"YarnResourceScheduler.reschedule() $availableResource")

    // use maxMr3Resource if auto-scaling is enabled or no ContainerRequest has been sent yet
    var freeResource = if (autoScalingEnabled) {
      // With auto-scaling, or before any request was sent, requests are bounded only by per-group
      // limits, not by YARN's headroom.
      Utils.maxMr3Resource
    } else if (numSentContainerRequests > 0) {
      availableResource
    } else {
      Utils.maxMr3Resource
    }

    // take (groupLock, containerLock)
    groupLock.synchronized {
      containerLock.synchronized {
        // containerGroupMap is walked in its own order, priority by priority, so earlier groups
        // get first share of freeResource.
        val containerGroupMapIt = containerGroupMap.toIterator
        while (containerGroupMapIt.hasNext && freeResource.isNonZero) {
          val containerGroupIdsIt = containerGroupMapIt.next()._2.toIterator
          // containerGroupIds in containerGroupMap(priority)
          while (containerGroupIdsIt.hasNext && freeResource.isNonZero) {
            val containerGroupId = containerGroupIdsIt.next()
            val status = statusMap.get(containerGroupId)
            assert(status != null, s"$statusMap $containerGroupId")

            // ensure that a single ContainerGroup does not take up all the available resource
            assert(resourceLimitMap.isDefinedAt(containerGroupId), s"$resourceLimitMap $containerGroupId")
            // The group's cap minus what it already has pending, then capped at freeResource.
            // Example: containerResource 4096 MB with a cap of 10 requests gives a limit of 40960
            // MB; 3 pending requests use 12288 MB, leaving 28672 MB for dequeue().
            val resourceLimit = (resourceLimitMap(containerGroupId) -
              getActiveRequestResource(containerGroupId)).minAtMost(freeResource)
            assert(resourceLimit.isNonNegative, s"$resourceLimitMap $activeContainerRequests $containerGroupId $freeResource")

            // The status queue decides how many requests fit within resourceLimit; an empty array
            // means nothing was waiting or nothing fit.
            val initContainerRequests: Array[TaskSchedulerContainerRequest] =
              status.dequeue(resourceLimit)

            if (initContainerRequests.nonEmpty) {
              val finalContainerRequests = adjustPriority(initContainerRequests)

              finalContainerRequests.foreach(sendContainerRequest)
              val numFinalContainerRequests = finalContainerRequests.size
              if (numFinalContainerRequests > 0) {
                // Multiplying the head's resource is exact only because adjustPriority() asserts
                // all requests share one resource.
                freeResource -= finalContainerRequests.head.resource * numFinalContainerRequests   // update freeResource here
                assert(freeResource.isNonNegative, s"$freeResource")
                numSentContainerRequests += numFinalContainerRequests
              }
            }
          }
        }
      }
    }
  }

  // caller holds containerLock
  private def getActiveRequestResource(containerGroupId: ContainerGroup.ID): MR3Resource = {
    // Linear scan of all pending requests; the caller must hold containerLock.
    activeContainerRequests.values
      .filter(_.taskScheduler.containerGroup.id == containerGroupId).map(_.resource)
      .fold(Utils.emptyMr3Resource)(_ + _)
  }

  /**
   * Returns the requests unchanged if their Priority is free or already mapped to the same memory
   * size; otherwise it rebuilds them at the lowered Priority. Example: priority 5 mapped to 4096
   * MB and a batch of 8192 MB requests at 5 moves to 6 if 6 is unused.
   */
  private def adjustPriority(initContainerRequests: Array[TaskSchedulerContainerRequest])
    : Array[TaskSchedulerContainerRequest] = {
    assert(initContainerRequests.nonEmpty)
    // all requests in initContainerRequests share the same Priority and MR3Resource
    assert(initContainerRequests.forall(_.getPriority == initContainerRequests.head.getPriority))
    assert(initContainerRequests.forall(_.resource == initContainerRequests.head.resource))

    val resource = initContainerRequests.head.resource
    val key = initContainerRequests.head.getPriority
    // May add an entry to priorityResourceMap, so it must run under containerLock, as it does from
    // reschedule().
    val newKey = lowerKeyPriorityIfResourceConflicts(resource, key)
    val newKeyHasPriority = key.getPriority == newKey.getPriority

    val requests = if (newKeyHasPriority) {
      initContainerRequests
    } else {
      LOG.info(s"adjustPriority(): using new Priority ${newKey.getPriority}")
      // ask for new Resource, because sendContainerRequest() will remove existing ContainerRequests with the same ContainerTicket
      initContainerRequests.map { cr =>
        // New request objects carry the new Priority and keep their tickets, so
        // sendContainerRequest() replaces any older request under the same ticket.
        new TaskSchedulerContainerRequest(resource, cr.hostsHint, cr.racksHint, newKey, cr.containerTicket, cr.taskScheduler)
      }
    }
    requests
  }

  // lowers the priority until it is free or registered with the same memory size
  @tailrec
  private def lowerKeyPriorityIfResourceConflicts(
      resource: MR3Resource, priority: Priority): Priority = {
    // Recurses through priorities 5, 6, 7, and so on until one matches by memory or is free;
    // vcores are not compared.
    priorityResourceMap.get(priority) match {
      case Some(r) =>
        if (haveEqualMemory(resource, r)) {
          priority
        } else {
          lowerKeyPriorityIfResourceConflicts(resource, lowerPriority(priority))
        }
      case None =>
        // Claims a free Priority for this memory size; removeFromPriorityResourceMap() frees it
        // once no request or container uses it.
        priorityResourceMap.put(priority, resource)
        priority
    }
  }

  private def haveEqualMemory(l: MR3Resource, r: MR3Resource): Boolean = l.memoryMb == r.memoryMb

  // YARN: higher value <=> lower priority
  private def lowerPriority(priority: Priority): Priority = {
    // Adds 1 to the numeric value, because YARN treats a larger number as a lower priority.
    Priority.newInstance(priority.getPriority + 1)
  }

  // caller holds containerLock
  private def sendContainerRequest(containerRequest: TaskSchedulerContainerRequest): Unit = {
    // Lock ownership is checked only when debug logging is on, because Thread.holdsLock has a
    // cost.
    assert(!LOG.isDebugEnabled || Thread.holdsLock(containerLock))

    // We use containerTicket as a key to replace previous requests
    val prevRequest = activeContainerRequests.put(containerRequest.containerTicket, containerRequest)
    // The replaced request is removed from the client before the new one is added, so YARN never
    // holds two requests for one ticket.
    prevRequest.foreach(amRmClient.removeContainerRequest)
    amRmClient.addContainerRequest(containerRequest)

    LOG.info(s"sendContainerRequest(): $containerRequest")
  }

  private def sendTaskSchedulerEventContainerAllocated(
      containerTickets: Seq[(ContainerRequestReply, HadoopContainer)]): Unit = {
    // One TaskSchedulerEventContainerAllocated per TaskScheduler, carrying every ticket it
    // received. YarnContainer is built with the originally requested resource, not with the
    // possibly larger allocated one.
    containerTickets.groupBy(_._1.taskScheduler).foreach { p =>
      p._1.handle(
        TaskSchedulerEventContainerAllocated(
          p._2.map { r =>
            (r._1.containerTicket, new YarnContainer(r._1.requestedResource, r._2)) })
      )
    }
    containerTickets.foreach { case (cr, container) =>
      LOG.info(s"AllocatedCT ${container.getId} ${cr.containerTicket}")
    }
  }

  private def currentAvailableResource: Resource = {
    // The client returns null until a heartbeat response has reported headroom, and then the empty
    // resource is used.
    val resource: Resource = amRmClient.getAvailableResources
    if (resource == null) {
      emptyResource
    } else {
      // vcores are derived from memory, at least 1
      val memory = resource.getMemorySize.toInt
      // Vcores are recomputed from memory rather than taken from YARN. Example: 1000 MB gives 1000
      // / 256 = 3 cores, while 100 MB gives 0, which is raised to 1.
      val cores = (memory / 256).max(1)
      Resource.newInstance(memory, cores)
    }
  }

  /**
   * Headroom, but never less than containerResource, as combined by maxAtLeast.
   */
  def currentAvailableResourceForContainer(containerResource: MR3Resource): MR3Resource =
    HadoopResource(currentAvailableResource).toMr3Resource.maxAtLeast(containerResource)

  override def registerTaskScheduler(taskScheduler: TaskScheduler): Unit = {
    // Limit on a group's pending request resource. Example: 4096 MB times 10 requests per
    // TaskScheduler is 40960 MB.
    val resourceLimit = taskScheduler.containerGroup.containerResource *
      maxNumContainerRequestsPerTaskScheduler

    // The limit is stored before the superclass registers the scheduler, because reschedule()
    // asserts that every group it sees already has a limit.
    containerLock.synchronized {
      resourceLimitMap += taskScheduler.containerGroup.id -> resourceLimit
    }

    super.registerTaskScheduler(taskScheduler)
  }

  protected def cleanupContainerGroup(containerGroup: ContainerGroup): Unit = {
    // take containerLock
    containerLock.synchronized {
      resourceLimitMap -= containerGroup.id
      // Requests are withdrawn from YARN first, and then dropped from the map with retain.
      activeContainerRequests.values
        .filter(_.taskScheduler.containerGroup.id == containerGroup.id)
        .foreach { cr =>
          LOG.warn(s"Cancelling ContainerRequest ${cr.containerTicket}")
          amRmClient.removeContainerRequest(cr)
        }
      activeContainerRequests.retain((k, v) => v.taskScheduler.containerGroup.id != containerGroup.id)

      // Resource of the released containers is summed and subtracted only after activeContainers
      // has been pruned, so the invariant assert holds.
      var resourceReleased: Resource = emptyResource
      activeContainers.filter(_._2._2.containerGroup.id == containerGroup.id).foreach { p =>
        amRmClient.releaseAssignedContainer(p._1)
        resourceReleased = HadoopResource(resourceReleased) + p._2._1.getResource
      }
      activeContainers.retain((k, v) => v._2.containerGroup.id != containerGroup.id)
      subContainerTotalResource(resourceReleased)

      // Frees priorities that only this group was using.
      removeFromPriorityResourceMap()
    }
  }

  private def removeFromPriorityResourceMap(): Unit = {
    // A Priority stays mapped while any pending request or held container still uses it;
    // containers report the priority they were requested at.
    val allPriorities = activeContainerRequests.values.map(_.getPriority).toSeq ++
      activeContainers.values.map(_._1.getPriority).toSeq
    val distinctPriorities = allPriorities.distinct

    def retainer(p: Priority, r: MR3Resource): Boolean = distinctPriorities.contains(p)

    priorityResourceMap.retain(retainer)
    LOG.info(s"Cleaned priorityResourceMap: $priorityResourceMap")
  }

  // take containerLock
  def cancelContainerRequests(containerGroupId: ContainerGroup.ID, containerTickets: Seq[Long]): Unit = {
    // Group-level cancellation happens first, and then any tickets already sent to YARN are
    // withdrawn.
    cancelContainerRequestsForContainerGroup(containerGroupId)
    cancelSentContainerRequests(containerTickets)
  }

  // take containerLock
  private def cancelSentContainerRequests(containerTickets: Seq[Long]): Unit = {
    LOG.info(s"cancelSentContainerRequests(): $containerTickets")

    containerLock.synchronized {
      containerTickets.foreach { containerTicket =>
        // Tickets that are not pending, such as those already matched or cancelled, are skipped.
        activeContainerRequests.remove(containerTicket).foreach(amRmClient.removeContainerRequest)
      }
    }
  }

  // take containerLock
  def releaseUnusedContainer(container: com.pelbevex.mr3.container.Container): Unit = {
    // Bookkeeping is done under the lock, but the release call to YARN is made outside it. The
    // cast throws if the container is not a YarnContainer.
    val removedContainerId: Option[(YarnContainerID, Resource)] = containerLock.synchronized {
      val removed = removeActiveContainer(container.asInstanceOf[YarnContainer].getId.id)
      removed.foreach { p => subContainerTotalResource(p._2) }
      removed
    }
    removedContainerId.foreach { p => amRmClient.releaseAssignedContainer(p._1.id) }
    // Releasing a container this scheduler does not hold is treated as an error, after the release
    // has already been skipped.
    assert(removedContainerId.isDefined, s"${container.getId}")

    LOG.info(s"releaseUnusedContainer(): ${container.getId}, containerTotalResource = $containerTotalResource")
    // Reschedules at once so the freed capacity can turn into new requests without waiting for a
    // heartbeat.
    handle(ResourceSchedulerEvent.Reschedule)
  }

  // caller holds containerLock
  private def assignNewContainers(containers: Seq[HadoopContainer])
    : (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]) = {
    // Each container is tried first on its host, then on its rack, then anywhere. A request
    // matched in one pass is removed, so it cannot be matched again. The folds prepend, so the
    // output order is reversed.
    assert(!LOG.isDebugEnabled || Thread.holdsLock(containerLock))

    // assign Containers locally if possible
    val (localAssigned, localUnassigned) = containers.foldLeft(
      (Seq.empty[(ContainerRequestReply, HadoopContainer)], Seq.empty[HadoopContainer]))(nodeLocalAssign)

    // assign Containers on the same rack if possible
    val (localRackAssigned, localRackUnassigned) = localUnassigned.foldLeft((localAssigned, Seq.empty[HadoopContainer]))(rackLocalAssign)

    // assign remaining Containers
    val (localRackNonAssigned, localRackNonUnassigned) = localRackUnassigned.foldLeft((localRackAssigned, Seq.empty[HadoopContainer]))(nonLocalAssign)

    // Every container ends up either assigned or unassigned, never both and never dropped.
    assert(containers.size == localRackNonAssigned.size + localRackNonUnassigned.size,
      s"$containers $localRackNonAssigned $localRackNonUnassigned")

    (localRackNonAssigned, localRackNonUnassigned)
  }

  private def nodeLocalAssign(
      accum: (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]),
      container: HadoopContainer): (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]) = {
    val location = container.getNodeId.getHost
    findFirstMatchingContainerTicket(container, location) match {
      case Some(containerTicket) =>
        ((containerTicket, container) +: accum._1, accum._2)
      case None =>
        (accum._1, container +: accum._2)
    }
  }

  private def rackLocalAssign(
      accum: (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]),
      container: HadoopContainer): (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]) = {
    // RackResolver maps the host to its network location, such as a rack path, so requests naming
    // that rack can match.
    val location = RackResolver.resolve(container.getNodeId.getHost).getNetworkLocation
    findFirstMatchingContainerTicket(container, location) match {
      case Some(containerTicket) =>
        ((containerTicket, container) +: accum._1, accum._2)
      case None =>
        (accum._1, container +: accum._2)
    }
  }

  private def nonLocalAssign(
      accum: (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]),
      container: HadoopContainer): (Seq[(ContainerRequestReply, HadoopContainer)], Seq[HadoopContainer]) = {
    // ANY matches every request regardless of hosts or racks.
    findFirstMatchingContainerTicket(container, ResourceRequest.ANY) match {
      case Some(containerTicket) =>
        ((containerTicket, container) +: accum._1, accum._2)
      case None =>
        (accum._1, container +: accum._2)
    }
  }

  // caller holds containerLock
  private def findFirstMatchingContainerTicket(container: HadoopContainer, location: String)
    : Option[ContainerRequestReply] = {
    // find the first one in activeContainerRequests
    // if found, remove it from activeContainerRequests and also call amRmClient.removeContainerRequest()
    assert(!LOG.isDebugEnabled || Thread.holdsLock(containerLock))

    val resource = container.getResource
    val priority = container.getPriority
    // The view is lazy, so headOption below stops at the first hit and skips further
    // getMatchingRequests calls. Only requests whose canFit accepts the container's resource and
    // priority are tried.
    val canFitContainerRequests =
      activeContainerRequests.view.filter(_._2.canFit(resource, priority))
    val canFitAndHoldContainerRequests =
      canFitContainerRequests.flatMap {
        case (containerTicket, request) =>
          // The client returns the requests it still holds at this priority, location and
          // capability; the one returned may be a different pending request than the one that was
          // filtered.
          amRmClient.getMatchingRequests(request.getPriority, location, request.getCapability)
            .asScala
            .flatMap(_.asScala)
      }
    val newlyAssigned: Option[TaskSchedulerContainerRequest] = canFitAndHoldContainerRequests.headOption
    newlyAssigned match {
      case Some(request) =>
        // The matched ticket moves from pending to active under the lock, and the request is
        // withdrawn from the client so YARN does not allocate for it again.
        activeContainerRequests.remove(request.containerTicket)
        activeContainers.put(container.getId, (container, request.taskScheduler))
        amRmClient.removeContainerRequest(request)
        Some(ContainerRequestReply(request.resource, request.containerTicket, request.taskScheduler))
      case None =>
        None
    }
  }

  // take containerLock
  private def containersCompleted(statuses: Seq[ContainerStatus]): Unit = {
    // Statuses are partitioned against activeContainers under the same lock that removes them, so
    // the .get below always finds an entry.
    val removedActiveContainers: Seq[(HadoopContainer, TaskScheduler)] = containerLock.synchronized {
      val (activeContainerStatuses, unknownContainerStatuses) =
        // Unknown IDs, for example containers already released through another path, are only
        // logged.
        statuses.partition(status => activeContainers.contains(status.getContainerId))
      if (unknownContainerStatuses.nonEmpty) {
        LOG.warn(s"Unknown completed containers: $unknownContainerStatuses")
      }
      var resourceReleased: Resource = emptyResource
      val removed = activeContainerStatuses.map { status =>
        val activeContainer = activeContainers.remove(status.getContainerId).get
        resourceReleased = HadoopResource(resourceReleased) + activeContainer._1.getResource
        activeContainer
      }
      // Subtracted after the removals so that the assert inside sees the updated map.
      subContainerTotalResource(resourceReleased)
      removed
    }

    // Release and notification happen outside containerLock, so TaskScheduler handlers never run
    // while it is held.
    removedActiveContainers.foreach { c =>
      amRmClient.releaseAssignedContainer(c._1.getId)
    }
    // Each TaskScheduler gets one TaskSchedulerEventContainerCompleted listing its own container
    // IDs.
    removedActiveContainers.groupBy(_._2).foreach { p: (TaskScheduler, Seq[(HadoopContainer, TaskScheduler)]) =>
      val containerIds = p._2.map { c => YarnContainerID(c._1.getId) }
      p._1.handle(TaskSchedulerEventContainerCompleted(containerIds))
    }

    LOG.info(s"containersCompleted(): containerTotalResource = $containerTotalResource")
  }

  // caller holds containerLock
  private def removeActiveContainer(containerId: ContainerId): Option[(YarnContainerID, Resource)] = {
    activeContainers.remove(containerId).map { containerInfo =>
      (YarnContainerID(containerId), containerInfo._1.getResource)
    }
  }

  /**
   * Builds a COMPLETE status with exit status 1 and the given diagnostics, then follows the same
   * path as a YARN-reported completion.
   */
  def containerCompleted(containerId: YarnContainerID, diagnostics: String): Unit = {
    val containerIdYarn = containerId.id
    val containerStatus = ContainerStatus.newInstance(containerIdYarn, ContainerState.COMPLETE, diagnostics, 1)
    containersCompleted(Seq(containerStatus))
  }

  class CallbackHandler extends AMRMClientAsync.AbstractCallbackHandler {

    def onContainersCompleted(statuses: util.List[ContainerStatus]): Unit = {
      LOG.info(s"onContainersCompleted(): $statuses")
      // After stop(), activeContainers is empty, so statuses arriving late are not processed.
      if (stopped) {
        LOG.info("onContainersCompleted() ignored because stop() has been called")
      } else {
        containersCompleted(statuses.asScala)
      }
    }

    def onContainersAllocated(containers: util.List[HadoopContainer]): Unit = {
      // assign newly allocated containers to waiting TaskSchedulers
      if (!stopped) {
        LOG.info(s"onContainersAllocated(): ${containers.size} Containers")
        val (containerTickets, unassignedContainers, newContainerTotalResource) =
          // Matching and the total update happen in one critical section so activeContainers and
          // the running total change together.
          containerLock.synchronized {
            val (tickets, unassigned) = assignNewContainers(containers.asScala)
            val newContainerResource = tickets.foldLeft(emptyResource) { (x, ticket) =>
              HadoopResource(x) + ticket._2.getResource
            }
            // Only assigned containers are added, and assignNewContainers() has already put them
            // into activeContainers.
            val total = addContainerTotalResource(newContainerResource)
            (tickets, unassigned, total)
          }
        // Containers that match no pending request go straight back to YARN.
        unassignedContainers.foreach { container =>
          amRmClient.releaseAssignedContainer(container.getId)
        }

        if (containerTickets.nonEmpty) {
          sendTaskSchedulerEventContainerAllocated(containerTickets)
          LOG.info(s"containerTotalResource = $newContainerTotalResource, unassigned: ${unassignedContainers.map(_.getId)}")
        } else {
          LOG.info(s"All unassigned: ${unassignedContainers.map(_.getId)}")
        }
      } else {
        LOG.info("onContainersAllocated() ignored because stop() has been called")
      }
    }

    def onContainersUpdated(containers: util.List[UpdatedContainer]): Unit = {
      // Container Update (change execution type, increase / decrease resource) is not supported
      LOG.warn(s"MR3 does not support UpdatedContainer: ${containers.asScala.map(_.getContainer.getId)}")
    }

    def onNodesUpdated(updatedNodes: util.List[NodeReport]): Unit = {
      LOG.info(s"onNodesUpdated: $updatedNodes")
      appContext.dispatchToAmNodeTracker(
        AMNodeTrackerEventNodesUpdated(updatedNodes.asScala))
    }

    /**
     * AMRMClientAsync calls this on each heartbeat, which makes it the periodic trigger for
     * reschedule().
     */
    def getProgress(): Float = {
      handle(ResourceSchedulerEvent.Reschedule)
      // getProgress must return a number between 0 and 1
      self.appContext.getProgress
    }

    /**
     * A shutdown request from the ResourceManager is passed on to the DAGAppMaster as an event;
     * nothing is torn down here.
     */
    def onShutdownRequest(): Unit = {
      LOG.info("onShutdownRequest() called, sending DAGAppMasterEventShutdownRequest")
      appContext.dispatchToDagAppMaster(DAGAppMasterEventShutdownRequest)
    }

    /**
     * Errors on the client thread are reported to the DAGAppMaster, which decides what to do.
     */
    def onError(th: Throwable): Unit = {
      LOG.error("onError() called, sending DAGAppMasterEventResourceSchedulerError", th)
      appContext.dispatchToDagAppMaster(DAGAppMasterEventResourceSchedulerError)
    }
  }
}
