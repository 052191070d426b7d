/*
 * Tracks one allocated container through the states Launching, Running, Stopping and Completed,
 * driven by events passed to handle(). Each per-event method picks the next state and asserts that
 * the move is allowed. handle() then does the work shared by all transitions: unregistering from
 * the task communicator and heartbeat handler, telling the task scheduler about stops, and sending
 * history events. launchRequest() must come first, since it registers the container with the task
 * communicator before asking the launcher to start it. Host-name lookups are cached in maps on the
 * companion object, shared by every AMContainer.
 */
package com.pelbevex.mr3.container

import java.net.InetAddress

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.VertexID
import com.pelbevex.mr3.api.common.{EventHandler, Logger, MR3Conf}
import com.pelbevex.mr3.common.{StateTransition, Utils}
import com.pelbevex.mr3.communicator.{ContainerTask, LocalResourceMetaData, TaskCommunicatorForAMContainer}
import com.pelbevex.mr3.dag.{TaskAttempt, TaskAttemptEventRegisterToHeartbeatHandler, TaskAttemptEventTAKilledByTaskCommunicator}
import com.pelbevex.mr3.history.ContainerStateEvent
import com.pelbevex.mr3.master._
import com.pelbevex.mr3.scheduler.{TaskScheduler, TaskSchedulerEventContainerLaunchFailed, TaskSchedulerEventContainerLaunched, TaskSchedulerEventContainerStopRequested}
import org.apache.hadoop.util.StringInterner
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext
import org.slf4j.LoggerFactory

import scala.collection.mutable

private[mr3] object AMContainerState extends Enumeration {
  type AMContainerState = Value
  val Launching, Running, Stopping, Completed = Value

  /**
   * Only Running and Completed have a history event type; any other state falls through the match
   * and throws MatchError.
   */
  def toHistoryEventType(state: AMContainerState):String = state match {
    case AMContainerState.Running => "CONTAINER_LAUNCHED"
    case AMContainerState.Completed => "CONTAINER_STOPPED"
  }
}

private[mr3] abstract class AMContainer(container: Container,
                                        taskCommunicator: TaskCommunicatorForAMContainer,
                                        val taskScheduler: TaskScheduler,
                                        initLocalResourceKeys: Iterable[String],
                                        allocatedNonNativeResource: Utils.MR3Resource,
                                        appContext: AppContext) extends EventHandler[AMContainerEvent] {
  import AMContainer.LOG
  import AMContainerState._

  private[this] val containerId = container.getId

  private[this] val isLocalContainer = container.isLocalContainer

  /**
   * Starts in Launching and is assigned only in handle(), from the value returned by the per-event
   * method.
   */
  private[this] var state = AMContainerState.Launching

  /**
   * Set on the Launching to Running move and cleared when the container leaves Running, so it is
   * true only while the state is Running.
   */
  private[this] var registeredToContainerHeartbeatHandler: Boolean = false

  /**
   * Guards registeredToTaskCommunicator, which is cleared once the container
   * is unregistered from the task communicator.
   */
  private[this] val registerLock = new Object
  /**
   * Starts true because launchRequest() registers the container before any task attempt can
   * arrive. handle() clears it once and never sets it back.
   */
  private[this] var registeredToTaskCommunicator: Boolean = true

  /**
   * Stays null until a launch event arrives; containerCompleted() uses null to tell that the
   * trackers were never told of this container.
   */
  private[this] var physicalHost: String = _

  LOG.info(s"$name created with Resource ${container.getResource} $allocatedNonNativeResource")

  override def name = s"AMContainer ${container.getId}"

  private def containerLauncher: ContainerLauncher = taskScheduler.containerLauncher

  def isCompleted: Boolean = state == Completed

  /**
   * The per-event methods run first and only return the new state; all side effects tied to a
   * state change happen below, after the change is known.
   */
  override def handle(event: AMContainerEvent): Unit = {
    assert(containerId == event.containerId)
    assert(state != Completed, s"$containerId")

    val prevState = state

    event match {
      case ev: AMContainerEventContainerLaunched =>
        state = containerLaunched(ev.nodeIdHost)
      case ev: AMContainerEventContainerLaunchFailed =>
        state = containerLaunchFailed()
      case ev: AMContainerEventContainerCompleted =>
        state = containerCompleted()
      case ev: AMContainerEventContainerStopRequest =>
        state = containerStopRequest()
      case ev: AMContainerEventTimeout =>
        state = timeout()
      case ev: AMContainerEventNotifyNoMoreTaskAttempts =>
        state = notifyNoMoreTaskAttempts()
    }

    if (prevState != state) {
      // A container already in Stopping was unregistered when it entered Stopping, so Stopping to
      // Completed skips this block. A direct move from Launching or Running to Completed still
      // unregisters here.
      if (state == Stopping ||
          (prevState != Stopping && state == Completed)) {
        // reaching Completed without passing through Stopping also unregisters the container
        registerLock.synchronized {
          taskCommunicator.unregisterContainer(containerId)
          registeredToTaskCommunicator = false
        }
        // Only a Running container is registered with the heartbeat handler, so only that case
        // unregisters it.
        assert(!(prevState == Launching && registeredToContainerHeartbeatHandler), s"$containerId")
        assert(!(prevState == Running && !registeredToContainerHeartbeatHandler), s"$containerId")
        if (prevState == Running) {
          unregisterContainerHeartbeatHandler()
        }
      }

      // No event leads back to Launching, so it needs no action here.
      state match {
        case Running =>
          appContext.sendAppHistoryEvent {
            ContainerStateEvent(containerId, state = Running, appContext.clock.getTime,
              appContext.appAttemptId)
          }
        case Stopping =>
          taskScheduler.handle(TaskSchedulerEventContainerStopRequested(containerId))
        case Completed =>
          appContext.sendAppHistoryEvent {
            ContainerStateEvent(containerId, state = Completed, appContext.clock.getTime,
              appContext.appAttemptId)
          }
        case _ =>
      }
      LOG.info(s"$name transitions from $prevState to $state")
    } else {
      LOG.debug(s"$name stays in $state")
    }
  }

  /**
   * Registration must precede the launch request, so that an attempt assigned as soon as the
   * container starts finds it registered.
   */
  def launchRequest(containerLaunchContext: ContainerLaunchContext): Unit = {
    taskCommunicator.registerContainer(container)
    assert(registerLock.synchronized { registeredToTaskCommunicator }, s"$containerId")
    taskScheduler.containerLauncher.handle(
      ContainerLauncherEventLaunchRequest(container, containerLaunchContext))
  }

  /**
   * Holding registerLock keeps this check atomic with the unregistration in handle(). An attempt
   * that arrives after unregistration is killed instead of being sent to a container that will not
   * run it.
   */
  def registerTaskAttempt(taskAttempt: TaskAttempt): Unit = {
    registerLock.synchronized {
      if (registeredToTaskCommunicator) {
        taskAttempt.dispatch(TaskAttemptEventRegisterToHeartbeatHandler)
        register(taskAttempt)
      } else {
        taskAttempt.dispatch(TaskAttemptEventTAKilledByTaskCommunicator(killedWhileRunningInContainerWorker = false))
      }
    }
  }

  private def register(taskAttempt: TaskAttempt): Unit = {
    // Only resources whose keys were not in the container's initial launch set are sent with the
    // attempt. For example, a task needing {a, b, c} on a container started with {a} ships {b, c}.
    // Local containers ship none.
    val newLocalResources: Map[String, LocalResourceMetaData] = {
      if (isLocalContainer) {
        Map.empty
      } else {
        taskAttempt.task.allLocalResourceMetaDatas -- initLocalResourceKeys
      }
    }
    val containerTask = new ContainerTask(taskAttempt, newLocalResources, containerId)
    taskCommunicator.registerTaskAttempt(containerTask)
    LOG.info(s"$name $taskAttempt assigned with newLocalResources $newLocalResources")
  }

  /**
   * Once the container is unregistered, the kill request is dropped instead of being forwarded.
   */
  def killTaskAttempt(taskAttempt: TaskAttempt, timeoutWithoutLaunch: Boolean): Unit = {
    registerLock.synchronized {
      if (registeredToTaskCommunicator) {
        taskCommunicator.killTaskAttempt(containerId, taskAttempt.taskAttemptId, timeoutWithoutLaunch)
      }
    }
  }

  private def containerLaunched(nodeIdHost: String): AMContainerState = {

    assert(Seq(Launching, Stopping).contains(state), s"$containerId $state")

    // A container stopped before its launch was confirmed still reports its host to the scheduler
    // and trackers. This lets its later completion be reported to them too. It stays in Stopping
    // and never joins the heartbeat handler.
    val newState = state match {
      case Launching =>
        registerToContainerHeartbeatHandler()
        setPhysicalHost(nodeIdHost)
        taskScheduler.handle(TaskSchedulerEventContainerLaunched(containerId, physicalHost))
        notifyLaunchedNodeHostTracker(nodeIdHost)
        LOG.info(s"LaunchedCT $containerId $physicalHost")
        Running

      case Stopping =>
        setPhysicalHost(nodeIdHost)
        taskScheduler.handle(TaskSchedulerEventContainerLaunched(containerId, physicalHost))
        notifyLaunchedNodeHostTracker(nodeIdHost)
        LOG.info(s"Container $containerId launched in state Stopping")
        state

    }

    assert(AMContainer.stateTransition.transition(state, newState)(
      AMContainer.stateTransition.stateRuleToSeq(Launching -> Seq(Running)),
      AMContainer.stateTransition.noStateChange(Stopping)))
    newState
  }

  /**
   * Reads physicalHost, so setPhysicalHost() must run first. Local containers are reported to the
   * node tracker only.
   */
  private def notifyLaunchedNodeHostTracker(nodeIdHost: String): Unit = {
    appContext.dispatchToAmNodeTracker(AMNodeTrackerEventContainerLaunched(
      container, taskScheduler, allocatedNonNativeResource, nodeIdHost))
    if (!isLocalContainer) {
      appContext.dispatchToAmHostTracker(AMHostTrackerEventContainerLaunched(
        containerId, physicalHost))
    }
  }

  /**
   * Order of lookup: use the raw address for local containers or when conversion is off. Otherwise
   * use a cached success, or reuse the raw address if an earlier lookup failed, or else try a
   * reverse lookup. Failures are remembered so the same address is never looked up again.
   */
  private def setPhysicalHost(nodeIdHost: String): Unit = {
    if (isLocalContainer || !taskScheduler.convertContainerAddressToHostName) {
      physicalHost = nodeIdHost
    } else {
      if (AMContainer.physicalHostMap.isDefinedAt(nodeIdHost)) {
        physicalHost = AMContainer.physicalHostMap(nodeIdHost)
      } else if (AMContainer.unknownPhysicalHostSet.contains(nodeIdHost)) {
        physicalHost = nodeIdHost
      } else {
        scala.util.Try {
          // The resolved name is interned, so all containers on the same host share one string
          // instance.
          StringInterner.weakIntern(InetAddress.getByName(nodeIdHost).getHostName)
        }.toOption match {
          case Some(some) =>
            LOG.info(s"$nodeIdHost is mapped to $some")
            AMContainer.physicalHostMap += nodeIdHost -> some
            physicalHost = some
          case None =>
            LOG.warn(s"$nodeIdHost unknown in ${MR3Conf.MR3_KUBERNETES_HOST_ALIASES}")
            AMContainer.unknownPhysicalHostSet += nodeIdHost
            physicalHost = nodeIdHost
        }
      }
    }
  }

  /** Called from handle() after container launch fails. */
  private def containerLaunchFailed(): AMContainerState = {

    assert(Seq(Launching, Stopping).contains(state), s"$containerId $state")

    // The scheduler learns of the failure; the move to Completed then makes handle() unregister a
    // container that was still Launching.
    taskScheduler.handle(TaskSchedulerEventContainerLaunchFailed(containerId))

    val newState = Completed

    assert(AMContainer.stateTransition.transition(state, newState)(
      AMContainer.stateTransition.stateRuleToSeq(Launching -> Seq(Completed)),
      AMContainer.stateTransition.stateRuleToSeq(Stopping -> Seq(Completed))))
    newState
  }

  /** Called from handle() after the container completes. */
  private def containerCompleted(): AMContainerState = {

    assert(Seq(Launching, Running, Stopping).contains(state), s"$containerId $state")

    LOG.info(s"$name containerCompleted(): state = $state")

    // The launcher is told of completion in every prior state, even when the container never
    // launched.
    taskScheduler.containerLauncher.handle(ContainerLauncherEventContainerCompleted(container))

    // The trackers only learn of a container in notifyLaunchedNodeHostTracker(), which runs only
    // after setPhysicalHost(), so only a container with physicalHost set reports completion.
    if (physicalHost != null) {
      appContext.dispatchToAmNodeTracker(AMNodeTrackerEventContainerCompleted(container))
      if (!isLocalContainer) {
        assert(physicalHost != null, s"$containerId")
        appContext.dispatchToAmHostTracker(AMHostTrackerEventContainerCompleted(containerId, physicalHost))
      }
    }

    val newState = Completed

    assert(AMContainer.stateTransition.transition(state, newState)(
      AMContainer.stateTransition.stateRuleToSeq(Launching -> Seq(Completed)),
      AMContainer.stateTransition.stateRuleToSeq(Running -> Seq(Completed)),
      AMContainer.stateTransition.stateRuleToSeq(Stopping -> Seq(Completed))))
    newState
  }

  /**
   * A heartbeat timeout on a Running container triggers a stop request. A repeated timeout while
   * already Stopping changes nothing.
   */
  private def timeout(): AMContainerState = {

    assert(Seq(Running, Stopping).contains(state), s"$containerId $state")

    val newState = state match {
      case Running =>
        assert(registeredToContainerHeartbeatHandler, s"$containerId")
        containerLauncher.handle(ContainerLauncherEventStopRequest(container))
        Stopping
      case Stopping =>
        // The move into Stopping already unregistered the heartbeat, so none can be active here.
        assert(!registeredToContainerHeartbeatHandler, s"$containerId")
        state
    }

    assert(AMContainer.stateTransition.transition(state, newState)(
      AMContainer.stateTransition.stateRuleToSeq(Running -> Seq(Stopping)),
      AMContainer.stateTransition.noStateChange(Stopping)))
    newState
  }

  private def containerStopRequest(): AMContainerState = {

    assert(Seq(Launching, Running, Stopping).contains(state), s"$containerId $state")

    // Launching and Running both send one stop request and move to Stopping. Further stop requests
    // while Stopping are ignored, so the launcher sees at most one.
    val newState = state match {
      case Launching | Running =>
        LOG.warn("Sending StopRequest in containerStopRequest()")
        containerLauncher.handle(ContainerLauncherEventStopRequest(container))
        Stopping
      case Stopping =>
        state
    }

    assert(AMContainer.stateTransition.transition(state, newState)(
      AMContainer.stateTransition.stateRuleToSeq(Launching -> Seq(Stopping)),
      AMContainer.stateTransition.stateRuleToSeq(Running -> Seq(Stopping)),
      AMContainer.stateTransition.noStateChange(Stopping)))
    newState
  }

  /**
   * Never changes state, so handle() only logs at debug level after this returns.
   */
  private def notifyNoMoreTaskAttempts(): AMContainerState = {

    assert(Seq(Launching, Running, Stopping).contains(state), s"$containerId $state")

    // TODO Do we really need to notify a Launching container?
    state match {
      // Launching and Running are the states in which the container is still registered with the
      // task communicator. In Stopping it has already been unregistered, so nothing is sent.
      case Launching | Running => taskCommunicator.notifyNoMoreTaskAttempts(containerId)
      case Stopping =>
    }

    val newState = state

    assert(AMContainer.stateTransition.transition(state, newState)(
      AMContainer.stateTransition.noStateChange(state)))
    newState
  }

  /**
   * Dropped once the container is unregistered, the same as killTaskAttempt().
   */
  def workerVertexDestComplete(vertexId: VertexID): Unit = {
    registerLock.synchronized {
      if (registeredToTaskCommunicator) {
        taskCommunicator.workerVertexDestComplete(containerId, vertexId)
      }
    }
  }

  /** Ensure to call this only once for this container. */
  private def registerToContainerHeartbeatHandler(): Unit = {
    assert(!registeredToContainerHeartbeatHandler, s"$containerId")
    appContext.containerHeartbeatHandler.register(containerId)
    registeredToContainerHeartbeatHandler = true
  }

  private def unregisterContainerHeartbeatHandler(): Unit = {
    assert(registeredToContainerHeartbeatHandler, s"$containerId")
    appContext.containerHeartbeatHandler.unregister(containerId)
    registeredToContainerHeartbeatHandler = false
  }
}

private[container] object AMContainer {
  val LOG = Logger(LoggerFactory.getLogger(classOf[AMContainer].getSimpleName))

  /**
   * Used only inside assertions, to check each move against the rules listed at the call site.
   */
  val stateTransition = new StateTransition[AMContainerState.Value]("AMContainer")

  /**
   * Maps a container address to its resolved host name. It is shared by every container, so each
   * address is resolved at most once.
   */
  val physicalHostMap = mutable.HashMap.empty[String, String] // InetAddress -> hostname
  /**
   * Addresses whose lookup failed; setPhysicalHost() uses the raw address for them and never
   * retries the lookup.
   */
  val unknownPhysicalHostSet = mutable.Set.empty[String]
}
