/*
 * Runs one task attempt as a state machine: New, StartWait, Running, then Stopping or one of the
 * final states Succeeded, Failed and Killed. Every event enters through handle(), which takes a
 * snapshot of the state into curState and passes the event to a transition method. That method
 * asserts which source states it accepts and returns the next state, and handle() stores it. When
 * the state changes, handle() reacts: it unregisters from the heartbeat handler when leaving
 * Running, asks the task scheduler to kill the attempt on entering Stopping, and calls finished()
 * and sends a history event on reaching a final state. handleLock guards the state and container
 * fields, and progressLock guards the counters and statistics.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.common.{EventHandler, Logger}
import com.pelbevex.mr3.common.StateTransition
import com.pelbevex.mr3.container.{Container, ContainerID}
import com.pelbevex.mr3.dag.TaskAttempt.LOG
import com.pelbevex.mr3.dag.TaskAttempt.stateTransition.stateRuleToSeq
import com.pelbevex.mr3.history.TaskAttemptStateEvent
import com.pelbevex.mr3.scheduler.TaskSchedulerEventTaskAttemptKillRequest
import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.dag.TaskAttemptState.TaskAttemptState
import com.pelbevex.mr3.worker.{TaskRunnerEventTaskCompleted, TaskRunnerEventTaskFailed, TaskRunnerEventTaskStatusUpdate, TaskRunnerEventTaskSucceeded, TaskRunnerMessage}
import org.apache.hadoop.yarn.api.records.NodeId
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.concurrent.duration.Duration

private[mr3] trait TaskAttempt extends EventHandler[TaskAttemptEvent] {
  def taskAttemptId: TaskAttemptID

  def task: Task

  def taskResource: MR3Resource

  def startTime: Long

  /** @return true if state is StartWait or Running */
  def isStartWaitOrRunning: Boolean

  /** @return Some(containerID) if containerID is assigned */
  def getAssignedContainerID: Option[ContainerID]

  def getCounters: Option[TezCounters]

  def getStatistics: Option[TaskStatistics]

  def terminate(): Unit

  def dispatch(event: TaskAttemptEvent): Unit

  def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit

  def isDaemon: Boolean
}

private[dag] object TaskAttempt {
  /**
   * One logger is shared by all attempts and named after the trait's simple class name.
   */
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[TaskAttempt].getSimpleName))

  /**
   * A single checker is shared by all attempts; each transition method asserts its (from, to) pair
   * against a table of allowed moves.
   */
  val stateTransition = new StateTransition[TaskAttemptState.Value]("TaskAttempt")
}

private[mr3] object TaskAttemptState extends Enumeration {
  type TaskAttemptState = Value

  val New, StartWait, Running,
  Succeeded, Failed,
  Stopping, Killed
  = Value

  /**
   * Only Running and the three final states are matched; passing New, StartWait or Stopping throws
   * a MatchError.
   */
  def toHistoryEventType(state: TaskAttemptState.Value): String = {
    state match {
      case Running => "TASK_ATTEMPT_STARTED"
      case Succeeded => "TASK_ATTEMPT_FINISHED"
      case Failed => "TASK_ATTEMPT_FINISHED"
      case Killed => "TASK_ATTEMPT_FINISHED"
    }
  }
}

private[dag] abstract class BaseTaskAttempt(val taskAttemptId: TaskAttemptID,
                                            appContext: AppContext)
  extends TaskAttempt {

  def name = s"$taskAttemptId"

  def task: Task

  def taskResource: MR3Resource

  /**
   * Read once from the application clock at construction and reported as the start time in every
   * history event.
   */
  val startTime = appContext.clock.getTime()

  /**
   * Guards state and containerId, so that reads from other threads see a consistent value.
   */
  private[this] val handleLock = new Object

  /**
   * A separate lock for counters and statistics, so progress readers never wait on handleLock.
   */
  private[this] val progressLock = new Object

  /**
   * True only between registerToTaskHeartbeatHandler() and unregisterFromTaskHeartbeatHandler();
   * several transitions assert on it.
   */
  protected[this] var registeredToTaskHeartbeatHandler: Boolean = false

  /** set by
    *  [[taskAttemptKilledByTaskCommunicator()]]
    */
  protected var sendTaskSchedulerEventTaskAttemptFinishedIfKilled: Boolean = false

  /** set by handle() */
  protected var killedByTaskCommunicator: Boolean = false

  /** set by handle() */
  protected var killedWhileRunning: Boolean = false

  protected var nodeId: Option[NodeId] = None

  /**
   * Set in the same step as nodeId, so it is defined whenever nodeId is.
   */
  private[this] var logicalHost: Option[String] = None

  /**
   * set by timeout()
   * if timeout() is invoked for StartWait
   */
  private[this] var timeoutWithoutLaunch: Boolean = false


  /**
   * The authoritative state, read and written only under handleLock; curState is just the snapshot
   * handle() takes of it.
   */
  private[this] var state: TaskAttemptState = TaskAttemptState.New

  private[this] var containerId: Option[ContainerID] = None

  private[this] var counters: Option[TezCounters] = None

  private[this] var taskStatistics: Option[TaskStatistics] = None

  /**
   * Set at the start of handle() and read by the transition methods, so those methods are valid
   * only when called from handle().
   */
  protected var curState: TaskAttemptState = TaskAttemptState.New

  private[this] val prime = 11239
  /**
   * Computed once from the attempt ID; for an ID hash of 1 this gives 11239 + 11239 * 1 = 22478,
   * and larger products wrap around on Int overflow.
   */
  override val hashCode: Int = prime + prime * taskAttemptId.hashCode

  protected def hintHostsToRemoveWhenFailedKilled: Seq[String] = {
    // logicalHost.get cannot fail here, because setContainer assigns nodeId and logicalHost
    // together; with no container assigned the result is empty.
    if (nodeId.isDefined) {
      Container.hintHosts(nodeId.get, logicalHost.get)
    } else {
      Seq.empty
    }
  }

  private def taskScheduler = task.taskScheduler

  /////////////////////////////////////////////////////////////////////////////
  //
  // implements TaskAttempt
  //
  /////////////////////////////////////////////////////////////////////////////

  override def isStartWaitOrRunning: Boolean =
    handleLock synchronized {
      state == TaskAttemptState.StartWait || state == TaskAttemptState.Running
    }

  override def getAssignedContainerID: Option[ContainerID] =
    handleLock synchronized {
      containerId
    }

  override def getCounters: Option[TezCounters] = progressLock synchronized { counters }

  override def getStatistics: Option[TaskStatistics] = progressLock synchronized { taskStatistics }

  /**
   * Delegates to stopHandler() and changes no state of this attempt.
   */
  override def terminate(): Unit = {
    stopHandler()
  }

  override def dispatch(event: TaskAttemptEvent): Unit

  override def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit

  protected def getState: TaskAttemptState =
    handleLock synchronized { state }

  /**
   * Returns its argument, so each case in handle() can store the state and yield it as the arm's
   * value in one expression.
   */
  protected def setState(newState: TaskAttemptState): TaskAttemptState = {
    handleLock synchronized { state = newState }
    newState
  }

  private def setContainer(remoteContainer: Container): Unit = {
    handleLock synchronized {
      // The first container assigned wins; assigning the same container again does nothing, while
      // a different container ID fails the assertion.
      assert(containerId.isEmpty || containerId.get == remoteContainer.getId,
        s"$taskAttemptId ${containerId.get} ${remoteContainer.getId}")
      if (containerId.isEmpty) {
        containerId = Some(remoteContainer.getId)
        nodeId = Some(remoteContainer.getNodeId)
        logicalHost = Some(remoteContainer.getLogicalHost)
      }
    }
  }

  override def handle(event: TaskAttemptEvent): Unit = {
    curState = getState
    // Events that arrive after a final state are dropped silently, so late messages cannot reopen
    // a finished attempt.
    if (curState == TaskAttemptState.Succeeded ||
        curState == TaskAttemptState.Failed ||
        curState == TaskAttemptState.Killed) {
      // in final state
      return
    }

    // Filled only for a completion event and then handed to finished(); for every other event both
    // stay None.
    var diagnosticIsFatal = Option.empty[(String,Boolean)]
    var finalDuration = Option.empty[Duration]

    val newState = event match {
      case launched: TaskAttemptEventTALaunched =>
        val st = taskAttemptLaunched(launched.remoteContainer)
        // The state is stored before notifyLaunched(), so the subclass already sees Running (or
        // Stopping) when notified.
        setState(st)
        notifyLaunched()
        st

      case completed: TaskAttemptEventTACompleted =>
        val (st, diagnosticIsFatalInFinalMsg) = taskAttemptCompleted(completed.finalMsg)
        diagnosticIsFatal = diagnosticIsFatalInFinalMsg
        finalDuration = Some(completed.duration)
        setState(st)

      case TaskAttemptEventTAKilledByTaskScheduler =>
        setState(taskAttemptKilledByTaskScheduler())

      case communicator: TaskAttemptEventTAKilledByTaskCommunicator =>
        // The transition runs before the flags are set, so it still sees the values left by
        // earlier events.
        val st = taskAttemptKilledByTaskCommunicator(communicator.killedWhileRunningInContainerWorker)
        killedByTaskCommunicator = true
        killedWhileRunning = communicator.killedWhileRunningInContainerWorker
        setState(st)

      case statusUpdate: TaskAttemptEventStatusUpdate =>
        setState(this.statusUpdate(statusUpdate.statusUpdateMsg))

      case killRequest: TaskAttemptEventKillRequest =>
        setState(this.killRequest(killRequest.cause))

      case TaskAttemptEventTimeout =>
        setState(timeout())

      case inputReadError: TaskAttemptEventInputReadError =>
        setState(this.inputReadError(
          inputReadError.inputName,
          inputReadError.destInputIndex,
          inputReadError.version,
          inputReadError.diagnostics))

      case TaskAttemptEventRegisterToHeartbeatHandler => setState(registerToTaskHeartbeatHandler())
    }

    // Reactions happen only on a real change; a move that keeps the same state, such as Stopping
    // to Stopping, triggers nothing.
    if (curState != newState) {
      if (curState == TaskAttemptState.Running) {
        // The attempt stays registered for as long as it is Running. Paths that leave StartWait
        // (timeout, kill by the communicator) unregister on their own, and the scheduler kill from
        // StartWait asserts that no registration exists.
        unregisterFromTaskHeartbeatHandler()
      }
      newState match {
        case TaskAttemptState.Running =>
        case TaskAttemptState.Stopping =>
          // Entering Stopping makes the scheduler kill the attempt; the flag tells it whether the
          // attempt timed out before it was ever launched.
          taskScheduler.handle(
            new TaskSchedulerEventTaskAttemptKillRequest(this, timeoutWithoutLaunch))
        case TaskAttemptState.Succeeded | TaskAttemptState.Failed | TaskAttemptState.Killed =>
          // finished() runs before the history event; the event reads the counters afterwards, so
          // they reflect the last status update.
          finished(newState, diagnosticIsFatal, finalDuration)

          appContext.sendTaskHistoryEvent(TaskAttemptStateEvent(taskAttemptId, newState,
            appContext.clock.getTime(), /* finishedTime */
            Some(startTime),
            newState == TaskAttemptState.Succeeded, /* isSucceeded */
            nodeId,
            containerId, /* containerId */
            getCounters))
      }
      LOG.debug(s"$name transitions from $curState to $newState")
    }
  }

  protected def notifyLaunched(): Unit

  /** External kill request */
  protected def killRequest(cause: String): TaskAttemptState

  /** All active TaskAttempt's call finished() in the end */
  protected def finished(finalState: TaskAttemptState,
                         diagnosticIsFatal: Option[(String,Boolean)],
                         finalDuration: Option[Duration]): Unit

  /////////////////////////////////////////////////////////////////////////////
  //
  // Internal state transition
  //
  /////////////////////////////////////////////////////////////////////////////

  /** StartWait -> Running
    * or Stopping -> Stopping
    */
  protected def taskAttemptLaunched(remoteContainer: Container): TaskAttemptState = {
    // A launch is accepted only while waiting to start or after a stop was already requested.
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")
    val newState = curState match {
      case TaskAttemptState.StartWait =>
        setContainer(remoteContainer)
        assert(registeredToTaskHeartbeatHandler, s"$taskAttemptId")
        TaskAttemptState.Running

      case TaskAttemptState.Stopping =>
        // The container is recorded even while stopping, so the failure host hints and the history
        // event can name where the attempt ran.
        setContainer(remoteContainer)
        LOG.warn(s"$name: ignore TaskAttemptEventTALaunched in TaskAttemptState.Stopping")
        curState
    }
    assert(TaskAttempt.stateTransition.transition(curState, newState)(
      TaskAttemptState.StartWait -> Seq(TaskAttemptState.Running),
      TaskAttempt.stateTransition.noStateChange(TaskAttemptState.Stopping)
    ))
    newState
  }

  /**
   * StartWait -> KILLED
   * Running -> KILLED
   * Stopping -> KILLED
   */
  protected def taskAttemptKilledByTaskScheduler(): TaskAttemptState = {
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")
    if (curState == TaskAttemptState.StartWait) {
      // A scheduler kill from StartWait is expected only before any heartbeat registration, since
      // this path never unregisters.
      assert(!registeredToTaskHeartbeatHandler, s"$taskAttemptId")
    }
    val newState = TaskAttemptState.Killed
    assert(TaskAttempt.stateTransition.transition(curState, newState)(
      TaskAttemptState.StartWait -> Seq(TaskAttemptState.Killed),
      TaskAttemptState.Running -> Seq(TaskAttemptState.Killed),
      TaskAttemptState.Stopping -> Seq(TaskAttemptState.Killed)))
    newState
  }

  /**
   * Running -> Succeeded (success)
   * Running -> Failed (failure)
   * Stopping -> Killed
   */
  protected def taskAttemptCompleted(finalMsg: TaskRunnerMessage[TaskRunnerEventTaskCompleted])
    : (TaskAttemptState, Option[(String,Boolean)]) = {

    assert(Seq(TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    // In Stopping, any completion counts as Killed whatever its outcome, because a kill was
    // already requested; only a completion in Running yields Succeeded or Failed.
    val (newState, diagnosticIsFatal) = if (curState == TaskAttemptState.Running) {
      finalMsg.event match {
        case TaskRunnerEventTaskSucceeded =>
          (TaskAttemptState.Succeeded, None)

        case failed: TaskRunnerEventTaskFailed =>
          (TaskAttemptState.Failed, Some((failed.diagnostic, failed.isFatal)))
      }
    } else {
      (TaskAttemptState.Killed, None)
    }

    assert(TaskAttempt.stateTransition.transition(curState, newState)(
      TaskAttemptState.Running -> Seq(TaskAttemptState.Succeeded, TaskAttemptState.Failed),
      TaskAttemptState.Stopping -> Seq(TaskAttemptState.Killed)))

    (newState, diagnosticIsFatal)
  }

  /**
   * StartWait -> Killed (killedWhileRunningInContainerWorker = false)
   * Running -> Killed
   * Stopping -> Killed
   */
  protected def taskAttemptKilledByTaskCommunicator(killedWhileRunningInContainerWorker: Boolean):
    TaskAttemptState = {
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    // The flag is true when the kill comes from StartWait or Running, and false from Stopping,
    // whose entry already sent the scheduler a kill request.
    val newState = if (curState == TaskAttemptState.StartWait) {
      // From StartWait the attempt never reached a container worker, so it cannot have been killed
      // while running there.
      assert(!killedWhileRunningInContainerWorker, s"$taskAttemptId")
      if (registeredToTaskHeartbeatHandler) {
        unregisterFromTaskHeartbeatHandler()
      }
      sendTaskSchedulerEventTaskAttemptFinishedIfKilled = true
      TaskAttemptState.Killed
    } else if (curState == TaskAttemptState.Running) {
      sendTaskSchedulerEventTaskAttemptFinishedIfKilled = true
      TaskAttemptState.Killed
    } else {
      sendTaskSchedulerEventTaskAttemptFinishedIfKilled = false
      TaskAttemptState.Killed
    }

    assert(TaskAttempt.stateTransition.transition(curState, newState)(
      TaskAttemptState.StartWait -> Seq(TaskAttemptState.Killed),
      TaskAttemptState.Running -> Seq(TaskAttemptState.Killed),
      TaskAttemptState.Stopping -> Seq(TaskAttemptState.Killed)))
    newState
  }

  /**
   * Running -> Running
   * Stopping -> Stopping
   */
  protected def statusUpdate(statusUpdateMsg: TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate])
    : TaskAttemptState = {

    assert(Seq(TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    // Progress is kept only while Running; updates that arrive in Stopping are discarded.
    if (curState == TaskAttemptState.Running) {
      progressLock synchronized {
        counters = Some(statusUpdateMsg.event.counters)
        taskStatistics = Some(statusUpdateMsg.event.taskStatistics)
      }
    }

    val newState = curState
    assert(TaskAttempt.stateTransition.transition(curState, newState)(
      TaskAttempt.stateTransition.noStateChange(TaskAttemptState.Running, TaskAttemptState.Stopping)))
    newState
  }

  /**
   * StartWait -> Stopping
   * Running -> Stopping
   * Stopping -> Stopping
   */
  protected def timeout(): TaskAttemptState = {
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    LOG.warn(s"$name: timeout received")
    // A timeout in StartWait means the attempt never launched; it records that, then unregisters
    // itself, because handle() unregisters only when leaving Running.
    val newState = if (curState == TaskAttemptState.StartWait) {
      timeoutWithoutLaunch = true
      unregisterFromTaskHeartbeatHandler()
      TaskAttemptState.Stopping
    } else if (curState == TaskAttemptState.Running) {
      TaskAttemptState.Stopping
    } else {
      // A repeated timeout while already Stopping changes nothing, so handle() sends no second
      // kill request.
      curState
    }
    assert(TaskAttempt.stateTransition.transition(curState, newState)(
      TaskAttemptState.StartWait -> Seq(TaskAttemptState.Stopping),
      TaskAttemptState.Running -> Seq(TaskAttemptState.Stopping),
      TaskAttempt.stateTransition.noStateChange(TaskAttemptState.Stopping)))
    newState
  }

  protected def inputReadError(inputName: String, destInputIndex: Int, version: Int, diagnostics: String)
    : TaskAttemptState

  /**
   * StartWait -> StartWait
   * Stopping -> Stopping
   */
  private def registerToTaskHeartbeatHandler(): TaskAttemptState = {
    assert(Seq(TaskAttemptState.StartWait, TaskAttemptState.Stopping).contains(curState), s"$taskAttemptId $curState")

    // Registration happens only in StartWait; in Stopping the request is ignored, and the
    // assertion checks that no registration was made earlier.
    val newState = if (curState == TaskAttemptState.StartWait) {
      assert(!registeredToTaskHeartbeatHandler, s"$taskAttemptId")
      LOG.info(s"$name: Registering to HeartbeatHandler")
      appContext.taskHeartbeatHandler.register(taskAttemptId)
      registeredToTaskHeartbeatHandler = true
      TaskAttemptState.StartWait
    } else {
      assert(!registeredToTaskHeartbeatHandler, s"$taskAttemptId")
      TaskAttemptState.Stopping
    }
    assert(TaskAttempt.stateTransition.transition(curState, newState)(
      TaskAttempt.stateTransition.noStateChange(TaskAttemptState.StartWait, TaskAttemptState.Stopping)))
    newState
  }

  /**
   * Callers must check that the attempt is registered first, since a second unregister fails the
   * assertion.
   */
  protected def unregisterFromTaskHeartbeatHandler(): Unit = {
    assert(registeredToTaskHeartbeatHandler, s"$taskAttemptId")
    LOG.info(s"$name: Unregistering from HeartbeatHandler")
    appContext.taskHeartbeatHandler.unregister(taskAttemptId)
    registeredToTaskHeartbeatHandler = false
  }

  override def toString(): String = s"$taskAttemptId"
}
