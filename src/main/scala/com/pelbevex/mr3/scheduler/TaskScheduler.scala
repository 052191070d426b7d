/*
 * Schedules the TaskAttempts of one ContainerGroup onto containers obtained from a resource
 * scheduler. Every action comes in as a TaskSchedulerEvent through handle(). handle() calls a
 * private step, then decides whether to send or cancel ContainerRequests, and stops the scheduler
 * once the group has finished and no ContainerView remains. Queued work lives in the
 * TaskAttemptQueue and running work lives in the ContainerViewGroup, and the two share the
 * HostContainerViewMap and a set of pending container tickets. With auto-scaling on, a timer
 * thread sends periodic memory-usage events that drive a Stable/ScaleOut/ScaleIn state machine
 * instead of requesting one container per queued attempt.
 */
package com.pelbevex.mr3.scheduler

import java.util.concurrent.{Future, ScheduledExecutorService, TimeUnit}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}

import org.apache.hadoop.yarn.api.records.Priority
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.ExecutionContextExecutorService
import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.api.dag._
import com.pelbevex.mr3.api._
import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.communicator.TaskCommunicator
import com.pelbevex.mr3.container._
import com.pelbevex.mr3.dag._

/**
 * Holds the scheduler logger and a ticket counter that every TaskScheduler in the JVM shares, so
 * tickets never collide across ContainerGroups.
 */
private[scheduler] object TaskScheduler {

  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[TaskScheduler].getSimpleName))

  /**
   * Starts at zero and is incremented before it is read, so the first ticket issued is 1.
   */
  private[this] val nextContainerTicket = new AtomicLong(0L)

  /**
   * Atomic increment, so two schedulers calling this at the same time still get distinct tickets.
   */
  def newContainerTicket(): Long = nextContainerTicket.incrementAndGet()
}

/**
 * Indexes the ContainerViews of one scheduler by host name so they can be looked up by either
 * host. The ContainerViewGroup receives it from the TaskScheduler and keeps it up to date.
 */
private[scheduler] class HostContainerViewMap {
  // maps each logical host and each physical host to the ContainerViews on it
  private[this] val hostMap: mutable.HashMap[String, Seq[ContainerView]] = mutable.HashMap.empty

  /**
   * Used as an assertion after every removal, so any entry left empty or with a view under the
   * wrong host fails immediately.
   */
  def hostMapOkay: Boolean = {
    // every entry is non-empty, and every ContainerView in it is launched
    // and belongs to the entry's host as its logical or physical host
    hostMap.values.forall(_.nonEmpty) &&
    hostMap.forall { case (host, views) => views.forall {
      cv => cv.physicalHost != null && (cv.logicalHost == host || cv.physicalHost == host)
    }}
  }

  def getHostMap: Map[String, Seq[ContainerView]] = hostMap.toMap

  /**
   * Called once a container has a physical host, after its logical host is known. A logical host
   * keys exactly one view, while a physical host collects every view placed on it.
   */
  def addHostMap(containerView: ContainerView, physicalHost: String): Unit = {
    // The logical-host entry is replaced, not merged, so any view already stored under this
    // logical host is dropped from that entry.
    hostMap += containerView.logicalHost -> Seq(containerView)
    // Prepends to an existing physical-host entry, for example [cv2] becomes [cv3, cv2], and
    // otherwise starts a new one-element entry.
    if (hostMap.isDefinedAt(physicalHost)) {
      val currentContainerViews = hostMap(physicalHost)
      hostMap += physicalHost -> (containerView +: currentContainerViews)
    }
    else {
      hostMap += physicalHost -> Seq(containerView)
    }
  }

  /**
   * Reverses addHostMap: the logical-host entry is removed outright, and the view is taken out of
   * its physical-host entry.
   */
  def tryRemoveHostMap(containerView: ContainerView): Unit = {
    // nothing to remove if the ContainerView has no physical host yet
    if (containerView.physicalHost != null) {
      assert(hostMap.isDefinedAt(containerView.logicalHost))
      assert(hostMap.isDefinedAt(containerView.physicalHost))
      hostMap -= containerView.logicalHost
      // diff removes one occurrence of the view. If it was the only view on that physical host,
      // the whole key is dropped so that hostMapOkay keeps holding for non-empty entries.
      val newContainerViews: Seq[ContainerView] = hostMap(containerView.physicalHost).diff(Seq(containerView))
      if (newContainerViews.isEmpty) {
        hostMap -= containerView.physicalHost
      } else {
        hostMap += containerView.physicalHost -> newContainerViews
      }

      assert(hostMapOkay)
    }
  }
}

// A TaskScheduler serves a single ContainerGroup.
private[mr3] abstract class TaskScheduler(
    val containerGroup: ContainerGroup,
    appContext: AppContext,
    containerGroupConf: MR3Conf
  ) extends EventHandler[TaskSchedulerEvent] {

  import TaskScheduler.LOG

  val name: String = containerGroup.name

  /**
   * YARN Priority built from the group's integer priority and attached to every ContainerRequest
   * this scheduler creates.
   */
  private[this] val initPriority: Priority = Priority.newInstance(containerGroup.priority)

  /**
   * Shared by reference with containerViewGroup, which reads and updates it as containers launch
   * and complete.
   */
  private[this] val hostContainerViewMap = new HostContainerViewMap

  /**
   * The queue of TaskAttempts waiting for a container. Its scheme comes from the group
   * configuration.
   */
  private[scheduler] val taskAttemptQueue: TaskAttemptQueue =
  TaskAttemptQueue.createGeneralTaskAttemptQueue(name, containerGroupConf)

  /**
   * Receives this scheduler so that it can call back the notify* counters and
   * releaseUnusedContainer.
   */
  val containerViewGroup = new ContainerViewGroup(this, appContext, hostContainerViewMap)

  // chosen by the ResourceSchedulerType of the ContainerGroup
  val (resourceScheduler, containerLauncher) =
    // Destructured into the resource scheduler that receives ContainerRequests and the launcher
    // returned with it.
    appContext.getResourceSchedulerContainerLauncher(containerGroup.resourceSchedulerType)

  val convertContainerAddressToHostName: Boolean = containerGroupConf.getConvertContainerAddressToHostName

  /**
   * Left null until start() assigns it. Steps such as workerVertexFinished and dagLeaving use it,
   * so events must not be handled before start().
   */
  var taskCommunicator: TaskCommunicator = _

  // tickets of the ContainerRequests currently pending
  private[this] val currentContainerTickets: mutable.Set[Long] = mutable.Set.empty

  // statistics
  private[this] var numContainerRequests: Int = 0
  /**
   * Counts every allocation reported for this scheduler, including allocations whose ticket was
   * already cancelled and that are released at once.
   */
  private[this] var numContainersAllocated: Int = 0
  private[this] var numContainersCompleted: Int = 0
  private[this] var numContainersReleased: Int = 0

  /**
   * Initial ContainerViews, counted through notifyInitialContainerView, are added to the pending
   * tickets both when sizing new requests and in the liveness check at the end of handle().
   */
  private[this] var numInitialContainerViews: Int = 0
  /**
   * Kept by ContainerViewGroup callbacks and read only by the final assertion in handle().
   */
  private[this] var numFreeContainerViews: Int = 0

  /**
   * Becomes true once, in containerGroupFinished. Together with the absence of ContainerViews it
   * triggers stop().
   */
  private[this] var isContainerGroupFinished: Boolean = false

  /**
   * compareAndSet on this makes stop() run its body at most once, even if checkStop and an outside
   * caller race.
   */
  private[this] val stopped = new AtomicBoolean(false)

  /**
   * Volatile because stop() may run on a thread other than the one that ran start(). It prevents
   * unregistering a scheduler that never registered.
   */
  @volatile private[this] var registeredToResourceScheduler: Boolean = false

  /**
   * Starts from the container context's initial setting. stopCrossDagReuse changes it to intra-DAG
   * reuse for the rest of the scheduler's life.
   */
  private[scheduler] var reuseConfig: ContainerReuseConfig = containerGroup.defaultContainerContext.initialReuseConfig

  /**
   * Added to in dagStarted and removed from in dagLeaving, which asserts the DAG was added before.
   */
  private[scheduler] val dagsInScheduling: mutable.Set[DAGID] = mutable.Set.empty

  private def containerResource: Utils.MR3Resource = containerGroup.containerResource

  private def workerResource: Utils.MR3Resource = containerGroup.workerResource

  //
  // Auto-scaling is disabled with ResourceSchedulerTypeLocal.
  // AutoScalingState.Stable: checks memory usage and may start a scale-out or a scale-in
  // AutoScalingState.ScaleOut: waits for the requested ContainerWorkers, and returns to Stable
  //                            when all of them are launched or after autoScaleOutGracePeriod
  // AutoScalingState.ScaleIn: retires ContainerWorkers, and returns to Stable
  //                           when none remains or after autoScaleInGracePeriod
  //
  // A scale-in requires autoScaleInDelayAfterScaleOut since the last scale-out.

  private[this] val autoScalingEnabled: Boolean = {
    // Local resource scheduling always disables auto-scaling, whatever the configuration says.
    containerGroupConf.getEnableAutoScaling && containerGroup.resourceSchedulerType != ResourceSchedulerTypeLocal
  }

  private[this] val autoScaleOutThresholdPercent: Int = containerGroupConf.getAutoScaleOutThresholdPercent

  private[this] val autoScaleInThresholdPercent: Int  = containerGroupConf.getAutoScaleInThresholdPercent

  private[this] val autoScaleOutNumIncrementContainers: Int = containerGroupConf.getAutoScaleOutNumIncrementContainers

  private[this] val autoScaleInNumDecrementHosts: Int = containerGroupConf.getAutoScaleInNumDecrementHosts

  // Together these checks require 0 <= in-threshold < out-threshold <= 100, for example in 20 and
  // out 80. A usage value therefore cannot trigger both a scale-out and a scale-in at once.
  require(0 < autoScaleOutThresholdPercent && autoScaleOutThresholdPercent <= 100,
    s"${MR3Conf.MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT} out of range: $autoScaleOutThresholdPercent")

  require(0 <= autoScaleInThresholdPercent && autoScaleInThresholdPercent < 100,
    s"${MR3Conf.MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT} out of range: $autoScaleInThresholdPercent")

  require(autoScaleOutThresholdPercent > autoScaleInThresholdPercent,
    s"${MR3Conf.MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT} should be greater than " +
      s"${MR3Conf.MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT}: " +
      s"$autoScaleOutThresholdPercent <= $autoScaleInThresholdPercent")

  private[this] val autoScaleOutGracePeriod: Duration = containerGroupConf.getAutoScaleOutGracePeriod.seconds

  private[this] val autoScaleInDelayAfterScaleOut: Duration = containerGroupConf.getAutoScaleInDelayAfterScaleOut.seconds

  private[this] val autoScaleInGracePeriod: Duration = containerGroupConf.getAutoScaleInGracePeriod.seconds

  /**
   * Read on every call instead of cached, so it reflects the configuration object at the time of
   * the call.
   */
  private[scheduler] def autoScaleInWaitDagFinished: Boolean = {
    containerGroupConf.getAutoScaleInWaitDagFinished
  }

  private[this] val autoScaleInMinHosts: Int = containerGroupConf.getAutoScaleInMinHosts

  /**
   * The three phases of the auto-scaling state machine. Only one scale-out or scale-in is in
   * progress at any time.
   */
  private[this] object AutoScalingState extends Enumeration {
    type AutoScalingState = Value
    val Stable, ScaleOut, ScaleIn = Value
  }

  /**
   * Changed only by autoScaleOut, autoScaleIn and resetToAutoScalingStateStable.
   */
  private[this] var autoScalingState: AutoScalingState.Value = AutoScalingState.Stable

  /**
   * Time of the most recent entry into ScaleOut or ScaleIn. The grace periods are measured from
   * it.
   */
  private[this] var lastStableTime: Long = 0

  /**
   * Backdated by the full delay, so a scale-in is allowed as soon as the scheduler starts.
   */
  private[this] var lastScaleOutTime: Long = appContext.clock.getTime() - autoScaleInDelayAfterScaleOut.toMillis

  // ContainerWorkers requested in the current scale-out and not launched yet
  private[this] var numPendingContainersInScaleOut: Int = 0

  /**
   * Must be one of the known schemes. Auto-scaling requires a scheme other than none.
   */
  private[this] val memoryUsageCheckScheme: String = containerGroupConf.getMemoryUsageCheckScheme

  private[this] val memoryUsageCheckWindowLength: Duration = containerGroupConf.getMemoryUsageCheckWindowLength.seconds

  private[this] val checkMemoryUsageEventInterval: Duration = containerGroupConf.getCheckMemoryUsageEventInterval.seconds

  require(MR3Constants.MEMORY_USAGE_CHECK_SCHEMES.contains(memoryUsageCheckScheme),
    s"Unknown memory check scheme in ${MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME}: $memoryUsageCheckScheme")

  require(!autoScalingEnabled || memoryUsageCheckScheme != MR3Constants.MEMORY_USAGE_CHECK_SCHEME_NONE,
    s"Memory check scheme should be specified for autoscaling by " +
      s"${MR3Conf.MR3_MEMORY_USAGE_CHECK_SCHEME}: $memoryUsageCheckScheme")

  require(checkMemoryUsageEventInterval <= memoryUsageCheckWindowLength,
    s"${MR3Conf.MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS} should be no greater than " +
      s"${MR3Conf.MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS}: " +
      s"$checkMemoryUsageEventInterval > $memoryUsageCheckWindowLength")

  // A positive interval, together with the previous check, gives a history size of at least one
  // slot, so the ring buffer index and the averaging divisions never divide by zero.
  require(checkMemoryUsageEventInterval > 0.second,
    s"${MR3Conf.MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS} should be greater than zero: " +
      s"$checkMemoryUsageEventInterval")

  /**
   * Integer division of whole seconds, for example a 60 s window with a 10 s interval gives 6
   * slots, and a 25 s window gives 2.
   */
  private[this] val memoryUsageHistorySize: Int =
    (memoryUsageCheckWindowLength.toSeconds / checkMemoryUsageEventInterval.toSeconds).toInt

  /**
   * Ring buffer of (running MB, total MB) samples. Unfilled slots read as (0, 0).
   */
  private[this] val memoryUsageHistory: Array[(Long, Long)] = Array.fill(memoryUsageHistorySize)((0L, 0L))

  /**
   * Next slot to write. Once the buffer has wrapped, this slot holds the oldest sample.
   */
  private[this] var memoryUsageIndex: Int = 0

  /**
   * Created whenever a memory scheme is set, even with auto-scaling off, so usage is still logged
   * periodically.
   */
  private[this] val memoryUsageCheckSignaler: Option[MemoryUsageCheckSignaler] = {
    if (autoScalingEnabled || memoryUsageCheckScheme != MR3Constants.MEMORY_USAGE_CHECK_SCHEME_NONE)
      Some(new MemoryUsageCheckSignaler(this, checkMemoryUsageEventInterval))
    else
      None
  }

  // maximum number of failed attempts per task
  private[this] val taskMaxFailedAttempts: Int = containerGroupConf.getTaskMaxFailedAttempts

  LOG.info(s"TaskScheduler created: $taskAttemptQueue " +
    s"${containerGroup.name} ${containerGroup.id} ${containerGroupConf.getTaskAttemptQueueScheme} ${convertContainerAddressToHostName}")

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  /**
   * The communicator is stored before the handler starts, because events can reach steps that use
   * it. The memory timer starts last, after registration with the resource scheduler.
   */
  def start(taskCommunicator: TaskCommunicator): Unit = {
    this.taskCommunicator = taskCommunicator

    startHandler()
    resourceScheduler.registerTaskScheduler(this)
    // Set only after registerTaskScheduler returns, so a failure in registration leaves stop()
    // skipping the unregister call.
    registeredToResourceScheduler = true
    memoryUsageCheckSignaler foreach (_.start())

    LOG.info(s"TaskScheduler started: ${containerGroup.name} ${containerGroup.id}")
  }

  /**
   * The timer is stopped before the handler, so no further memory-check events are generated while
   * the scheduler shuts down.
   */
  def stop(): Unit = {
    if (stopped.compareAndSet(false, true)) {
      memoryUsageCheckSignaler foreach (_.stop())

      stopHandler()
      if (registeredToResourceScheduler) {
        resourceScheduler.unregisterTaskScheduler(containerGroup)
      }

      // Stops the ContainerGroup's task event dispatcher as well, since this scheduler serves
      // exactly that group.
      containerGroup.stopTaskEventDispatcher()

      LOG.info(s"TaskScheduler stopped: ${containerGroup.name} ${containerGroup.id}, "
        + s"${taskAttemptQueue.numQueuedTaskAttempts} TaskAttempts")
    }
  }

  /**
   * Single entry point for every event. Each case first does its own work and then re-examines
   * ContainerRequests. Cases that can end the last ContainerView call checkStop. Afterwards the
   * shared auto-scaling and liveness checks run.
   */
  override def handle(event: TaskSchedulerEvent): Unit = {
    event match {
      case TaskSchedulerEventTaskAttemptLaunchRequest(launchRequests) =>
        taskAttemptLaunchRequest(launchRequests)
        // New work may need more containers, so requests are topped up but never cancelled here.
        checkSendContainerRequests()
        // A launch request must never arrive after the group has finished and emptied, or its
        // TaskAttempts would be lost.
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexFinished(vertexId, isFinal) =>
        workerVertexFinished(vertexId, isFinal)
        checkCancelContainerRequests()
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexJoining(vertexIds) =>
        workerVertexJoining(vertexIds)
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexFinishedScheduling(vertexId) =>
        workerVertexFinishedScheduling(vertexId)
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexSourceComplete(vertexId) =>
        workerVertexSourceComplete(vertexId)
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventWorkerVertexDestComplete(vertexId) =>
        workerVertexDestComplete(vertexId)

      // The rerun is queued first, so checkDeadlockRerunRequest sees whether it could be placed at
      // once. Only if it is still queued does deadlock handling start.
      case TaskSchedulerEventTaskAttemptRerunRequest(rerunRequest, taskAttemptToBeFinishedLater, checkDeadlock) =>
        taskAttemptRerunRequest(rerunRequest)
        checkSendContainerRequests()
        if (checkDeadlock) {
          checkDeadlockRerunRequest(rerunRequest, taskAttemptToBeFinishedLater)
        }
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

        // A rerun after a failure may meet views that refuse the failed task, so the stuck check
        // runs here and after container loss.
        checkTaskAttemptStuckFromFailedTaskIds()

      // Killing may empty the queue, so pending tickets may be cancelled.
      case TaskSchedulerEventTaskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch) =>
        taskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch)
        checkCancelContainerRequests()

        checkStop()

      case TaskSchedulerEventTaskAttemptLaunched(taskAttemptID, containerId) =>
        containerViewGroup.taskAttemptLaunched(taskAttemptID, containerId)

        checkStop()

      case TaskSchedulerEventTaskAttemptFinished(taskAttempt, isCompletedWithFailure) =>
        containerViewGroup.taskAttemptFinished(taskAttempt, isCompletedWithFailure)
        checkCancelContainerRequests()

        checkStop()

      case TaskSchedulerEventResumeAssignTaskAttempt(containerId) =>
        containerViewGroup.resumeAssignTaskAttempt(containerId)
        checkCancelContainerRequests()

      case TaskSchedulerEventUpdateSleepTaskMemory(containerId, sleepTaskMemoryMb) =>
        containerViewGroup.updateSleepTaskMemory(containerId, sleepTaskMemoryMb)
        checkCancelContainerRequests()

      // A batch of allocations is processed ticket by ticket before requests are rebalanced once
      // for the whole batch.
      case TaskSchedulerEventContainerAllocated(containerTickets) =>
        containerTickets.foreach {
          case (containerTicket, container) =>
            containerAllocated(containerTicket, container)
        }
        checkSendCancelContainerRequests()
        assert(!stopTaskScheduler, s"$isContainerGroupFinished")

      case TaskSchedulerEventContainerCompleted(containerIds) =>
        // Counts only containers still known as allocated views. This must run before
        // containerCompleted removes them.
        containerIds.foreach { containerId =>
          // count completed Containers that this TaskScheduler has allocated
          containerViewGroup.getAllocatedContainerView(containerId) foreach { _ =>
            numContainersCompleted += 1
          }
        }

        containerIds.foreach(containerViewGroup.containerCompleted)
        checkSendCancelContainerRequests()
        checkStop()

        checkTaskAttemptStuckFromFailedTaskIds()

      case TaskSchedulerEventContainerLaunched(containerId, physicalHost) =>
        containerViewGroup.containerLaunched(containerId, physicalHost)
        // Launch and launch-failure events also advance a pending scale-out, since each one
        // settles one of its requested containers.
        if (autoScalingEnabled) {
          containerLaunchedInAutoScaling(containerId)
        }
        checkSendCancelContainerRequests()
        checkStop()

      case TaskSchedulerEventContainerLaunchFailed(containerId) =>
        containerViewGroup.containerLaunchFailed(containerId)
        if (autoScalingEnabled) {
          containerLaunchFailedInAutoScaling(containerId)
        }
        checkSendCancelContainerRequests()
        checkStop()

        checkTaskAttemptStuckFromFailedTaskIds()

      case TaskSchedulerEventContainerStopRequested(containerId) =>
        containerViewGroup.containerStopRequested(containerId)
        checkSendCancelContainerRequests()
        checkStop()

      case TaskSchedulerEventDAGStarted(dagId) =>
        dagStarted(dagId)

      case TaskSchedulerEventDAGLeaving(dagId) =>
        dagLeaving(dagId)

      // Cross-DAG reuse is turned off permanently here. The graceful stop that follows only
      // retires workers and keeps the reuse setting.
      case TaskSchedulerEventStopCrossDAGReuse =>
        stopCrossDagReuse()

      case TaskSchedulerEventStopContainerWorkersGracefully =>
        stopContainerWorkersGracefully()

      case TaskSchedulerEventContainerGroupFinished =>
        containerGroupFinished()
        checkStop()

      case TaskSchedulerEventContainerTimeout(containerId) =>
        containerViewGroup.containerTimeout(containerId)

      case TaskSchedulerEventStopNewTask(containerId) =>
        containerViewGroup.stopNewTask(containerId)

      // Issued by MemoryUsageCheckSignaler. The percentage is always computed, so the history and
      // logs advance even with auto-scaling off.
      case TaskSchedulerEventCheckMemoryUsage =>
        val memoryUsagePercent: Int = calculateMemoryUsagePercentage()
        if (autoScalingEnabled) {
          checkAutoScaling(memoryUsagePercent)
        }
    }

    // A scale-in ends early once every allocated view is gone, so the next check can scale out
    // from nothing.
    if (autoScalingEnabled) {
      if (autoScalingState == AutoScalingState.ScaleIn &&
        containerViewGroup.numAllocatedContainerViews == 0)
        resetToAutoScalingStateStable()
    }

    // Liveness check: without auto-scaling, queued TaskAttempts under ResourceSchedulerTypeLocal
    // or ResourceSchedulerTypeYarn require a pending ContainerRequest or an initial ContainerView
    assert(autoScalingEnabled || taskAttemptQueue.isEmpty ||
      (containerGroup.resourceSchedulerType != ResourceSchedulerTypeLocal &&
        containerGroup.resourceSchedulerType != ResourceSchedulerTypeYarn) ||
      ((currentContainerTickets.size + numInitialContainerViews) > 0),
      s"$currentContainerTickets $numInitialContainerViews")

    // With local scheduling and the no-wait kill policy, a non-empty queue must not coexist with a
    // free ContainerView, or that view would sit idle.
    assert(autoScalingEnabled || taskAttemptQueue.isEmpty ||
      containerGroup.resourceSchedulerType != ResourceSchedulerTypeLocal ||
      containerGroup.containerKillPolicy != KillPolicyNoWait ||
      numFreeContainerViews == 0, s"$numFreeContainerViews")
  }

  /**
   * If fewer views exist than the allowed failed attempts, a queued task may have failed on every
   * view and be refused by all of them. Clearing those records and retrying gives it another
   * chance.
   */
  private def checkTaskAttemptStuckFromFailedTaskIds(): Unit = {
    if (canExistTaskAttemptStuckAfterFailure) {
      LOG.warn(s"TaskAttemptQueue non-empty with only ${containerViewGroup.numAllocatedContainerViews} ContainerView(s)")
      LOG.debug(s"TaskAttempts in TaskAttemptQueue: ${taskAttemptQueue.getTaskAttempts}")

      val failedTaskIdsCleared: Boolean =
        // The predicate passes in whether a task still has an attempt in the queue. The
        // ContainerViewGroup uses it to decide which failed-task records to clear.
        containerViewGroup.tryClearFailedTaskIds(taskAttemptQueue.existsTaskAttemptWithTaskId)

      if (failedTaskIdsCleared) {
        LOG.info("failedTaskIds cleared, retrying to launch TaskAttempts")
        containerViewGroup.tryLaunchNewTaskAttempts()
      }

    }
  }

  /**
   * For example, with 4 allowed failed attempts, 3 allocated views and a non-empty queue this
   * returns true. With 4 views it returns false.
   */
  private def canExistTaskAttemptStuckAfterFailure: Boolean = {
    containerViewGroup.numAllocatedContainerViews < taskMaxFailedAttempts && taskAttemptQueue.nonEmpty
  }

  /**
   * Every request in a batch must belong to this ContainerGroup. Hints are converted to host/rack
   * form before queueing, so the queue only ever sees one hint type.
   */
  private def taskAttemptLaunchRequest(launchRequests: Seq[TaskAttemptLaunchRequest[_]]): Unit = {
    assert(launchRequests.nonEmpty)
    assert(launchRequests.forall(r => r.taskAttempt.task.containerGroupId == launchRequests.head.taskAttempt.task.containerGroupId))
    assert(launchRequests.head.taskAttempt.task.containerGroupId == containerGroup.id)
    val adjustedLaunchRequests = launchRequests.map(adjustLaunchTaskLocationHint)
    taskAttemptQueue.enqueue(adjustedLaunchRequests)
    containerViewGroup.tryLaunchNewTaskAttempts()
  }

  /**
   * A final finish kills whatever of the vertex is still queued. A non-final finish only informs
   * the queue.
   */
  private def workerVertexFinished(vertexId: VertexID, isFinal: Boolean): Unit = {
    taskCommunicator.notifyVertexFinished(vertexId)
    if (isFinal) {
      taskAttemptQueue.killVertex(vertexId)
    } else {
      taskAttemptQueue.workerVertexFinished(vertexId)
    }
  }

  private def workerVertexJoining(vertexIds: Set[VertexID]): Unit = {
    LOG.info(s"workerVertexJoining() $name $vertexIds")
  }

  private def workerVertexFinishedScheduling(vertexId: VertexID): Unit = {
    LOG.info(s"workerVertexFinishedScheduling() $name $vertexId")
  }

  private def workerVertexSourceComplete(vertexId: VertexID): Unit = {
    taskAttemptQueue.notifyVertexSourceComplete(vertexId)
  }

  private def workerVertexDestComplete(vertexId: VertexID): Unit = {
    LOG.info(s"workerVertexDestComplete() $name $vertexId")
    containerViewGroup.workerVertexDestComplete(vertexId)
  }

  /**
   * The rerun flag for high priority is kept through hint conversion by
   * adjustRerunTaskLocationHint.
   */
  private def taskAttemptRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Unit = {
    assert(rerunRequest.taskAttempt.task.containerGroupId == containerGroup.id)
    taskAttemptQueue.enqueueRerun(adjustRerunTaskLocationHint(rerunRequest))
    containerViewGroup.tryLaunchNewTaskAttempts()
  }

  /**
   * Resolves a possible deadlock when a rerun cannot get a container because running descendants
   * hold them. It tries, in order, preemption, finishing the waiting attempt early, and killing
   * all running descendants.
   */
  private def checkDeadlockRerunRequest(
    rerunRequest: TaskAttemptRerunRequest[_],
    taskAttemptToBeFinishedLater: Option[(WorkerTaskAttempt, Boolean)]): Unit = {

    // If the rerun was already placed by tryLaunchNewTaskAttempts, no deadlock exists and nothing
    // is done.
    val taskAttemptStillExists = taskAttemptQueue.containsRerunRequest(rerunRequest)
    if (taskAttemptStillExists) {
      val (runningDescendentVertexIds, runningDescendentVertexIdsWithLowestPriority) =
        getRunningDescendentVertexIdsWithLowestPriority(rerunRequest)
      if (runningDescendentVertexIdsWithLowestPriority.isEmpty) {
        LOG.info(s"No descendent TaskAttempts running, " +
          s"so skip checking deadlock: ${rerunRequest.taskAttempt}")
      }
      else {
        LOG.info(s"Descendent TaskAttempts running, so check deadlock: ${rerunRequest.taskAttempt}, " +
          s"$runningDescendentVertexIdsWithLowestPriority")

        // (A) Try preempting a descendent TaskAttempt with the lowest priority.
        var preemptedTaskAttempts: Seq[TaskAttempt] = Seq.empty
        // find stops at the first lowest-priority vertex whose preemption freed at least one
        // TaskAttempt. preemptedTaskAttempts keeps that result.
        runningDescendentVertexIdsWithLowestPriority find { descendentVertexId =>
          preemptedTaskAttempts =
            containerViewGroup.preemptThenRegisterRerunRequest(descendentVertexId, rerunRequest)
          preemptedTaskAttempts.nonEmpty
        }

        // The rerun has been registered with the preempting ContainerView, so it is taken off the
        // queue to avoid launching it twice.
        if (preemptedTaskAttempts.nonEmpty) {
          LOG.info(s"Preempted descendent TaskAttempts: $preemptedTaskAttempts")
          taskAttemptQueue.removeRerunRequest(rerunRequest)
        }
        else {

          // (B) Try finishing now the TaskAttempt that was to be finished later.
          if (taskAttemptToBeFinishedLater.isDefined) {
            LOG.info(s"No descendent TaskAttempts to preempt, " +
              s"so finish now: ${taskAttemptToBeFinishedLater.get}")
            // Returns the ContainerView that took the rerun. If none is returned, killing every
            // running descendant is the remaining way out.
            val containerView = containerViewGroup.finishNowThenRegisterRerunRequest(
              taskAttemptToBeFinishedLater.get, rerunRequest)
            if (containerView.isDefined) {
              taskAttemptQueue.removeRerunRequest(rerunRequest)
            }
            else {
              LOG.warn(s"TaskAttempt not running, so kill all descendent TaskAttempts: $runningDescendentVertexIds")
              containerViewGroup.killTaskAttemptsWithVertexIds(runningDescendentVertexIds)
            }
          }
          else {

            // (C) Just kill all descendent TaskAttempts currently running.
            LOG.warn(s"Kill all descendent TaskAttempts: $runningDescendentVertexIds")
            containerViewGroup.killTaskAttemptsWithVertexIds(runningDescendentVertexIds)
          }
        }
      }
    }
  }

  /**
   * Returns all running descendant vertices and the subset with the largest priority value, which
   * is treated as the lowest priority. For example, priorities {3, 5, 5} select the two vertices
   * with 5.
   */
  private def getRunningDescendentVertexIdsWithLowestPriority(rerunRequest: TaskAttemptRerunRequest[_])
    : (Seq[VertexID], Seq[VertexID]) = {

    val allDescendentVertexIds: Set[VertexID] = rerunRequest.taskAttempt.task.vertex.allDescendentVertexIds
    val runningDescendentVertexIds: Seq[VertexID] =
      containerViewGroup.collectDescendentVertexIds(allDescendentVertexIds).toSeq

    if (runningDescendentVertexIds.nonEmpty) {
      val dag: DAG = rerunRequest.taskAttempt.task.vertex.dag

      // max is taken only when the list is non-empty, which the enclosing if guarantees.
      val lowestPriority: Int = (runningDescendentVertexIds map { dag.getVertexWithId(_).priority }).max
      val runningDescendentVertexIdsWithLowestPriority: Seq[VertexID] =
        runningDescendentVertexIds filter { dag.getVertexWithId(_).priority == lowestPriority }

      (runningDescendentVertexIds, runningDescendentVertexIdsWithLowestPriority)
    }
    else
      (Seq.empty, Seq.empty)
  }

  /**
   * A TaskAttempt is looked for among the ContainerViews first, then among queued worker attempts.
   * Daemon attempts are never queued, so one not found running is only logged.
   */
  private def taskAttemptKillRequest(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Unit = {
    val taskAttemptsKilled = containerViewGroup.taskAttemptKillRequest(taskAttempt, timeoutWithoutLaunch)
    if (taskAttemptsKilled.isEmpty) {
      // not found in ContainerViewGroup, so try TaskAttemptQueue
      taskAttempt match {
        case workerTaskAttempt: WorkerTaskAttempt =>
          if (taskAttemptQueue.tryKillTaskAttempt(workerTaskAttempt)) {
            LOG.info(s"taskAttemptKillRequest() removes a queued $workerTaskAttempt")
          } else {
            LOG.warn(s"taskAttemptKillRequest(): unknown $workerTaskAttempt")
          }
        case _ =>
          LOG.warn(s"taskAttemptKillRequest(): unknown DaemonTaskAttempt $taskAttempt")
      }
    }
  }

  /**
   * Only tickets still in currentContainerTickets turn into ContainerViews. A ticket is removed
   * before use, so a duplicate allocation for it would be released.
   */
  private def containerAllocated(containerTicket: Long, container: Container): Unit = {
    numContainersAllocated += 1
    if (currentContainerTickets.contains(containerTicket)) {
      currentContainerTickets -= containerTicket
      containerViewGroup.containerAllocated(containerTicket, container)
    } else {
      // container allocated belongs to this TaskScheduler, but ticket has been cancelled
      LOG.warn(s"Container ticket already cancelled: $containerTicket")
      releaseUnusedContainer(container)
    }
  }

  /**
   * Records the DAG and tells the queue. No container requests are made here.
   */
  private def dagStarted(dagId: DAGID): Unit = {
    LOG.info(s"${name} dagStarted(): ${dagId}")
    dagsInScheduling += dagId
    taskAttemptQueue.dagStarted(dagId)
  }

  /**
   * The queue and the views drop the DAG before the communicator is told, so the DAG cannot be
   * scheduled again after the notification.
   */
  private def dagLeaving(dagId: DAGID): Unit = {
    assert(dagsInScheduling.contains(dagId), s"$dagsInScheduling $dagId")
    LOG.info(s"${name} dagLeaving() called: ${dagId} " +
      s"${numContainerRequests} ${numContainersAllocated} ${numContainersCompleted} ${numContainersReleased}")
    dagsInScheduling -= dagId
    taskAttemptQueue.dagLeaving(dagId)
    containerViewGroup.dagLeaving(dagId)

    taskCommunicator.notifyDagLeaving(dagId)
  }

  /**
   * Only CrossDAGContainerReuse changes anything. Reuse is switched to intra-DAG before views are
   * told, so newly made views see the new setting.
   */
  private def stopCrossDagReuse(): Unit = {
    assert(!isContainerGroupFinished)
    LOG.info(s"${name} stopCrossDagReuse() in ${reuseConfig.reuseType}")

    reuseConfig.reuseType match {
      case CrossDAGContainerReuse =>
        reuseConfig = ContainerView.intraDagReuseConfig
        containerViewGroup.stopCrossDagReuse()

      case _ => // do nothing
    }
  }

  private def stopContainerWorkersGracefully(): Unit = {
    reuseConfig.reuseType match {
      case CrossDAGContainerReuse =>
        containerViewGroup.stopCrossDagReuse()
      case _ =>
    }
  }

  /**
   * Idempotent: a second call only logs. The first call kills all queued attempts and lets the
   * views finish, after which checkStop can stop the scheduler.
   */
  private def containerGroupFinished(): Unit = {
    assert(!containerGroup.isOpenForCrossDagReuse)
    LOG.info(s"${name} containerGroupFinished() ${isContainerGroupFinished}")

    if (!isContainerGroupFinished) {
      taskAttemptQueue.killAll()
      containerViewGroup.containerGroupFinished()
      isContainerGroupFinished = true
    }
  }

  /**
   * Hints already in host/rack form pass through unchanged. A hint naming another task is turned
   * into the hosts of the container that ran it.
   */
  private def adjustLaunchTaskLocationHint(launchRequest: TaskAttemptLaunchRequest[_])
    : TaskAttemptLaunchRequest[TaskLocationHintHostRack] = {

    launchRequest.taskLocationHint match {
      case _: TaskLocationHintHostRack =>
        launchRequest.asInstanceOf[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]
      case TaskLocationHintTask(vertexName, taskIndex) =>
        val hintHostRack: TaskLocationHintHostRack =
          convertTaskLocationHintTask(launchRequest.taskAttempt, vertexName, taskIndex)
        TaskAttemptLaunchRequest(launchRequest.taskAttempt, hintHostRack)
    }
  }

  private def adjustRerunTaskLocationHint(rerunRequest: TaskAttemptRerunRequest[_])
    : TaskAttemptRerunRequest[TaskLocationHintHostRack] = {

    rerunRequest.taskLocationHint match {
      case _: TaskLocationHintHostRack =>
        rerunRequest.asInstanceOf[TaskAttemptRerunRequest[TaskLocationHintHostRack]]
      case TaskLocationHintTask(vertexName, taskIndex) =>
        val hintHostRack: TaskLocationHintHostRack =
          convertTaskLocationHintTask(rerunRequest.taskAttempt, vertexName, taskIndex)
        TaskAttemptRerunRequest(rerunRequest.taskAttempt, hintHostRack, rerunRequest.useHighPriority)
    }
  }

  /**
   * Produces a hint with the logical and physical host of the container that ran the named task.
   * anyHost lets the attempt run elsewhere. Unknown or released containers give an empty host list
   * or the unknown hint.
   */
  private def convertTaskLocationHintTask(taskAttempt: WorkerTaskAttempt, vertexName: String, taskIndex: Int)
    : TaskLocationHintHostRack = {

    taskAttempt.getTaskContainerId(vertexName, taskIndex) match {
      case Some(containerId) =>
        val containerView: Option[ContainerView] = containerViewGroup.getAllocatedContainerView(containerId)
        // Any allocated view here is expected to be launched, since both host names go into the
        // hint.
        assert(containerView.isEmpty || containerView.get.physicalHost != null)
        val hintHosts: Seq[String] = containerView map { containerView =>
          Seq(containerView.logicalHost, containerView.physicalHost)
        } getOrElse Seq.empty
        TaskLocationHintHostRack(hintHosts, Seq.empty, anyHost = true)
      case None =>
        TaskLocationHint.unknown
    }
  }

  /**
   * Used after container events, where capacity may change in either direction. It requests
   * containers while work is queued and cancels all pending tickets once the queue is empty.
   */
  private def checkSendCancelContainerRequests(): Unit = {
    if (autoScalingEnabled) {
      if (autoScalingState == AutoScalingState.Stable &&
        containerViewGroup.numAllocatedContainerViews == 0)
        // 100 is at or above any valid out-threshold and above any in-threshold, so with work
        // queued and no views this forces a scale-out and never a scale-in.
        checkAutoScaling(100)
    } else if (taskAttemptQueue.nonEmpty) {
      sendContainerRequest()
    } else if (currentContainerTickets.size > 0) {
      cancelContainerRequests()
    }
  }

  /**
   * Same as checkSendCancelContainerRequests without the cancellation branch, for events that only
   * add work.
   */
  private def checkSendContainerRequests(): Unit = {
    if (autoScalingEnabled) {
      if (autoScalingState == AutoScalingState.Stable &&
        containerViewGroup.numAllocatedContainerViews == 0)
        checkAutoScaling(100)
    }
    else if (taskAttemptQueue.nonEmpty) {
      sendContainerRequest()
    }
  }

  /**
   * Cancels pending tickets only when nothing is queued. It never requests containers.
   */
  private def checkCancelContainerRequests(): Unit = {
    if (!autoScalingEnabled && taskAttemptQueue.isEmpty && currentContainerTickets.size > 0) {
      cancelContainerRequests()
    }
  }

  /**
   * Tops up ContainerRequests to what the queue needs, limited by what the resource scheduler can
   * currently offer.
   */
  private def sendContainerRequest(): Unit = {
    // CONTRACT: should not call this method if autoScalingEnabled == true
    assert(!autoScalingEnabled && taskAttemptQueue.nonEmpty, s"$autoScalingEnabled ${taskAttemptQueue.nonEmpty}")

    val totalResource: Utils.MR3Resource = resourceScheduler.currentAvailableResourceForContainer(containerGroup.containerResource)
    val numNewContainerRequests = getNumNewContainerRequests(totalResource)

    if (numNewContainerRequests > 0) {
      LOG.info(s"$name sendContainerRequest(): $totalResource $numNewContainerRequests")

      enqueueContainerRequests(numNewContainerRequests)
    }
    else if (currentContainerTickets.size + containerViewGroup.numAllocatedContainerViews == 0) {
      // Only under Kubernetes may no request be sent while nothing is pending or allocated. The
      // other scheduler types are expected to always leave room for one.
      assert(containerGroup.resourceSchedulerType == ResourceSchedulerTypeKubernetes)
      LOG.warn(s"Cannot send ContainerRequests - insufficient resource: $totalResource")
    }
  }

  /**
   * Tickets are recorded after the batch is handed over, and the total request count grows by the
   * batch size.
   */
  private def enqueueContainerRequests(numNewContainerRequests: Int): Unit = {
    val newContainerRequests = Array.tabulate(numNewContainerRequests) { _ => createContainerRequest() }
    resourceScheduler.enqueueContainerRequests(containerGroup.id, newContainerRequests)
    newContainerRequests.foreach { x => currentContainerTickets += x.containerTicket }
    numContainerRequests += newContainerRequests.length
  }

  /**
   * m is containers needed, p containers already coming, k containers that fit in the resource.
   * For example m = 5, p = 2, k = 4 gives min(3, 2) = 2 new requests. Both terms are clamped at
   * zero.
   */
  private def getNumNewContainerRequests(totalResource: Utils.MR3Resource): Int = {
    val m = getNumContainersForQueuedTaskAttempts
    val p = currentContainerTickets.size + numInitialContainerViews
    val k: Int = (totalResource / containerResource).toInt
    math.min(math.max(m - p, 0), math.max(k - p, 0))
  }

  /**
   * Combined mode rounds the queued memory up to whole workers, for example 10000 MB with 4096 MB
   * workers gives (10000 + 4095) / 4096 = 3 containers.
   */
  private def getNumContainersForQueuedTaskAttempts: Int = {
    // combine TaskAttempts: # of containers = total memory size of queued TaskAttempts / worker size
    if (containerGroup.combineTaskAttempts) {
      ((taskAttemptQueue.resourceForQueuedTaskAttempts.memoryMb + workerResource.memoryMb - 1) / workerResource.memoryMb).toInt
    }
    else
      // Otherwise one container per queued TaskAttempt.
      taskAttemptQueue.numQueuedTaskAttempts
  }

  /**
   * Requests carry no host or rack preference and use the group's container resource and the
   * priority made at construction.
   */
  private def createContainerRequest(): TaskSchedulerContainerRequest = {
    val containerTicket: Long = TaskScheduler.newContainerTicket()
    new TaskSchedulerContainerRequest(containerGroup.containerResource, Seq.empty, Seq.empty, initPriority,
      containerTicket, taskScheduler = this)
  }

  /**
   * Cancels every pending ticket in one call. Allocations that still arrive for them are released
   * in containerAllocated.
   */
  private def cancelContainerRequests(): Unit = {
    resourceScheduler.cancelContainerRequests(containerGroup.id, currentContainerTickets.toSeq)
    currentContainerTickets.clear()
  }

  // call stop() if isContainerGroupFinished == true and no ContainerView remains
  private def checkStop(): Unit = {
    if (stopTaskScheduler) {
      stop()
    }
  }

  /**
   * True only after containerGroupFinished and once the last ContainerView is gone.
   */
  private def stopTaskScheduler: Boolean = {
    isContainerGroupFinished && !containerViewGroup.hasContainerView
  }

  /**
   * Called by the ContainerViewGroup. The matching decrement asserts that the count never goes
   * below zero.
   */
  private[scheduler] def notifyInitialContainerView(): Unit = {
    numInitialContainerViews += 1
  }

  private[scheduler] def notifyNoLongerInitialContainerView(): Unit = {
    numInitialContainerViews -= 1
    assert(numInitialContainerViews >= 0)
  }

  /**
   * Kept by the ContainerViewGroup as views become free or busy. The decrement asserts
   * non-negativity.
   */
  private[scheduler] def notifyFreeContainerView(): Unit = {
    numFreeContainerViews += 1
  }

  private[scheduler] def notifyNoLongerFreeContainerView(): Unit = {
    numFreeContainerViews -= 1
    assert(numFreeContainerViews >= 0)
  }

  /**
   * Also used by ContainerViewGroup for containers it cannot use, so the release count covers both
   * paths.
   */
  private[scheduler] def releaseUnusedContainer(container: Container): Unit = {
    resourceScheduler.releaseUnusedContainer(container)
    numContainersReleased += 1
  }

  //
  // Auto-Scaling

  private def calculateMemoryUsagePercentage(): Int = {
    // The current sample is logged and stored in the history before the scheme-based value is
    // computed, so that value includes it.
    val currentMemoryUsage: (Long, Long) = containerViewGroup.calculateMemoryUsage

    logMemoryUsage("current", currentMemoryUsage)
    updateMemoryUsageHistory(currentMemoryUsage)

    // (runningMemory, totalMemory)
    val memoryUsage: (Long, Long) = memoryUsageCheckScheme match {
      // The match covers average and maximum only. The none scheme never reaches here, since the
      // signaler's events are only acted on with auto-scaling on, which requires another scheme.
      case MR3Constants.MEMORY_USAGE_CHECK_SCHEME_AVERAGE =>
        calculateAverageMemoryUsageSkipZeroHead
      case MR3Constants.MEMORY_USAGE_CHECK_SCHEME_MAXIMUM =>
        calculateMaximumMemoryUsage
    }

    logMemoryUsage(memoryUsageCheckScheme, memoryUsage)

    // do not trigger scale-in/scale-out if totalMemory == 0
    if (currentMemoryUsage._2 == 0 || memoryUsage._2 == 0)
      // A zero total, now or over the window, reports 100 instead of dividing by zero. Otherwise
      // the value is an integer percentage, for example (3000, 4000) gives 75.
      100
    else
      ((memoryUsage._1 * 100) / memoryUsage._2).toInt
  }

  /**
   * Each launch during ScaleOut settles one requested container. The last one stamps
   * lastScaleOutTime with the current time, which starts the delay before any scale-in.
   */
  private def containerLaunchedInAutoScaling(containerId: ContainerID): Unit = {
    import AutoScalingState._

    autoScalingState match {
      case ScaleOut =>
        assert(numPendingContainersInScaleOut > 0, s"$containerId $numPendingContainersInScaleOut")
        numPendingContainersInScaleOut -= 1

        if (numPendingContainersInScaleOut <= 0) {
          lastScaleOutTime = appContext.clock.getTime()
          resetToAutoScalingStateStable()
        }

      case Stable | ScaleIn =>
        LOG.warn(s"$name Container launched in $autoScalingState: $containerId")
    }
  }

  /**
   * Like a launch, a failed launch settles one request. Here lastScaleOutTime is backdated by the
   * full delay, so a scale-out that ends on a failure does not hold back a scale-in.
   */
  private def containerLaunchFailedInAutoScaling(containerId: ContainerID): Unit = {
    import AutoScalingState._

    autoScalingState match {
      case ScaleOut =>
        assert(numPendingContainersInScaleOut > 0, s"$containerId $numPendingContainersInScaleOut")
        numPendingContainersInScaleOut -= 1

        if (numPendingContainersInScaleOut <= 0) {
          lastScaleOutTime = appContext.clock.getTime() - autoScaleInDelayAfterScaleOut.toMillis
          resetToAutoScalingStateStable()
        }

      case Stable | ScaleIn =>
        LOG.warn(s"$name Container launch failed in $autoScalingState: $containerId")
    }
  }

  /**
   * Runs on every memory check and also with 100 from the request checks. Stable may start at most
   * one scale-out or scale-in. ScaleOut and ScaleIn only return to Stable after their grace
   * periods.
   */
  private def checkAutoScaling(memoryUsagePercent: Int): Unit = {
    import AutoScalingState._

    autoScalingState match {
      case Stable =>
        // In Stable no ContainerRequest is outstanding. Scale-outs cancel theirs before returning
        // to Stable or settle them all.
        assert(currentContainerTickets.isEmpty, s"$currentContainerTickets")
        // A scale-out needs queued work as well as high usage, so idle but full workers do not
        // cause growth.
        if (memoryUsagePercent >= autoScaleOutThresholdPercent && taskAttemptQueue.nonEmpty)
          autoScaleOut(memoryUsagePercent)
        if (memoryUsagePercent <= autoScaleInThresholdPercent) {
          // Time since the last successful scale-out. For example, with a 300 s delay, 120 s after
          // a scale-out the scale-in is postponed.
          val duration: FiniteDuration = (appContext.clock.getTime() - lastScaleOutTime).millis
          if (duration >= autoScaleInDelayAfterScaleOut)
            autoScaleIn(memoryUsagePercent)
          else
            LOG.info(s"$name postpone Scale-in: duration $duration < ${autoScaleInDelayAfterScaleOut}")
        }

      case ScaleOut =>
        val duration = (appContext.clock.getTime() - lastStableTime).millis
        if (duration >= autoScaleOutGracePeriod) {
          // When the grace period runs out, requests still pending are cancelled and the scale-out
          // counts as not having happened, so a scale-in is allowed at once.
          cancelContainerRequests()
          if (numPendingContainersInScaleOut > 0) {
            LOG.warn(s"$name leaves ${AutoScalingState.ScaleOut} "
              + s"with $numPendingContainersInScaleOut ContainerRequest(s)")
          }
          numPendingContainersInScaleOut = 0
          lastScaleOutTime = appContext.clock.getTime() - autoScaleInDelayAfterScaleOut.toMillis
          resetToAutoScalingStateStable()
        }

      // Resetting is only time-based here. Reaching zero views is handled at the end of handle().
      case ScaleIn =>
        assert(containerViewGroup.numAllocatedContainerViews > 0)
        val duration = (appContext.clock.getTime() - lastStableTime).millis
        if (duration >= autoScaleInGracePeriod) {
          resetToAutoScalingStateStable()
        }
    }
  }

  private def resetToAutoScalingStateStable(): Unit = {
    autoScalingState = AutoScalingState.Stable
    LOG.info(s"$name Auto-Scaling: in ${autoScalingState} with " +
      s"${containerViewGroup.numRunningContainerViews} running ContainerWorker(s)")
  }

  /**
   * A fixed increment is used when configured. Otherwise the excess over the threshold is scaled
   * by the current worker count, rounded down with integer arithmetic.
   */
  private def autoScaleOut(memoryUsagePercent: Int): Unit = {
    val numNewContainerRequests: Int = if (autoScaleOutNumIncrementContainers > 0) {
      autoScaleOutNumIncrementContainers
    } else {
      // grow in proportion to the excess over the threshold, by at least one ContainerWorker
      val percentageToAdd: Int =
        (memoryUsagePercent - autoScaleOutThresholdPercent) * 100 / autoScaleOutThresholdPercent
      // For example threshold 80 and usage 90 give 10 * 100 / 80 = 12%, so 20 views add 2. With 5
      // views this gives 0, which the max raises to 1.
      math.max(containerViewGroup.numAllocatedContainerViews * percentageToAdd / 100, 1)
    }

    LOG.info(s"$name Scale-out: trying to add $numNewContainerRequests ContainerWorker(s)")
    enqueueContainerRequests(numNewContainerRequests)

    // The grace period is measured from here, and all requested containers are now pending in this
    // scale-out.
    lastStableTime = appContext.clock.getTime()
    autoScalingState = AutoScalingState.ScaleOut
    numPendingContainersInScaleOut = numNewContainerRequests
  }

  /**
   * Asks the host tracker which containers to retire. The state changes to ScaleIn only if at
   * least one container was chosen.
   */
  private def autoScaleIn(memoryUsagePercent: Int): Unit = {
    // Always at least zero, since this runs only when usage is at or below the in-threshold.
    val percentageToRemove: Int = autoScaleInThresholdPercent - memoryUsagePercent
    if (containerViewGroup.numAllocatedContainerViews > 0) {
      val (hostsToRemove, containerIds): (Seq[String], Set[ContainerID]) =
        // The tracker is told whether the queue is empty, the minimum hosts to keep, the hosts to
        // drop per step and the percentage gap.
        appContext.amHostTracker.getContainerIdsForScaleIn(
          taskAttemptQueue.isEmpty, autoScaleInMinHosts, autoScaleInNumDecrementHosts, percentageToRemove)

      if (containerIds.nonEmpty) {
        LOG.info(s"$name Scale-in: remove hosts $hostsToRemove, containers $containerIds")
        // Each chosen container is retired through the ContainerViewGroup, which decides how it
        // stops.
        containerIds foreach containerViewGroup.retireContainer

        lastStableTime = appContext.clock.getTime()
        autoScalingState = AutoScalingState.ScaleIn
      }
    }
  }

  /**
   * Overwrites the oldest slot and advances the index, wrapping at the history size, for example 5
   * becomes 0 with 6 slots.
   */
  private def updateMemoryUsageHistory(currentMemoryUsage: (Long, Long)): Unit = {
    memoryUsageHistory(memoryUsageIndex) = currentMemoryUsage
    memoryUsageIndex = (memoryUsageIndex + 1) % memoryUsageHistorySize
  }

  /**
   * Prints the usage as a percentage with one decimal. A zero total must come with zero running
   * memory, which the assertion checks.
   */
  private def logMemoryUsage(prefix: String, memoryUsage: (Long, Long)): Unit = {
    val (runningMemory, totalMemory) = memoryUsage
    if (totalMemory > 0L) {
      val memoryUsagePercentage: Double = runningMemory.toDouble / totalMemory.toDouble * 100.0
      LOG.info(f"$name $prefix memory usage = $memoryUsagePercentage%.1f%% (${runningMemory}MB / ${totalMemory}MB)")
    }
    else {
      assert(runningMemory == 0)
      LOG.info(s"$name $prefix memory usage = (0GB / 0GB)")
    }
  }

  private def calculateAverageMemoryUsage: (Long, Long) = {
    val runningMemoryAverage: Long = memoryUsageHistory.foldLeft(0L)(_ + _._1) / memoryUsageHistorySize
    val totalMemoryAverage: Long = memoryUsageHistory.foldLeft(0L)(_ + _._2) / memoryUsageHistorySize
    (runningMemoryAverage, totalMemoryAverage)
  }

  /**
   * Averages the window after skipping the oldest samples with zero running memory, so idle
   * start-up time does not lower the average. Zeros after the first non-zero sample are still
   * counted.
   */
  private def calculateAverageMemoryUsageSkipZeroHead: (Long, Long) = {
    val first = memoryUsageIndex
    val n = memoryUsageHistorySize

    var count = 0
    // Walks from the oldest slot forward. For example, with four slots holding (0,0), (0,8000),
    // (2000,8000), (4000,8000) and index 0, the count stops at 2.
    while (count < n && memoryUsageHistory((first + count) % n)._1 == 0L)
      count += 1

    assert(count == n || memoryUsageHistory((first + count) % n)._1 > 0L)

    val nonZeroHistorySize = n - count
    // With every running value zero, only the total is averaged, over the full window.
    if (nonZeroHistorySize == 0) {
      assert(memoryUsageHistory.foldLeft(0L)(_ + _._1) == 0L)
      val totalMemoryAverage: Long = memoryUsageHistory.foldLeft(0L)(_ + _._2) / memoryUsageHistorySize
      (0L, totalMemoryAverage)
    }
    else {
      var runningMemorySum: Long = 0L
      var totalMemorySum: Long = 0L
      // Continues from the first non-zero sample. In the example the sums are 6000 and 16000,
      // giving (3000, 8000).
      while (count < n) {
        val index = (first + count) % n
        runningMemorySum += memoryUsageHistory(index)._1
        totalMemorySum += memoryUsageHistory(index)._2
        count += 1
      }
      (runningMemorySum / nonZeroHistorySize, totalMemorySum / nonZeroHistorySize)
    }
  }

  /**
   * Picks the sample with the highest running-to-total ratio, not the one with the largest memory.
   */
  private def calculateMaximumMemoryUsage: (Long, Long) = {
    if (memoryUsageHistory.forall(_ == (0L, 0L)))
      (0L, 0L)
    else
      // Ratios are compared in hundredths of a percent as integers, for example 3000/4000 gives
      // 7500. Samples with a zero total are left out, which avoids division by zero.
      memoryUsageHistory.filter(_._2 > 0L).maxBy { p => (p._1 * 10000L) / p._2 }
  }

  /**
   * Sends TaskSchedulerEventCheckMemoryUsage to handle() at a fixed interval from its own single
   * thread. start() may be called once, and stop() may be called more than once.
   */
  private class MemoryUsageCheckSignaler(taskScheduler: TaskScheduler, eventInterval: Duration) {

    private[this] var signalerFuture: Future[_] = _

    /**
     * A non-daemon thread. stop() must run for the thread to end.
     */
    private[this] val scheduledExecutorService: ScheduledExecutorService =
      Utils.newScheduledThreadPool(1, "TaskSchedulerMemoryUsageCheckSignaler", rethrow = false, ugi = None, isDaemon = false)

    private val signalerRunnable = new Runnable {
      def run(): Unit = {
        taskScheduler.handle(TaskSchedulerEventCheckMemoryUsage)
      }
    }

    def start(): Unit = {
      assert(signalerFuture == null)
      // Fixed-rate schedule in whole seconds. The first check comes one interval after start, not
      // at once.
      signalerFuture = scheduledExecutorService.scheduleAtFixedRate(signalerRunnable,
        eventInterval.toSeconds, eventInterval.toSeconds, TimeUnit.SECONDS)
    }

    /**
     * The future is cleared after cancel, so repeated calls skip it. Shutting the pool down is
     * still attempted on every call.
     */
    def stop(): Unit = {
      if (signalerFuture != null) {
        // cancel(true) may interrupt a check that is already running inside handle().
        signalerFuture.cancel(true)
        signalerFuture = null
      }

      // Waits up to 30 seconds for the pool to end. A failure only logs, so the rest of the
      // scheduler's shutdown still goes ahead.
      try {
        Utils.shutdownScheduledThreadPool(scheduledExecutorService, 30.seconds)
      }
      catch {
        case e: MR3Exception =>
          LOG.error("Failed to shut down MemoryUsageCheckSignaler", e)
      }
    }
  }
}
