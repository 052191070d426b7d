/*
 * Tracks one allocated Container through the states Allocating, Launching, Running, Stopping and
 * Completed, owns its AMContainer, and accounts for the TaskAttempts placed on it.
 * tryLaunchContainer creates the DaemonTaskAttempts and the AMContainer. containerLaunched
 * registers the daemons and enters Running. While Running, finish, kill, launch, resume and
 * sleep-memory events re-run checkInRunning, which dequeues at most one fitting WorkerTaskAttempt
 * from the shared TaskAttemptQueue. Stop, completion and launch-failure events move the view to
 * Stopping, and it becomes Completed once completion or launch failure has been reported and no
 * attempt remains registered. noMoreTaskAttempts closes the view to new work, and free reports
 * each change in idleness to TaskScheduler.
 */
package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.common.Logger
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api._
import com.pelbevex.mr3.api.dag.TaskLocationHintHostRack
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.communicator.TaskCommunicatorForAMContainer
import com.pelbevex.mr3.container._
import com.pelbevex.mr3.dag._
import org.apache.tez.common.counters.DAGCounter

import scala.collection.mutable

/**
 * intraDagReuseConfig is the configuration a view switches to in stopCrossDagReuse, with
 * mixTaskAttempts off.
 */
private[scheduler] object ContainerView {
  val LOG = Logger(LoggerFactory.getLogger(classOf[ContainerView].getSimpleName))

  val intraDagReuseConfig = ContainerReuseConfig(IntraDAGContainerReuse, mixTaskAttempts = false)
}

/**
 * States only move forward; Launching may skip Running and go straight to Stopping on launch
 * failure, stop request or completion.
 */
private[scheduler] object ContainerViewState extends Enumeration {
  type ContainerViewState = Value
  val Allocating, Launching, Running, Stopping, Completed = Value
}

/**
 * Declares the two callbacks this class makes on containerViewGroup: one per TaskAttempt handed to
 * the view, and one when the view reaches Completed.
 */
private[scheduler] trait ContainerViewParent {
  def addNewLaunchedTaskAttempt(taskAttempt: TaskAttempt, containerView: ContainerView): Unit

  def notifyCompletedFromAllocatedContainerView(container: Container): Unit
}

/**
 * Maintain a one-to-one relationship with AMContainer and Container.
 */
private[scheduler] class ContainerView(containerTicket: Long, container: Container, taskScheduler: TaskScheduler,
                                       appContext: AppContext)
  extends ContainerTaskAttemptManager {
  import ContainerView.LOG

  /**
   * Defined as methods, so each use reads the value from taskScheduler afresh.
   */
  private def containerGroup = taskScheduler.containerGroup
  private def taskAttemptQueue = taskScheduler.taskAttemptQueue
  private def containerViewGroup = taskScheduler.containerViewGroup
  private def taskCommunicator: TaskCommunicatorForAMContainer = taskScheduler.taskCommunicator

  val containerId = container.getId
  val logicalHost: String = container.getLogicalHost
  /**
   * Null until containerLaunched; dequeue requests that carry it are only built while Running,
   * which starts after it is set.
   */
  var physicalHost: String = null

  private def allocatedResource: MR3Resource = container.getResource
  /**
   * Fixed at construction as the Container's resource less MR3Resource(containerNativeMemoryMb,
   * 0L, 1); for example a 4096 MB Container with 1024 MB native memory leaves 3072 MB for
   * TaskAttempts.
   */
  private[this] val allocatedNonNativeResource = container.getResource - MR3Resource(containerGroup.containerNativeMemoryMb, 0L, 1)

  private[this] var state: ContainerViewState.ContainerViewState = ContainerViewState.Allocating
  /**
   * Null until tryLaunchContainer creates it; every call on it happens in a later state.
   */
  private[this] var amContainer: AMContainer = null

  /**
   * Never cleared once set; setNoMoreTaskAttempts asserts it was false, so each caller tests it
   * first.
   */
  private[this] var noMoreTaskAttempts = false

  /**
   * Leave through unregisterRunningTaskAttempt one by one, or all together in
   * sendKillDaemonTaskAttemptsInLaunching.
   */
  private[this] var daemonTaskAttempts: Seq[DaemonTaskAttempt] = Seq.empty[DaemonTaskAttempt]
  /**
   * Newest first, since registerWorkerTaskAttempt prepends.
   */
  private[this] var runningWorkerTaskAttempts: List[WorkerTaskAttempt] = List.empty[WorkerTaskAttempt]
  /**
   * Equals the sum of taskResource over daemons and running workers and stays within
   * allocatedNonNativeResource, as checkRunningTaskAttemptsResource asserts after each register
   * and unregister.
   */
  private[this] var runningTaskAttemptsResource = Utils.emptyMr3Resource
  /**
   * Set by a kill request while Running and cleared only by resumeAssignTaskAttempt; while set,
   * isReadyToTakeNewTaskAttempt refuses new work.
   */
  private[this] var shouldNotAddTaskAttemptBecausePreviousKillRequest = false

  /**
   * Memory held back by updateSleepTaskMemory and subtracted in getRemainingResource.
   */
  private[this] var sleepTaskResource: MR3Resource = Utils.emptyMr3Resource

  /**
   * Each guards one dispatch so that containerTimeout and checkNoMoreTaskAttempts together send
   * the notify event and the daemon stop requests at most once.
   */
  private[this] var sentAmContainerEventNotifyNoMoreTaskAttempts = false
  private[this] var sentStopRequestDaemonTaskAttempts = false
  /**
   * At most one of these is set, as canTryTransitionToCompleted asserts; either one lets Stopping
   * become Completed.
   */
  private[this] var containerLaunchFailedCalled = false
  private[this] var containerCompletedCalled = false

  /**
   * Counters reported by printStatus().
   */
  private[this] var numTaskAttemptsRequested = 0
  /**
   * Every unregister counts as finished, killed attempts included, so killed attempts appear in
   * both counters.
   */
  private[this] var numTaskAttemptsKilled = 0
  private[this] var numTaskAttemptsFinished = 0

  /**
    * Whether TaskScheduler has been notified that this ContainerView is free.
    * Updated by tryUpdateFree().
    */
  private[this] var free = false

  /**
   * Number of WorkerTaskAttempts of each DAG scheduled on the host of this Container,
   * reported to the DAG as DATA_LOCAL_TASKS.
   */
  private[this] val numScheduledOnHostsMap = mutable.Map.empty[DAGID, Long]

  /**
   * TaskIDs of WorkerTaskAttempts that have failed in this Container (not for a local Container).
   * Passed to TaskAttemptQueue in DequeueRequest.
   */
  private[this] var failedTaskIds = List.empty[TaskID]
  assert(!container.isLocalContainer || failedTaskIds.isEmpty)

  /**
   * Starts as the scheduler's setting but becomes intraDagReuseConfig after stopCrossDagReuse, so
   * the reuse mode can change during the view's life.
   */
  private[this] var reuseConfig: ContainerReuseConfig = taskScheduler.reuseConfig

  /** Set only for IntraDAGContainerReuse, null otherwise.
   */
  private[this] var dagsInScheduling: Seq[DAGID] =
    // A snapshot: DAGs entering scheduling later are never added and dagLeaving removes them, so
    // the list only shrinks and its emptiness ends intra-DAG reuse.
    if (reuseConfig.reuseType == IntraDAGContainerReuse) taskScheduler.dagsInScheduling.toSeq else null

  LOG.info(s"ContainerView[$containerTicket] created with $allocatedResource $allocatedNonNativeResource " +
    s"$containerId $logicalHost")

  def getState = state

  /**
   * Can be true if still Running or Stopping.
   */
  def getNoMoreTaskAttempts = noMoreTaskAttempts

  /** Includes both DaemonTaskAttempts and running WorkerTaskAttempts.
   * @note computed on-the-fly
   */
  def getTaskAttempts: Set[TaskAttempt] = {
    // Built fresh each call as a Set, so order is not kept.
    daemonTaskAttempts.toSet ++ runningWorkerTaskAttempts
  }

  /**
   * Logs the status of this ContainerView. Returns true so that it can be used inside assert().
   */
  private def printStatus(f: => String): Boolean = {
    // Prints the requested/killed/finished counters, then the no-more flag, state, reuse config
    // and whether the ContainerGroup is open for cross-DAG reuse.
    LOG.info(s"${this}.${f}[$numTaskAttemptsRequested/$numTaskAttemptsKilled/$numTaskAttemptsFinished]" +
      s"$noMoreTaskAttempts/$state/$reuseConfig/${containerGroup.isOpenForCrossDagReuse}")
    true
  }

  /**
   * Kills and unregisters one attempt and returns it alone. While Running it blocks further
   * assignment until resumeAssignTaskAttempt and re-runs checkInRunning to refresh
   * noMoreTaskAttempts and free; while Stopping the removal may be the last one needed to reach
   * Completed.
   */
  def taskAttemptKillRequest(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Seq[TaskAttempt] = {
    LOG.info(s"ContainerView[$containerTicket].taskAttemptKillRequest(): ${taskAttempt}")
    assert(Seq(ContainerViewState.Running, ContainerViewState.Stopping).contains(state), s"$containerTicket $state")

    if (state == ContainerViewState.Running) {
      killUnregisterRunningTaskAttempt(taskAttempt, timeoutWithoutLaunch)

      // We do not add the new TaskAttempt to RUNNING AMContainer.
      shouldNotAddTaskAttemptBecausePreviousKillRequest = true
      LOG.warn(s"ContainerView[$containerTicket] sets shouldNotAddTaskAttemptBecausePreviousKillRequest " +
        s"$shouldNotAddTaskAttemptBecausePreviousKillRequest")

      checkInRunning()
    } else {  // case ContainerViewState.Stopping
      killUnregisterRunningTaskAttempt(taskAttempt, timeoutWithoutLaunch)

      tryTransitionToCompletedFromStopping()
    }
    numTaskAttemptsKilled += 1
    Seq(taskAttempt)
  }

  /**
   * After unregistering, a Running view tries to fetch new work and a Stopping view tries to
   * complete; a failure adds the worker's TaskID to failedTaskIds or, for a daemon, requests a
   * stop of the Container.
   */
  def taskAttemptFinished(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean): Unit = {
    assert(Seq(ContainerViewState.Running, ContainerViewState.Stopping).contains(state), s"$containerTicket $state")
    // A WorkerTaskAttempt being finished here is itself in runningWorkerTaskAttempts.
    assert(runningWorkerTaskAttempts.nonEmpty || taskAttempt.isDaemon, s"$containerTicket ${taskAttempt}")

    unregisterRunningTaskAttempt(taskAttempt, isCompletedWithFailure)

    if (state == ContainerViewState.Running)
      checkInRunning()
    else
      tryTransitionToCompletedFromStopping()
  }

  /**
    * @return true if taskAttempt has been unregistered
    */
  def taskAttemptFinishedForPreempting(taskAttempt: WorkerTaskAttempt, isCompletedWithFailure: Boolean): Boolean = {
    // Unlike taskAttemptFinished, this neither fetches new work nor recomputes free; false means
    // nothing was changed.
    if (state == ContainerViewState.Running && !noMoreTaskAttempts) {
      unregisterRunningTaskAttempt(taskAttempt, isCompletedWithFailure)
      true
    } else
      false
  }

  def resumeAssignTaskAttempt(containerId: ContainerID): Unit = {
    LOG.info(s"ContainerView.resumeAssignTaskAttempt(): ${containerId} ${shouldNotAddTaskAttemptBecausePreviousKillRequest}")
    assert(Seq(ContainerViewState.Running, ContainerViewState.Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)

    // Cleared before checkInRunning so that the same call can dequeue again.
    shouldNotAddTaskAttemptBecausePreviousKillRequest = false

    if (state == ContainerViewState.Running) {
      checkInRunning()
    }
  }

  def updateSleepTaskMemory(containerId: ContainerID, sleepTaskMemoryMb: Int): Unit = {
    LOG.info(s"ContainerView.updateSleepTaskMemory(): $containerId $sleepTaskMemoryMb")
    // The asserts make calls alternate: a positive size only while none is held, zero only while
    // some is held. For example 512 then 0 passes, but 512 then 256 fails the second assert.
    assert(sleepTaskResource.memoryMb != 0L || sleepTaskMemoryMb > 0)
    assert(sleepTaskResource.memoryMb <= 0L || sleepTaskMemoryMb == 0)
    sleepTaskResource = MR3Resource(sleepTaskMemoryMb, 0L, 1)

    // Releasing the memory enlarges the remaining resource, so a Running view tries to fill it at
    // once.
    if (sleepTaskMemoryMb == 0) {
      if (state == ContainerViewState.Running)
        checkInRunning()
    }
  }

  def containerLaunched(containerId: ContainerID, physicalHost: String): Unit = {
    LOG.info(s"RegisteringCT ${containerId} ${containerGroup.id} ${physicalHost}")
    assert(Seq(ContainerViewState.Launching, ContainerViewState.Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)

    this.physicalHost = physicalHost

    // A report that arrives after a stop only records the host. Otherwise the daemons are
    // registered and charged before Running, so the first dequeue sees the resource they leave.
    if (state == ContainerViewState.Launching) {
      daemonTaskAttempts.foreach(registerDaemonTaskAttempt)
      assert(checkRunningTaskAttemptsResource, s"$containerTicket $runningTaskAttemptsResource")

      taskScheduler.notifyNoLongerInitialContainerView()
      state = ContainerViewState.Running
      checkInRunningFirst()
    }
  }

  /**
   * From Launching no WorkerTaskAttempt can exist yet, so killing the daemons reaches Completed at
   * once and they are returned; from Stopping the assert requires nothing to remain registered.
   */
  def containerLaunchFailed(containerId: ContainerID): Seq[TaskAttempt] = {
    assert(Seq(ContainerViewState.Launching, ContainerViewState.Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)
    LOG.info(s"ContainerView.containerLaunchFailed(): $containerId")

    containerLaunchFailedCalled = true

    if (state == ContainerViewState.Launching) {
      val killedTaskAttempts = transitionFromLaunchingToStopping()
      tryTransitionToCompletedFromStopping()
      assert(state == ContainerViewState.Completed)
      killedTaskAttempts
    } else {
      tryTransitionToCompletedFromStopping()
      assert(state == ContainerViewState.Completed)
      Seq.empty
    }
  }

  def containerStopRequested(containerId: ContainerID): Seq[TaskAttempt] = {
    assert(Seq(ContainerViewState.Launching, ContainerViewState.Running, ContainerViewState.Stopping).contains(state),
      s"$containerTicket $state")
    assert(containerId == this.containerId)
    LOG.info(s"ContainerView.stopRequested(): $containerId")

    // Launching returns the daemons killed before launch; Running only moves to Stopping and waits
    // for attempts to end; a repeat request while Stopping is ignored.
    if (state == ContainerViewState.Launching) {
      transitionFromLaunchingToStopping()
    } else if (state == ContainerViewState.Running) {
      transitionToStopping()
      Seq.empty
    } else {  // case ContainerViewState.Stopping
      // Do nothing
      Seq.empty
    }
  }

  def containerCompleted(containerId: ContainerID): Seq[TaskAttempt] = {
    assert(Seq(ContainerViewState.Launching, ContainerViewState.Running, ContainerViewState.Stopping).contains(state),
      s"$containerTicket $state")
    assert(containerId == this.containerId)

    containerCompletedCalled = true
    // AMContainer is told first; Completed then follows only when nothing remains registered.
    appContext.dispatchToAmContainer(new AMContainerEventContainerCompleted(containerId))

    if (state == ContainerViewState.Launching) {
      val killedTaskAttempts = transitionFromLaunchingToStopping()
      tryTransitionToCompletedFromStopping()
      killedTaskAttempts
    } else if (state == ContainerViewState.Running) {
      transitionToStopping()
      tryTransitionToCompletedFromStopping()
      Seq.empty
    } else { // case ContainerViewState.Stopping
      tryTransitionToCompletedFromStopping()
      Seq.empty
    }
  }

  /**
   * The daemon kills go out while state is still Launching, as
   * sendKillDaemonTaskAttemptsInLaunching asserts, and the initial mark from tryLaunchContainer is
   * cleared.
   */
  private def transitionFromLaunchingToStopping(): Seq[TaskAttempt] = {
    val killedTaskAttempts = sendKillDaemonTaskAttemptsInLaunching()
    taskScheduler.notifyNoLongerInitialContainerView()
    transitionToStopping()
    killedTaskAttempts
  }

  /**
   * If this ContainerView is Running with no running WorkerTaskAttempt, it stops accepting new
   * TaskAttempts and sends stop requests to its DaemonTaskAttempts.
   */
  def containerTimeout(containerId: ContainerID): Unit = {
    assert(Seq(ContainerViewState.Running, ContainerViewState.Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)

    // Acts only on an open view with no running WorkerTaskAttempt; setting the guard flags keeps
    // checkNoMoreTaskAttempts from sending the event or daemon stops again.
    if (state == ContainerViewState.Running && !noMoreTaskAttempts) {
      if (runningWorkerTaskAttempts.isEmpty) {
        LOG.warn(s"ContainerView[$containerTicket] timeout while running")
        setNoMoreTaskAttempts()
        appContext.dispatchToAmContainer(new AMContainerEventNotifyNoMoreTaskAttempts(this.containerId))
        sentAmContainerEventNotifyNoMoreTaskAttempts = true

        if (!sentStopRequestDaemonTaskAttempts && daemonTaskAttempts.nonEmpty) {
          stopRequestDaemonTaskAttempts()
          sentStopRequestDaemonTaskAttempts = true
        }
      }
    }
  }

  /**
   * Stops accepting new TaskAttempts upon request from TaskCommunicator.
   */
  def stopNewTask(containerId: ContainerID): Unit = {
    assert(Seq(ContainerViewState.Running, ContainerViewState.Stopping).contains(state), s"$containerTicket $state")
    assert(containerId == this.containerId)

    LOG.warn(s"ContainerView[$containerTicket]: Request from TaskCommunicator to stop accepting new Tasks")
    // Only closes the view; the notification and daemon stops are left to the next
    // checkNoMoreTaskAttempts.
    if (!noMoreTaskAttempts) {
      setNoMoreTaskAttempts()
    }
  }

  /**
   * Retire the container, either by stopping cross-DAG reuse or as if its ContainerGroup has finished.
   */
  def retireContainer(): Unit = {
    assert(Seq(ContainerViewState.Launching, ContainerViewState.Running, ContainerViewState.Stopping).contains(state),
      s"$containerTicket $state")

    LOG.warn(s"ContainerView[$containerTicket]: Request from TaskScheduler to retire Container")

    // With autoScaleInWaitDagFinished the view keeps serving DAGs already in scheduling and closes
    // when they leave; otherwise it closes now. stopCrossDagReuse does nothing unless reuse is
    // cross-DAG.
    if (taskScheduler.autoScaleInWaitDagFinished) {
      stopCrossDagReuse()
    } else {
      containerGroupFinished()
    }
  }

  /**
   * Collect the vertex ids that have a running WorkerTaskAttempt in this ContainerView.
   *
   * @return distinctDescendentVertexIds which is a subset of allDescendentVertexIds
   */
  def collectDescendentVertexIds(allDescendentVertexIds: Set[VertexID]): Set[VertexID] = {
    // Only WorkerTaskAttempts are matched; daemons never contribute a vertex id.
    val distinctDescendentVertexIds = allDescendentVertexIds.filter(vid =>
      runningWorkerTaskAttempts.exists(_.taskAttemptId.vertexId == vid))
    distinctDescendentVertexIds
  }

  /**
   * Remove from failedTaskIds every taskId for which existsTaskAttemptWithTaskIdInQueue holds.
   *
   * @return true if any taskId has been removed
   */
  def tryClearFailedTaskIds(existsTaskAttemptWithTaskIdInQueue: TaskID => Boolean): Boolean = {
    // One flatMap pass drops entries (None) and keeps others (Some) while noting any drop; with t1
    // and t2 recorded and only t2 queued, t1 remains and true is returned.
    var failedTaskIdsCleared = false
    failedTaskIds = failedTaskIds.flatMap { failedTaskId =>
      if (existsTaskAttemptWithTaskIdInQueue(failedTaskId)) {
        LOG.warn(s"ContainerView[$containerTicket] removing from failedTaskIds[]: $failedTaskId")
        failedTaskIdsCleared = true
        None
      } else {
        Some(failedTaskId)
      }
    }
    failedTaskIdsCleared
  }

  def tryLaunchContainer(): Unit = {
    // Daemons go to containerViewGroup before the AMContainer exists; the AMContainer gets
    // allocatedNonNativeResource; TaskScheduler counts the view as initial until launch or
    // failure.
    assert(Seq(ContainerViewState.Allocating).contains(state), s"$containerTicket $state")
    daemonTaskAttempts = fetchDaemonTaskAttempts()

    amContainer = appContext.createAddToAmContainerMap(container,
      taskScheduler.containerGroup.localResources, taskScheduler.containerGroup.defaultContainerContext,
      taskScheduler.taskCommunicator, taskScheduler, allocatedNonNativeResource)
    taskScheduler.notifyInitialContainerView()

    LOG.info(s"ContainerView[$containerTicket] created AMContainer: $containerId $reuseConfig")

    state = ContainerViewState.Launching
    assert(free == false, s"$containerTicket")
  }

  def taskAttemptLaunched(taskAttemptId: TaskAttemptID): Unit = {
    assert(Seq(ContainerViewState.Running, ContainerViewState.Stopping).contains(state), s"$containerTicket $state")

    // Only a Running view has anything to assign.
    if (state == ContainerViewState.Running) {
      checkInRunning()
    } else {
      // do nothing
    }
  }

  def dagLeaving(dagId: DAGID): Unit = {
    // Failed TaskIDs of the leaving DAG stop steering dequeues; under intra-DAG reuse, the DAG's
    // departure may empty dagsInScheduling and close the view.
    failedTaskIds = failedTaskIds.filter { failedTaskId =>
      failedTaskId.vertexId.dagId != dagId
    }
    LOG.debug(s"ContainerView[$containerTicket]: failedTaskIds = ${failedTaskIds}")

    if (reuseConfig.reuseType == IntraDAGContainerReuse) {
      // diff returns a new Seq without one matching element.
      dagsInScheduling = dagsInScheduling.diff(Seq(dagId)) // Cannot use -=
      checkDagsForIntraDagContainerReuse()
    }
  }

  def checkInRunningDirectlyFromTaskScheduler(): Unit = {
    if (state == ContainerViewState.Running) {
      // NoContainerReuse views are closed in checkInRunningFirst, so there is nothing to re-check.
      reuseConfig.reuseType match {
        case CrossDAGContainerReuse =>
          checkInRunning()

        case IntraDAGContainerReuse =>
          checkInRunning()

        case NoContainerReuse =>
          // do nothing
      }
    }
  }

  def containerGroupFinished(): Unit = {
    // Closes and sends the close-out events right away; a no-op if already closed.
    if (!noMoreTaskAttempts) {
      setNoMoreTaskAttempts()
      checkNoMoreTaskAttempts()
    }
  }

  def stopCrossDagReuse(): Unit = {
    // Only a cross-DAG view switches; its null dagsInScheduling is filled with the scheduler's
    // current DAGs, and an empty snapshot closes the view at once.
    if (reuseConfig.reuseType == CrossDAGContainerReuse) {
      assert(dagsInScheduling == null, s"$containerTicket")
      reuseConfig = ContainerView.intraDagReuseConfig
      dagsInScheduling = taskScheduler.dagsInScheduling.toSeq
      LOG.info(s"ContainerView[$containerTicket].stopCrossDagReuse() dagsInScheduling = ${dagsInScheduling}")
      checkDagsForIntraDagContainerReuse()
    }
  }

  private def checkDagsForIntraDagContainerReuse(): Unit = {
    if (!noMoreTaskAttempts && dagsInSchedulingIsEmpty) {
      setNoMoreTaskAttempts()
      checkNoMoreTaskAttempts()
    }
  }

  /**
   * Forwarded to AMContainer only while Running.
   */
  def workerVertexDestComplete(vertexId: VertexID): Unit = {
    if (state == ContainerViewState.Running) {
      amContainer.workerVertexDestComplete(vertexId)
    }
  }

  /** Find running WorkerTaskAttempts of descendentVertexId whose resources cover resourceNeeded beyond
   * the remaining resource. Called only during state == Running.
   * @return the WorkerTaskAttempts found, or empty sequence
   */
  def findRunningTaskAttemptsWithVertexIdWithResourceNeeded(descendentVertexId: VertexID, resourceNeeded: MR3Resource): Seq[WorkerTaskAttempt] = {
    // The shortfall, resourceNeeded less the remaining resource and clamped at zero, is divided by
    // the first match's taskResource. With three matching attempts (newest first), a multiple of 2
    // returns the first two, 0 returns one, 4 returns none, and None from div returns none.
    if (state == ContainerViewState.Running && !noMoreTaskAttempts) {
      val taskAttemptsWithVertexId =
        runningWorkerTaskAttempts.filter(_.taskAttemptId.vertexId == descendentVertexId)

      if (taskAttemptsWithVertexId.isEmpty)
        Seq.empty
      else {
        val resourceNeededFinal = (resourceNeeded - getRemainingResource).maxAtLeast(Utils.emptyMr3Resource)

        resourceNeededFinal.div(taskAttemptsWithVertexId.head.taskResource).map { multiple =>
          if (multiple <= taskAttemptsWithVertexId.length)
            taskAttemptsWithVertexId.take(math.max(multiple, 1))
          else
            Seq.empty
        }.getOrElse(Seq.empty)
      }
    } else
      Seq.empty
  }

  /**
    * Remaining resource: allocatedNonNativeResource minus sleepTaskResource and runningTaskAttemptsResource.
   */
  def getRemainingResource: MR3Resource = {
    // For example 3072 MB non-native, 512 MB sleep and 2048 MB running leave 512 MB.
    allocatedNonNativeResource - sleepTaskResource - runningTaskAttemptsResource
  }

  private def isReadyToTakeNewTaskAttempt: Boolean = {
    // The node tracker must allow this node, the view must be open with no kill pending, and
    // without combineTaskAttempts at most one WorkerTaskAttempt runs at a time.
    appContext.amNodeTracker.isSafeToAssignTaskAttempt(container.getNodeId) && !noMoreTaskAttempts &&
      !shouldNotAddTaskAttemptBecausePreviousKillRequest &&
      (runningWorkerTaskAttempts.isEmpty || containerGroup.combineTaskAttempts)
  }

  private def requestTaskAttemptToLaunch(): Option[WorkerTaskAttempt] = {
    if (isReadyToTakeNewTaskAttempt) {
      val remainingResource = getRemainingResource
      // A zero remainder skips the queue lookup.
      if (remainingResource.isNonZero)
        fetchWorkerTaskAttemptToLaunch(remainingResource)
      else
        None
    } else
      None
  }

  /**
   * Create the DaemonTaskAttempts of the ContainerGroup and add them to containerViewGroup.
   */
  private def fetchDaemonTaskAttempts(): Seq[DaemonTaskAttempt] = {
    val daemonTaskAttempts = containerGroup.createDaemonTaskAttempts()
    LOG.info(s"ContainerView[$containerTicket] DaemonTaskAttempts: ${daemonTaskAttempts}")

    val resourcesSum = daemonTaskAttempts.map(_.taskResource).fold(Utils.emptyMr3Resource)(_ + _)
    // Applies only when the group's containerResource fits in this Container; the daemons' total
    // must then be less than allocatedNonNativeResource.
    assert(!(containerGroup.containerResource <= allocatedResource) || resourcesSum < allocatedNonNativeResource)

    // Each daemon counts toward numTaskAttemptsRequested here, before it is registered with
    // AMContainer at launch.
    daemonTaskAttempts.foreach(addToContainerViewGroup)
    daemonTaskAttempts
  }

  /** Fetch the next Task to launch from TaskAttemptQueue.
    *
    * @param remainingResource - available Resource.
    * @return WorkerTaskAttempt to launch if exists
    */
  private def fetchWorkerTaskAttemptToLaunch(remainingResource: MR3Resource): Option[WorkerTaskAttempt] = {
    assert(!noMoreTaskAttempts, s"$containerTicket")

    // Cross-DAG without mixing passes the single DAG of the running workers, empty when idle, to
    // restrict the queue; NoContainerReuse passes no failed TaskIDs.
    val taskAttemptToLaunch: Option[WorkerTaskAttempt] = reuseConfig.reuseType match {
      case CrossDAGContainerReuse if reuseConfig.mixTaskAttempts =>
        val dequeueRequest = DequeueRequest(logicalHost, physicalHost, remainingResource, reuseConfig,
          List.empty, failedTaskIds)
        dequeueWithHostContext(dequeueRequest)

      case CrossDAGContainerReuse =>
        // all running WorkerTaskAttempts belong to at most one DAG
        val currentDags = runningWorkerTaskAttempts.map(_.taskAttemptId.dagId).distinct
        assert(currentDags.size <= 1, s"$containerTicket")
        val dequeueRequest = DequeueRequest(logicalHost, physicalHost, remainingResource, reuseConfig,
          currentDags, failedTaskIds)
        dequeueWithHostContext(dequeueRequest)

      case IntraDAGContainerReuse =>
        val dequeueRequest = DequeueRequest(logicalHost, physicalHost, remainingResource, reuseConfig,
          List.empty, failedTaskIds)
        dequeueWithHostContext(dequeueRequest)

      case NoContainerReuse =>
        val dequeueRequest = DequeueRequest(logicalHost, physicalHost, remainingResource, reuseConfig,
          List.empty, List.empty)
        dequeueWithHostContext(dequeueRequest)
    }

    assert(taskAttemptToLaunch.isEmpty || taskAttemptToLaunch.get.taskResource <= remainingResource)
    taskAttemptToLaunch
  }

  private def getNoMoreTaskAttemptsForIntraDag(taskAttemptToLaunch: Option[WorkerTaskAttempt]): Boolean = {
    assert(reuseConfig.reuseType == IntraDAGContainerReuse, s"$containerTicket")

    val currentlyNoWorkerTaskAttempt = taskAttemptToLaunch.isEmpty && runningWorkerTaskAttempts.isEmpty
    taskScheduler.containerGroup.containerKillPolicy match {
      // Closes only when no DAG remains in scheduling and either nothing is running or to be
      // launched, or the queue is empty.
      case KillPolicyWaitWorkerVertex =>
        (currentlyNoWorkerTaskAttempt || taskScheduler.taskAttemptQueue.isEmpty) && dagsInSchedulingIsEmpty

      case KillPolicyNoWait =>
        // This parses as currentlyNoWorkerTaskAttempt || (queue empty && dagsInScheduling empty):
        // an idle view with nothing to launch closes even while DAGs remain in scheduling.
        currentlyNoWorkerTaskAttempt || taskScheduler.taskAttemptQueue.isEmpty && dagsInSchedulingIsEmpty
    }
  }

  private def dequeueWithHostContext(dequeueRequest: DequeueRequest): Option[WorkerTaskAttempt] = {
    val taskAttemptHintStatus =
      taskScheduler.taskAttemptQueue.dequeueWithContext(dequeueRequest)
    assert(taskAttemptHintStatus.isEmpty || taskAttemptHintStatus.get._1.taskResource <= dequeueRequest.resource)

    // Only a successful dequeue updates the host-local count; the hint is dropped from the result.
    if (taskAttemptHintStatus.isDefined) {
      updateNumScheduledOnHosts(taskAttemptHintStatus.get)
    }
    taskAttemptHintStatus.map(_._1)
  }

  /**
   * Counts an attempt per DAG only when its hint names this view's logical or physical host; a
   * missing hint or an empty host list means any host and is not counted.
   */
  private def updateNumScheduledOnHosts(taskAttemptHintStatus: (WorkerTaskAttempt, Option[TaskLocationHintHostRack])): Unit = {
    val workerTaskAttempt = taskAttemptHintStatus._1
    if (taskAttemptHintStatus._2.isDefined) {
      val hint = taskAttemptHintStatus._2.get
      var scheduledOnHost = false
      if (hint.hosts.isEmpty) {
        LOG.info(s"Scheduled on any host: $containerTicket $workerTaskAttempt")
      } else if (hint.hosts.contains(logicalHost)) {
        LOG.info(s"Scheduled on the logical host: $containerTicket $workerTaskAttempt $logicalHost")
        scheduledOnHost = true
      } else if (hint.hosts.contains(physicalHost)) {
        LOG.info(s"Scheduled on the physical host: $containerTicket $workerTaskAttempt $physicalHost")
        scheduledOnHost = true
      } else {
        LOG.warn(s"Scheduled on a non-local host: $containerTicket $workerTaskAttempt")
      }
      if (scheduledOnHost) {
        val dagId = workerTaskAttempt.taskAttemptId.dagId
        val numScheduledOnHosts = numScheduledOnHostsMap.getOrElse(dagId, 0L)
        numScheduledOnHostsMap += dagId -> (numScheduledOnHosts + 1L)
      }
    } else {
      LOG.info(s"Scheduled on any host: $containerTicket $workerTaskAttempt")
    }
  }

  /**
   * Daemons were never registered or charged before launch, so they are only dispatched a kill and
   * forgotten, then returned to the caller.
   */
  private def sendKillDaemonTaskAttemptsInLaunching(): Seq[TaskAttempt] = {
    assert(Seq(ContainerViewState.Launching).contains(state), s"$containerTicket $state")

    val prevTaskAttempts = daemonTaskAttempts
    daemonTaskAttempts.foreach(_.dispatch(TaskAttemptEventTAKilledByTaskScheduler))
    daemonTaskAttempts = Seq.empty
    prevTaskAttempts
  }

  /**
   * Unregistered as not failed, so a killed worker never enters failedTaskIds and a killed daemon
   * never stops the Container.
   */
  private def killUnregisterRunningTaskAttempt(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Unit = {
    amContainer.killTaskAttempt(taskAttempt, timeoutWithoutLaunch)
    unregisterRunningTaskAttempt(taskAttempt, isCompletedWithFailure = false)
  }

  private def stopRequestDaemonTaskAttempts(): Unit = {
    LOG.info(s"ContainerView[$containerTicket].stopRequestDaemonTaskAttempts() called")
    // Only marks the daemons; they stay registered until they report finishing.
    daemonTaskAttempts.foreach(_.setStopRequest())
  }

  private def addToContainerViewGroup(ta: TaskAttempt): Unit = {
    containerViewGroup.addNewLaunchedTaskAttempt(ta, this)
    numTaskAttemptsRequested += 1
  }

  /**
   * Maintain runningTaskAttemptsResource and runningWorkerTaskAttempts.
   */
  private def registerWorkerTaskAttempt(ta: WorkerTaskAttempt): Unit = {
    // Order: hand to containerViewGroup, register with AMContainer, charge the resource, prepend,
    // then assert both invariants.
    LOG.info(s"ContainerView[$containerTicket] registers WorkerTaskAttempt: $ta")
    addToContainerViewGroup(ta)
    amContainer.registerTaskAttempt(ta)
    runningTaskAttemptsResource += ta.taskResource

    runningWorkerTaskAttempts = ta :: runningWorkerTaskAttempts

    assert(checkRunningTaskAttemptsResource, s"$containerTicket $runningTaskAttemptsResource")
    assert(checkRunningWorkerTaskAttempts, s"$containerTicket $runningWorkerTaskAttempts")
  }

  /**
   * For DaemonTaskAttempts, we update only runningTaskAttemptsResource, but not runningWorkerTaskAttempts.
   */
  private def registerDaemonTaskAttempt(ta: DaemonTaskAttempt): Unit = {
    LOG.info(s"ContainerView[$containerTicket] registers DaemonTaskAttempt: $ta")
    // containerViewGroup already received it in fetchDaemonTaskAttempts.
    amContainer.registerTaskAttempt(ta)
    runningTaskAttemptsResource += ta.taskResource
  }

  private def unregisterRunningTaskAttempt(taskAttempt: TaskAttempt, isCompletedWithFailure: Boolean): Unit = {
    // Resource is released and the finish counted for daemons and workers alike, kills included.
    runningTaskAttemptsResource -= taskAttempt.taskResource
    numTaskAttemptsFinished += 1

    if (taskAttempt.isDaemon) {
      LOG.info(s"Unregistering running DaemonTaskAttempt ${taskAttempt} in ${state} ${isCompletedWithFailure}")
      assert(daemonTaskAttempts.contains(taskAttempt.asInstanceOf[DaemonTaskAttempt]), s"$containerTicket")
      daemonTaskAttempts = daemonTaskAttempts.diff(Seq(taskAttempt.asInstanceOf[DaemonTaskAttempt]))  // Cannot use -=

      // a failed DaemonTaskAttempt stops the whole Container
      if (isCompletedWithFailure) {
        appContext.dispatchToAmContainer(new AMContainerEventContainerStopRequest(containerId))
      }
    } else {
      val workerTaskAttempt = taskAttempt.asInstanceOf[WorkerTaskAttempt]
      LOG.info(s"Unregistering running WorkerTaskAttempt $workerTaskAttempt in ${state}")

      assert(runningWorkerTaskAttempts.contains(workerTaskAttempt), s"$containerTicket")
      runningWorkerTaskAttempts = runningWorkerTaskAttempts.diff(List(workerTaskAttempt))

      // Runs after removal so sendDagCounterIfNecessary can tell whether other attempts of the DAG
      // still run here.
      sendDagCounterIfNecessary(workerTaskAttempt)
      taskScheduler.taskAttemptQueue.notifyTaskCompletion(workerTaskAttempt)

      // Local Containers record no failures; each TaskID is stored once however often it fails.
      if (isCompletedWithFailure && !container.isLocalContainer) {
        if (!failedTaskIds.contains(taskAttempt.task.taskId)) {
          failedTaskIds ::= taskAttempt.task.taskId
        }
        LOG.info(s"ContainerView[$containerTicket]: adding ${taskAttempt.task.taskId} to failedTaskIds")
      }
    }

    assert(checkRunningTaskAttemptsResource, s"$containerTicket $runningTaskAttemptsResource")
  }

  private def checkRunningTaskAttemptsResource: Boolean = {
    runningTaskAttemptsResource <= allocatedNonNativeResource &&
      runningTaskAttemptsResource == (daemonTaskAttempts ++ runningWorkerTaskAttempts)
        .map(_.taskResource).foldLeft(Utils.emptyMr3Resource)(_ + _)
  }

  private def sendDagCounterIfNecessary(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    val dagId = workerTaskAttempt.taskAttemptId.dagId
    // Flushes only when the DAG's last running attempt here ends: with three attempts, two
    // host-local, the first two finishes send nothing and the third sends DATA_LOCAL_TASKS of 2,
    // then drops the entry.
    if (runningWorkerTaskAttempts.filter(_.taskAttemptId.dagId == dagId).isEmpty) {  // if no dagId
      val numScheduledOnHosts = numScheduledOnHostsMap.getOrElse(dagId, 0L)
      if (numScheduledOnHosts > 0L) {
        val dag = workerTaskAttempt.task.vertex.dag
        dag.handle(DAGEventCounterUpdate(Map(DAGCounter.DATA_LOCAL_TASKS -> numScheduledOnHosts)))
        numScheduledOnHostsMap -= dagId
      }
    }
  }

  private def transitionToStopping(): Unit = {
    assert(Seq(ContainerViewState.Launching, ContainerViewState.Running).contains(state), s"$containerTicket $state")

    // A view leaving Running must no longer appear free to TaskScheduler.
    tryUpdateFree(false)

    state = ContainerViewState.Stopping
  }

  private def tryTransitionToCompletedFromStopping(): Unit = {
    assert(Seq(ContainerViewState.Stopping).contains(state), s"$containerTicket $state")

    // Only after a launch failure is the Container handed back through releaseUnusedContainer.
    if (canTryTransitionToCompleted && daemonTaskAttempts.isEmpty && runningWorkerTaskAttempts.isEmpty) {
      if (containerLaunchFailedCalled) {
        taskScheduler.releaseUnusedContainer(container)
      }
      taskScheduler.containerViewGroup.notifyCompletedFromAllocatedContainerView(container)
      state = ContainerViewState.Completed
    }
  }

  private def canTryTransitionToCompleted: Boolean = {
    assert(!(containerLaunchFailedCalled && containerCompletedCalled), s"$containerTicket")
    containerLaunchFailedCalled || containerCompletedCalled
  }

  /**
    * Called only from containerLaunched(), once the Container has become Running.
   */
  private def checkInRunningFirst(): Unit = {
    assert(Seq(ContainerViewState.Running).contains(state), s"$containerTicket $state")

    // Under NoContainerReuse the view closes right after this one dequeue, so it never runs more
    // than the attempt fetched here.
    val workerTaskAttemptToLaunch = requestTaskAttemptToLaunch()
    reuseConfig.reuseType match {
      case CrossDAGContainerReuse | IntraDAGContainerReuse => // see checkInRunning().
      case NoContainerReuse =>
        if (workerTaskAttemptToLaunch.isEmpty) {
          // cannot assign a new workerTaskAttemptToLaunch under NoContainerReuse
          LOG.warn(s"ContainerView[$containerTicket] is assigned no TaskAttempt, so will terminate now")
        }
        if (!noMoreTaskAttempts) {
          setNoMoreTaskAttempts()
        }
    }
    if (workerTaskAttemptToLaunch.isDefined) {
      registerWorkerTaskAttempt(workerTaskAttemptToLaunch.get)
    }
    // Close-out events go out before free is recomputed; a closed view is never free.
    checkNoMoreTaskAttempts()
    tryUpdateFree(isFreeInRunning)

    assert(checkIntraDagContainerReuseOkay, s"$containerTicket")
  }

  private def checkInRunning(): Unit = {
    assert(Seq(ContainerViewState.Running).contains(state), s"$containerTicket $state")

    val workerTaskAttemptToLaunch = requestTaskAttemptToLaunch()
    // The intra-DAG decision uses this dequeue's result, so a view that just got work is not
    // closed as idle; closing here still registers the attempt already dequeued.
    if (!noMoreTaskAttempts) {
      if (reuseConfig.reuseType == IntraDAGContainerReuse &&
        getNoMoreTaskAttemptsForIntraDag(workerTaskAttemptToLaunch)) {
        setNoMoreTaskAttempts()
      }
    }

    if (workerTaskAttemptToLaunch.isDefined) {
      registerWorkerTaskAttempt(workerTaskAttemptToLaunch.get)
    }
    checkNoMoreTaskAttempts()
    tryUpdateFree(isFreeInRunning)

    assert(checkIntraDagContainerReuseOkay, s"$containerTicket")
  }

  /**
   * Places a caller-chosen attempt without consulting the queue or running the close-out check.
   */
  def checkInRunningForPreempting(workerTaskAttemptToLaunch: WorkerTaskAttempt): Unit = {
    assert(Seq(ContainerViewState.Running).contains(state), s"$containerTicket $state")
    assert(!noMoreTaskAttempts)
    assert(getRemainingResource >= workerTaskAttemptToLaunch.taskResource)

    registerWorkerTaskAttempt(workerTaskAttemptToLaunch)
    tryUpdateFree(isFreeInRunning)
  }

  private def checkIntraDagContainerReuseOkay: Boolean = {
    // An idle, open intra-DAG view is legal only under KillPolicyWaitWorkerVertex while DAGs
    // remain in scheduling.
    if (reuseConfig.reuseType == IntraDAGContainerReuse) {
      // an idle ContainerView still accepting TaskAttempts is okay only under KillPolicyWaitWorkerVertex
      // with DAGs in scheduling
      if (runningWorkerTaskAttempts.isEmpty && !noMoreTaskAttempts) {
        containerGroup.containerKillPolicy match {
          case KillPolicyWaitWorkerVertex =>
            return dagsInSchedulingNonEmpty

          case KillPolicyNoWait =>
            return false
        }
      }
    }
    true
  }

  /**
   * Callable only under intra-DAG reuse, when dagsInScheduling is set.
   */
  private def dagsInSchedulingIsEmpty: Boolean = {
    assert(reuseConfig.reuseType == IntraDAGContainerReuse && dagsInScheduling != null,
      s"$containerTicket ${reuseConfig.reuseType} ${dagsInScheduling}")
    dagsInScheduling.isEmpty
  }

  private def dagsInSchedulingNonEmpty: Boolean = {
    assert(reuseConfig.reuseType == IntraDAGContainerReuse && dagsInScheduling != null,
      s"$containerTicket ${reuseConfig.reuseType} ${dagsInScheduling}")
    dagsInScheduling.nonEmpty
  }

  private def checkRunningWorkerTaskAttempts: Boolean = {
    reuseConfig.reuseType match {
      // Without mixing, a cross-DAG view runs workers of at most one DAG at once.
      case CrossDAGContainerReuse if reuseConfig.mixTaskAttempts == false =>
        val currentDags = runningWorkerTaskAttempts.map(_.taskAttemptId.dagId).distinct
        currentDags.size <= 1

      case _ => true
    }
  }

  private def isFreeInRunning: Boolean =
    runningWorkerTaskAttempts.isEmpty && !noMoreTaskAttempts

  /**
   * Notify TaskScheduler whenever free changes.
   */
  private def tryUpdateFree(newFree: Boolean): Unit = {
    // Edge-triggered, so TaskScheduler's notifications from one view alternate between free and no
    // longer free.
    if (free != newFree) {
      free = newFree

      if (free)
        taskScheduler.notifyFreeContainerView()
      else
        taskScheduler.notifyNoLongerFreeContainerView()
    }
  }

  private def checkNoMoreTaskAttempts(): Unit = {
    assert(Seq(ContainerViewState.Launching, ContainerViewState.Running, ContainerViewState.Stopping).contains(state),
      s"$containerTicket $state")

    if (noMoreTaskAttempts) {
      // Running: tell AMContainer once, and stop daemons once no worker runs. Launching: a stop
      // request, sent again on every call since no flag guards it.
      state match {
        case ContainerViewState.Running =>
          if (!sentAmContainerEventNotifyNoMoreTaskAttempts) {
            appContext.dispatchToAmContainer(new AMContainerEventNotifyNoMoreTaskAttempts(containerId))
            sentAmContainerEventNotifyNoMoreTaskAttempts = true
          }

          if (!sentStopRequestDaemonTaskAttempts && runningWorkerTaskAttempts.isEmpty &&
            daemonTaskAttempts.nonEmpty) {
              stopRequestDaemonTaskAttempts()
              sentStopRequestDaemonTaskAttempts = true
          }

        case ContainerViewState.Launching =>
          LOG.warn(s"ContainerView[$containerTicket] sends AMContainerEventContainerStopRequest in " +
            s"${ContainerViewState.Launching}")
          appContext.dispatchToAmContainer(new AMContainerEventContainerStopRequest(containerId))

        case ContainerViewState.Stopping =>
          // do nothing
      }
    }
  }

  private def setNoMoreTaskAttempts(): Unit = {
    assert(!noMoreTaskAttempts, s"$containerTicket")
    LOG.info(s"ContainerView[$containerTicket].setNoMoreTaskAttempts()")
    noMoreTaskAttempts = true
  }

  private def notifyCompletedFromAllocatedContainerView(container: Container): Unit = {
    containerViewGroup.notifyCompletedFromAllocatedContainerView(container)
  }

  def calculateMemoryUsage: (Long, Long) = {
    // Sleep-task memory is not counted as in use.
    val runningMemory = runningTaskAttemptsResource.memoryMb
    val totalMemory = allocatedNonNativeResource.memoryMb
    (runningMemory, totalMemory)
  }

  override def toString(): String = {
    s"ContainerView[$containerTicket][$state]"
  }
}
