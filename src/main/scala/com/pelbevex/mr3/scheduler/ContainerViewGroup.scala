/*
 * Tracks the containers allocated to the scheduler and the task attempts launched in them, and
 * forwards scheduler events to the ContainerView of each container. ContainerViewGroup keeps two
 * maps: one from container id to ContainerView, kept in allocation order, and one from launched
 * task attempt to the view running it. Kill, stop, launch-failure and completion events go to the
 * view first, and any attempts the view reports as killed are then dropped from the attempt map. A
 * launched container's host is recorded in the shared HostContainerViewMap and in
 * containerViewStack, and a view leaves the group only through
 * notifyCompletedFromAllocatedContainerView. When debug logging is on, most mutators assert that
 * both maps agree on the set of attempts.
 */
package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.{TaskAttemptID, DAGID, VertexID, TaskID}
import com.pelbevex.mr3.api.common.Logger
import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.container.YarnContainerID

import scala.collection.mutable
import com.pelbevex.mr3.dag._
import com.pelbevex.mr3.container.{Container, ContainerID}

import org.slf4j.LoggerFactory

/**
 * Holds the logger shared by every ContainerViewGroup instance.
 */
object ContainerViewGroup {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}

/**
 * Callbacks for container and task attempt lifecycle events; in ContainerViewGroup the returned
 * sequences are the attempts the affected ContainerView reports as killed, so the caller can act
 * on them.
 */
private[scheduler] trait ContainerTaskAttemptManager {
  def taskAttemptKillRequest(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Seq[TaskAttempt]
  def taskAttemptFinished(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean): Unit
  def resumeAssignTaskAttempt(containerId: ContainerID): Unit
  def updateSleepTaskMemory(containerId: ContainerID, sleepTaskMemoryMb: Int): Unit
  def containerLaunched(containerId: ContainerID, physicalHost: String): Unit
  def containerLaunchFailed(containerId: ContainerID): Seq[TaskAttempt]
  def containerStopRequested(containerId: ContainerID): Seq[TaskAttempt]
  def containerCompleted(containerId: ContainerID): Seq[TaskAttempt]
  def containerTimeout(containerId: ContainerID): Unit
  def collectDescendentVertexIds(allDescendentVertexIds: Set[VertexID]): Set[VertexID]
  def tryClearFailedTaskIds(existsTaskAttemptWithTaskIdInQueue: TaskID => Boolean): Boolean
  def workerVertexDestComplete(vertexId: VertexID): Unit
}

/** ContainerViewGroup represents a set of allocated ContainerView's.
  *
  * It also keeps a stack of the hosts of running ContainerView's.
  */
private[scheduler] class ContainerViewGroup(
    taskScheduler: TaskScheduler,
    appContext: AppContext,
    hostContainerViewMap: HostContainerViewMap) extends ContainerTaskAttemptManager with ContainerViewParent {
  import ContainerViewGroup.LOG

  // Invariants:
  // launchedTaskAttempts == allocatedContainerViews.values.map(_.getTaskAttempts).toSeq.flatten
  // numAllocatedContainerViews == allocatedContainerViews.size

  /** Contains every launched TaskAttempt. TaskAttempt -> ContainerView */
  private[this] val launchedTaskAttempts = mutable.Map.empty[TaskAttempt, ContainerView]

  /* Contains every allocated ContainerView. ContainerId -> ContainerView */
  private[this] val allocatedContainerViews = mutable.LinkedHashMap.empty[ContainerID, ContainerView]

  /**
   * Must equal allocatedContainerViews.size; it is raised in containerAllocated and lowered only
   * in notifyCompletedFromAllocatedContainerView.
   */
  private[scheduler] var numAllocatedContainerViews = 0

  // Runs once at construction, when the counter is 0 and the map is empty.
  assert(numAllocatedContainerViews == allocatedContainerViews.size)

  /**
   * Holds an entry for each container while its view is Running: pushed in containerLaunched,
   * removed in containerStopRequested or containerCompleted only if the view is still Running.
   */
  private[mr3] val containerViewStack = new ContainerViewStack

  /** For calling assert() in DEBUG mode only */
  private def taskAttemptsContainerViewsAllOkay: Boolean = {
    // The keys of launchedTaskAttempts must be exactly the union of attempts held by all views; on
    // a mismatch both sets are logged and false fails the caller's assert.
    val launched = launchedTaskAttempts.keySet.toSet
    val allocated = allocatedContainerViews.values.flatMap(_.getTaskAttempts).toSet
    if (launched != allocated) {
      LOG.debug(s"ContainerViewGroup.launched/allocated = $launched/$allocated")
      false
    }
    else {
      true
    }
  }

  def hasContainerView: Boolean = {
    allocatedContainerViews.nonEmpty
  }

  /**
   * Broadcasts to every allocated view, in allocation order.
   */
  def dagLeaving(dagId: DAGID): Unit = {
    allocatedContainerViews.foreach(_._2.dagLeaving(dagId))
  }

  def stopCrossDagReuse(): Unit = {
    allocatedContainerViews.foreach(_._2.stopCrossDagReuse())
  }

  def containerGroupFinished(): Unit = {
    allocatedContainerViews.foreach(_._2.containerGroupFinished())
  }

  /**
   * An unknown container id is ignored without a log line.
   */
  def taskAttemptLaunched(taskAttemptId: TaskAttemptID, containerId: ContainerID): Unit = {
    val containerView = allocatedContainerViews.get(containerId)
    containerView.foreach(_.taskAttemptLaunched(taskAttemptId))
  }

  def containerAllocated(containerTicket: Long, allocContainer: Container): Unit = {
    // The view starts its launch before it is registered, so a duplicate id is only caught by the
    // assertion that follows, after tryLaunchContainer has already run.
    val containerView = new ContainerView(containerTicket, allocContainer, taskScheduler, appContext)
    containerView.tryLaunchContainer()
    assert(!allocatedContainerViews.isDefinedAt(allocContainer.getId), s"${allocContainer.getId}")
    allocatedContainerViews += allocContainer.getId -> containerView
    numAllocatedContainerViews += 1
    if (LOG.isDebugEnabled) assert(taskAttemptsContainerViewsAllOkay)
  }

  def getAllocatedContainerView(containerId: ContainerID): Option[ContainerView] = {
    allocatedContainerViews.get(containerId)
  }

  def tryLaunchNewTaskAttempts(): Unit = {
    // Lets every allocated view try to take new attempts, visiting views in allocation order
    // because the map is a LinkedHashMap.
    allocatedContainerViews.foreach(_._2.checkInRunningDirectlyFromTaskScheduler())
  }

  override def taskAttemptKillRequest(
      taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Seq[TaskAttempt] = {
    // Only attempts in launchedTaskAttempts reach a view; the view may return more attempts than
    // the one asked for, and all of them leave the map. An unknown attempt yields an empty result.
    val result = launchedTaskAttempts.get(taskAttempt) match {
      case Some(containerView) =>
        val killedTaskAttempts = containerView.taskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch)
        LOG.info(s"taskAttemptKillRequest() removes $killedTaskAttempts")
        launchedTaskAttempts --= killedTaskAttempts
        killedTaskAttempts

      case None =>
        LOG.warn(s"taskAttemptKillRequest(): $taskAttempt is not a launched TaskAttempt")
        Seq.empty[TaskAttempt]
    }

    if (LOG.isDebugEnabled) assert(taskAttemptsContainerViewsAllOkay)
    result
  }

  override def taskAttemptFinished(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean): Unit = {
    // The entry is removed before the view is notified, so a second call for the same attempt
    // lands in the None branch and is only logged.
    launchedTaskAttempts.remove(taskAttempt) match {
      case Some(containerView) =>
        LOG.info(s"taskAttemptFinished() called on $taskAttempt in launchedTaskAttempts")

        containerView.taskAttemptFinished(taskAttempt, isCompletedWithFailure)

      case None =>
        LOG.warn(s"taskAttemptFinished(): $taskAttempt/$isCompletedWithFailure already killed")
    }

    if (LOG.isDebugEnabled) assert(taskAttemptsContainerViewsAllOkay)
  }

  override def resumeAssignTaskAttempt(containerId: ContainerID): Unit = {
    // A missing id means the view was already removed by
    // notifyCompletedFromAllocatedContainerView, so the call is dropped with a warning.
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.resumeAssignTaskAttempt(containerId)
    } else {
      LOG.warn(s"resumeAssignTaskAttempt(): already deallocated ContainerView for $containerId")
    }
  }

  override def updateSleepTaskMemory(containerId: ContainerID, sleepTaskMemoryMb: Int): Unit = {
    // Same lookup rule as resumeAssignTaskAttempt: a removed view is skipped with a warning.
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.updateSleepTaskMemory(containerId, sleepTaskMemoryMb)
    } else {
      LOG.warn(s"updateSleepTaskMemory(): already deallocated ContainerView for $containerId")
    }
  }

  override def containerLaunched(containerId: ContainerID, physicalHost: String): Unit = {
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      // The host map is updated before the view hears of the launch, and the stack entry uses the
      // view's logicalHost read after containerLaunched has been delivered to it.
      hostContainerViewMap.addHostMap(containerView, physicalHost)

      containerView.containerLaunched(containerId, physicalHost)

      assert(hostContainerViewMap.hostMapOkay)

      containerViewStack.addContainerHost(containerId, containerView.logicalHost)

    } else {
      LOG.info(s"containerLaunched(): already deallocated ContainerView for $containerId")
    }

    if (LOG.isDebugEnabled) assert(taskAttemptsContainerViewsAllOkay)
  }

  override def containerLaunchFailed(containerId: ContainerID): Seq[TaskAttempt] = {
    // Unlike most handlers here, this one has no fallback: the container must still be allocated,
    // or the lookup below throws.
    assert(allocatedContainerViews.isDefinedAt(containerId), s"$containerId")

    LOG.info(s"containerLaunchFailed(): $containerId")

    val containerView = allocatedContainerViews(containerId)
    val killedTaskAttempts = containerView.containerLaunchFailed(containerId)
    launchedTaskAttempts --= killedTaskAttempts

    if (LOG.isDebugEnabled) assert(taskAttemptsContainerViewsAllOkay)
    killedTaskAttempts
  }

  override def containerStopRequested(containerId: ContainerID): Seq[TaskAttempt] = {
    val result = if (allocatedContainerViews.isDefinedAt(containerId)) {
      LOG.info(s"containerStopRequested(): $containerId")

      val containerView = allocatedContainerViews(containerId)
      // Only Running views have a stack entry, so the entry is removed here, before
      // containerStopRequested can change the view's state.
      containerView.getState match {
        case ContainerViewState.Running =>
          containerViewStack.removeContainer(containerId)
        case _ =>
      }

      val killedTaskAttempts = containerView.containerStopRequested(containerId)
      launchedTaskAttempts --= killedTaskAttempts
      killedTaskAttempts
    } else {
      LOG.warn(s"containerStopRequested(): already deallocated ContainerView for $containerId")
      Seq.empty[TaskAttempt]
    }

    if (LOG.isDebugEnabled) assert(taskAttemptsContainerViewsAllOkay)
    result
  }

  override def containerCompleted(containerId: ContainerID): Seq[TaskAttempt] = {
    // Completion for an id that is no longer allocated is tolerated only for a YarnContainerID;
    // with assertions on, any other unknown id fails here.
    assert(allocatedContainerViews.isDefinedAt(containerId) || containerId.isInstanceOf[YarnContainerID])

    if (allocatedContainerViews.isDefinedAt(containerId)) {
      LOG.info(s"containerCompleted(): $containerId")

      val containerView = allocatedContainerViews(containerId)

      // Same rule as in containerStopRequested: the stack entry is removed only while the view is
      // still Running.
      containerView.getState match {
        case ContainerViewState.Running =>
          containerViewStack.removeContainer(containerId)
        case _ =>
      }

      val killedTaskAttempts = containerView.containerCompleted(containerId)
      launchedTaskAttempts --= killedTaskAttempts

      if (LOG.isDebugEnabled) assert(taskAttemptsContainerViewsAllOkay)
      killedTaskAttempts
    } else {
      LOG.warn(s"containerCompleted() called on an unknown ContainerID: $containerId")
      Seq.empty[TaskAttempt]
    }
  }

  override def containerTimeout(containerId: ContainerID): Unit = {
    // Unknown ids are ignored without logging, as in stopNewTask and retireContainer.
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.containerTimeout(containerId)
    }
  }

  def stopNewTask(containerId: ContainerID): Unit = {
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.stopNewTask(containerId)
    }
  }

  def retireContainer(containerId: ContainerID): Unit = {
    if (allocatedContainerViews.isDefinedAt(containerId)) {
      val containerView = allocatedContainerViews(containerId)
      containerView.retireContainer()
    }
  }

  /**
   * Unions each view's result, e.g. views returning {v1} and {v1, v2} give {v1, v2}; an empty
   * group returns the empty set.
   */
  def collectDescendentVertexIds(allDescendentVertexIds: Set[VertexID]): Set[VertexID] = {
    allocatedContainerViews.values.map(
      _.collectDescendentVertexIds(allDescendentVertexIds)).fold(Set.empty[VertexID])(_ union _)
  }

  def preemptThenRegisterRerunRequest(descendentVertexId: VertexID,
      rerunRequest: TaskAttemptRerunRequest[_]): Seq[WorkerTaskAttempt] = {

    // The preempted attempts must free at least this much resource in a single container.
    val resourceNeeded = rerunRequest.taskAttempt.taskResource

    var taskAttemptsToPreempt = Seq.empty[WorkerTaskAttempt]

    // stops at the first ContainerView with TaskAttempts to preempt
    allocatedContainerViews.values.find { containerView =>
      // Reassigned on every step of find, so after the search it holds the matching view's
      // attempts, or the last view's empty result if none matched.
      taskAttemptsToPreempt =
        containerView.findRunningTaskAttemptsWithVertexIdWithResourceNeeded(
          descendentVertexId, resourceNeeded)

      if (taskAttemptsToPreempt.nonEmpty) {
        val state = containerView.getState
        val total = taskAttemptsToPreempt.map(_.taskResource).fold(Utils.emptyMr3Resource)(_ + _)

        // The view chosen must be Running and still accepting attempts, and what it frees plus
        // what it already has left must cover the rerun's needs.
        assert(state == ContainerViewState.Running
            && containerView.getNoMoreTaskAttempts == false
            && (total + containerView.getRemainingResource) >= resourceNeeded)
      }

      // Each kill goes through taskAttemptKillRequest, so launchedTaskAttempts loses the attempt
      // before the rerun attempt checks in on the same view.
      taskAttemptsToPreempt.foreach(taskAttemptKillRequest(_, false))
      if (taskAttemptsToPreempt.nonEmpty) {
        containerView.checkInRunningForPreempting(rerunRequest.taskAttempt)
      }

      taskAttemptsToPreempt.nonEmpty
    }

    // Empty when no allocated view had running attempts of that vertex that fit the resource.
    taskAttemptsToPreempt
  }

  def finishNowThenRegisterRerunRequest(
      taskAttemptToBeFinishedLater: (WorkerTaskAttempt, Boolean),
      rerunRequest: TaskAttemptRerunRequest[_]): Option[ContainerView] = {
    val (taskAttempt, isCompletedWithFailure) = taskAttemptToBeFinishedLater
    // The rerun attempt checks in only when the attempt was actually finished, so None means
    // nothing was registered.
    val containerView = taskAttemptFinishedForPreempting(taskAttempt, isCompletedWithFailure)
    containerView.foreach(_.checkInRunningForPreempting(rerunRequest.taskAttempt))
    containerView
  }

  private def taskAttemptFinishedForPreempting(
      taskAttempt: WorkerTaskAttempt,
      isCompletedWithFailure: Boolean): Option[ContainerView] = {
    launchedTaskAttempts.get(taskAttempt) match {
      case Some(containerView) =>
        // The map entry is dropped only if the view confirms the attempt finished; otherwise it
        // stays launched.
        val hasFinished = containerView.taskAttemptFinishedForPreempting(taskAttempt, isCompletedWithFailure)
        if (hasFinished) {
          LOG.info(s"taskAttemptFinishedForPreempting() prematurely finished: $taskAttempt")
          launchedTaskAttempts -= taskAttempt
          Some(containerView)
        } else {
          LOG.warn(s"taskAttemptFinishedForPreempting() did not finish: $taskAttempt")
          None
        }

      case None =>
        LOG.warn(s"taskAttemptFinishedForPreempting(): $taskAttempt/$isCompletedWithFailure already killed")
        None
    }
  }

  def killTaskAttemptsWithVertexIds(descendentVertexIds: Seq[VertexID]): Unit = {
    // Keys are copied to a list first because taskAttemptKillRequest removes entries from
    // launchedTaskAttempts during the loop.
    val iter = launchedTaskAttempts.keys.toList.iterator
    while (iter.hasNext) {
      val taskAttempt = iter.next
      if (descendentVertexIds.contains(taskAttempt.taskAttemptId.vertexId)) {
        taskAttemptKillRequest(taskAttempt, false)
      }
    }
  }

  def tryClearFailedTaskIds(existsTaskAttemptWithTaskIdInQueue: TaskID => Boolean): Boolean = {
    // The view's call is made before the || is evaluated, so every view is tried even after one
    // has already returned true.
    allocatedContainerViews.values.foldLeft(false) { (accum, containerView) =>
      val failedTaskIdsCleared = containerView.tryClearFailedTaskIds(existsTaskAttemptWithTaskIdInQueue)
      accum || failedTaskIdsCleared
    }
  }

  def workerVertexDestComplete(vertexId: VertexID): Unit = {
    allocatedContainerViews.foreach(_._2.workerVertexDestComplete(vertexId))
  }

  def addNewLaunchedTaskAttempt(taskAttempt: TaskAttempt, containerView: ContainerView): Unit = {
    // Each attempt may be registered once; a second registration fails the assertion.
    assert(!launchedTaskAttempts.keySet.contains(taskAttempt), s"$taskAttempt")
    launchedTaskAttempts += taskAttempt -> containerView
    if (LOG.isDebugEnabled) assert(!taskAttemptsContainerViewsAllOkay)
  }

  def notifyCompletedFromAllocatedContainerView(container: Container): Unit = {
    LOG.info(s"Removing from ContainerViewGroup: ${container.getId}")
    // The container must still be allocated; on a missing id .get throws NoSuchElementException
    // before the counter changes.
    val containerView = allocatedContainerViews.remove(container.getId).get
    numAllocatedContainerViews -= 1
    assert(numAllocatedContainerViews == allocatedContainerViews.size)
    // Releases the view's host entry after it leaves the group, keeping the host map in step with
    // allocatedContainerViews.
    hostContainerViewMap.tryRemoveHostMap(containerView)
  }

  def calculateMemoryUsage: (Long, Long) = {
    // Only Running views contribute; each pair is added element-wise, e.g. (100, 200) and (50,
    // 300) give (150, 500), and an empty group gives (0, 0).
    val memoryUsages = allocatedContainerViews.values
      .filter(_.getState == ContainerViewState.Running).map(_.calculateMemoryUsage)
    val aggregateMemoryUsage = memoryUsages.foldLeft((0L, 0L))((x, y) => (x._1 + y._1, x._2 + y._2))
    assert(aggregateMemoryUsage._1 <= aggregateMemoryUsage._2)
    aggregateMemoryUsage
  }

  def numRunningContainerViews: Int = {
    // Counts views in the Running state, which should match the number of entries in
    // containerViewStack.
    allocatedContainerViews.values.count(_.getState == ContainerViewState.Running)
  }
}
