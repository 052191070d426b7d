package com.pelbevex.mr3.dag

import com.pelbevex.mr3._
import com.pelbevex.mr3.api._
import com.pelbevex.mr3.api.RuntimeEnv.{RouteEvent, TaskSpec}
import com.pelbevex.mr3.api.common.{AMDestMetaData, EventHandler, LogicalOutputDestLogicalInputMetaData, LogicalOutputMetaData, RootInputMetaData, ToProcessorMetaData}
import com.pelbevex.mr3.api.dag.TaskLocationHint
import com.pelbevex.mr3.api.{EventFromVertexManagerToLogicalInput => RootInputEvent}
import com.pelbevex.mr3.api.{EventToProcessor => ProcessorEvent}
import com.pelbevex.mr3.api.{worker => drvapi}
import org.apache.hadoop.yarn.api.records.NodeId
import org.apache.tez.common.counters.TezCounters
import com.pelbevex.mr3.common.{Message, SyncHandling}
import com.pelbevex.mr3.communicator.LocalResourceMetaData
import com.pelbevex.mr3.history.TaskStateEvent
import com.pelbevex.mr3.master.AMNodeTrackerEventTaskAttemptCompleted
import com.pelbevex.mr3.scheduler.{TaskAttemptLaunchRequest, TaskAttemptRerunRequest, TaskScheduler, TaskSchedulerEventTaskAttemptFinished, TaskSchedulerEventTaskAttemptRerunRequest}

import scala.collection.mutable
import scala.concurrent.duration.Duration

/**
 * Represent an occurrence of running the processor on a task. Task may have multiple attempts.
 */
private[mr3] trait WorkerTask extends Task with EventHandler[WorkerTaskEvent] {
  def vertex: WorkerVertex

  /**
   * Try launching the first attempt for the task. The first call will succeed, and the subsequent
   * calls are expected to return None.
   */
  def tryLaunchTask(
    taskSpec: (drvapi.TaskSpec, TaskSpec),
    taskLocationHint: TaskLocationHint): Option[TaskAttemptLaunchRequest[TaskLocationHint]]

  /**
   * Batch AM events for fault tolerance.
   */
  def registerEventFromVertexManagerToLogicalInput(
      messages: Iterable[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]): Unit

  def registerEventToLogicalInput(
      message: (RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)): Unit

  def registerRangeEventToLogicalInput(
      messages: Iterable[(RuntimeEnv.RouteEvent, LogicalOutputMetaData)]): Unit

  /**
   * Request for committing output of the attempt by the task.
   *
   * Return true if the task is in Running state and the attempt is allowed to commit.
   * It guarantees that at most one TaskAttempt will get true. Once this method returns true
   * to a TaskAttempt, consecutive calls for it will return true while it is running.
   *
   * @param taskAttemptId The unique identifier of TaskAttempt
   */
  def canCommit(taskAttemptId: TaskAttemptID): Boolean

  def getSuccessfulTaskAttempt: Option[WorkerTaskAttempt]

  /**
   * Return whether the task can be killed.
   */
  def canKill: Boolean

  /**
   * Invalidate output by TaskAttempt that belongs to the task and was succeeded previously.
   * The messages of the task whose source task on the given edge is srcTaskIndex are replaced
   * by an empty event.
   *
   * @param edge The Edge instance that connects the task to the next vertex
   * @param inputName The LogicalInput name bound to the LogicalOutput
   * @param srcTaskIndex The task index of the TaskAttempt that produces the LogicalOutput
   * @param version The version of the TaskAttempt
   */
  @throws[Exception]
  def invalidateTaskAttemptOutput(
      edge: Edge, inputName: String, srcTaskIndex: Int, version: Int): Unit
}

private[dag] object WorkerTask {
  def apply(
      vertexId: VertexID,
      taskIndex: Int,
      appContext: AppContext,
      vertex: WorkerVertex): WorkerTask = {

    // SyncHandling supplies startHandler and stopHandler. handle() relies on it so that curState
    // and the counters written outside handleLock are only changed from the handler.
    val task = new WorkerTaskImpl(
      com.pelbevex.mr3.common.TaskID.newInstance(vertexId, taskIndex),
      appContext,
      vertex) with SyncHandling[WorkerTaskEvent]

    // Enable message processing of the event handler
    task.startHandler()

    task
  }
}

/**
 * Represents an occurrence of running the processor on a task.
 * Multiple TaskAttempt instances handle the fault tolerance of the task.
 *
 * @param taskId The TaskID instance
 * @param appContext The AppContext instance
 * @param vertex The vertex to which the task belongs
 */
private[dag] abstract class WorkerTaskImpl(
    val taskId: TaskID,
    appContext: AppContext,
    val vertex: WorkerVertex)
  extends WorkerTask {

  import Task._
  import TaskState.{TaskState => TaskState}

  /**
   * Guards the TaskAttempt bookkeeping: taskAttemptViews, the attempt counters read by the
   * invariant checks, commitTaskAttemptId, lastSuccessfulTaskAttemptId and state. The message
   * buffers use messageLock instead, so registering or reading events never waits on task state
   * handling.
   */
  private[this] val handleLock = new Object

  private[this] var lastLaunchTime: Long = _
  private[this] var numSucceededAttempts: Int = 0
  private[this] var numFailedAttempts: Int = 0
  private[this] var numKilledWhileRunningAttempts: Int = 0
  private[this] var lastTaskFinalReport: Option[TaskFinalReport] = None
  private[this] var prevFailedHosts: Seq[String] = Seq.empty

  /**
   * Diagnostic messages.
   */
  private[this] var diagnostic: Seq[String] = Seq.empty

  private[this] var taskAttemptIdIdsRerun: Seq[Int] = Seq.empty

  private[this] var state = TaskState.New

  // Init fields
  // ------------------------------------------------------------------------------------------

  private[this] var startTime: Long = 0L

  /**
   * The TaskSpec instance used as the basis for generating TaskSpec for TaskAttempts.
   * Set when the first TaskAttempt is launched.
   */
  private[this] var baseTaskSpec: (drvapi.TaskSpec, TaskSpec) = _

  /**
   * The TaskLocationHint instance used as the basis for generating TaskLocationHint for
   * TaskAttempts. Set when the first TaskAttempt is launched.
   */
  private[this] var baseTaskLocationHint: TaskLocationHint = _

  /**
   * TaskAttemptViews are accessed with synchronization on handleLock.
   */
  private[this] var numActiveAttempts: Int = 0
  private[this] val taskAttemptViews = mutable.Map.empty[TaskAttemptID, TaskAttemptView]

  /**
   * Tracks the latest TaskAttemptID that has successfully completed.
   * None if no TaskAttempt has completed yet, or after a rerun request resets it.
   */
  private[this] var lastSuccessfulTaskAttemptId: Option[TaskAttemptID] = None

  /**
   * Set and cleared together with lastSuccessfulTaskAttemptId, and used to report the reset
   * success to the node tracker.
   */
  private[this] var lastSuccessfulTaskAttemptNodeId: Option[NodeId] = None

  /**
   * The TaskAttemptID for which canCommit() has returned true.
   * Reset when that TaskAttempt fails or is killed, or when the successful TaskAttempt is reset.
   * setSuccessfulTaskAttemptId() does not change the value of this variable.
   */
  private[this] var commitTaskAttemptId: Option[TaskAttemptID] = None

  /**
   * The TaskAttemptID of the last TaskAttempt Created.
   */
  private[this] var lastCreatedTaskAttemptId: Option[TaskAttemptID] = None

  // Event messages to be sent to processors
  private[this] val messageLock = new Object

  /**
   * ProtoMessages of the task, kept for fault tolerance and returned by getMessages()
   */
  private[this] var protoMessagesToSend =
    // Route events for logical inputs, one entry per registration. They are kept so that rerun
    // attempts can read them from offset 0.
    new mutable.ArrayBuffer[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)]

  private[this] var eventMessagesToSend =
    new mutable.ArrayBuffer[Message[UserCodeEvent, AMDestMetaData]]

  // ------------------------------------------------------------------------------------------
  // Init fields end

  def name: String = s"[${vertex.seedName}]$taskId"

  def containerContext: ContainerContext = vertex.defaultContainerContext

  def allLocalResourceMetaDatas: Map[String, LocalResourceMetaData] = {
    vertex.dag.localResourceMetaDatas
  }

  def containerGroupId: ContainerGroup.ID = vertex.containerGroup.id

  def taskScheduler: TaskScheduler = vertex.containerGroup.taskScheduler

  override def toString(): String = s"$taskId"

  /**
   * Killed attempts are left out of the count that is compared with maxFailedTaskAttempts.
   */
  private def numValidTaskAttempts(numActiveTaskAttempts: Int): Int = {
    numActiveTaskAttempts + numSucceededAttempts + numFailedAttempts
  }

  private def numAttemptsState: String = {
    s"succeeded/failed/killed = $numSucceededAttempts/$numFailedAttempts/$numKilledWhileRunningAttempts"
  }

  /**
   * Get the consecutive task events to send from the given offset.
   *
   * @param fromProtoId The next offset of proto-messages to get. (The proto-message instance
   *                    could contain multiple messages.)
   * @param fromEventId The next offset of event-messages to get.
   * @param maxEventsToGet The maximum number of messages to return
   * @return (protoMessages, nextProtoId, eventMessages, nextEventId) tuple
   *         protoMessages: The result sequence of proto-messages.
   *         nextProtoId: The next offset for proto-messages (fromProtoId + protoMessages.size).
   *         eventMessages: The result sequence of event-messages.
   *         nextEventId: The next offset for event-messages (fromEventId + eventMessages.size).
   */
  def getMessages(
      fromProtoId: Int,
      fromEventId: Int,
      maxEventsToGet: Int)
    : (Iterable[(RouteEvent, LogicalOutputDestLogicalInputMetaData)], Int,
       Iterable[Message[UserCodeEvent, AMDestMetaData]], Int) = {

    // maxEventsToGet limits each buffer on its own, so up to twice that many messages can come
    // back. Slicing past the end yields fewer entries. Example: protoMessagesToSend has 8 entries,
    // fromProtoId = 5 and maxEventsToGet = 10 give 3 proto-messages and nextProtoId = 8.
    messageLock.synchronized {
      val protoMsgs = protoMessagesToSend.slice(fromProtoId, fromProtoId + maxEventsToGet)
      val eventMsgs = eventMessagesToSend.slice(fromEventId, fromEventId + maxEventsToGet)
      (protoMsgs, fromProtoId + protoMsgs.size, eventMsgs, fromEventId + eventMsgs.size)
    }
  }

  /**
   * @return The TaskSpec instance which is used as the basis for generating TaskSpec for
   *         TaskAttempts of the task
   */
  override def getTaskSpec: (drvapi.TaskSpec, TaskSpec) = {
    handleLock.synchronized {
      baseTaskSpec
    }
  }

  /**
   * @param taskAttemptId The TaskAttemptID instance
   * @return The WorkerTaskAttempt instance associated to the given TaskAttemptID
   */
  override def getTaskAttempt(taskAttemptId: TaskAttemptID): Option[WorkerTaskAttempt] = {
    handleLock.synchronized {
      taskAttemptViews.get(taskAttemptId).map(_.taskAttempt)
    }
  }

  /**
   * @return The TezCounters instance returned from the successful attempt, or a TezCounters
   *         instance from the last created attempt
   */
  override def getCounters: Option[TezCounters] = {
    handleLock.synchronized {
      // Counters come from the successful attempt first, then from the attempt allowed to commit.
      // Otherwise they come from the most recently created attempt, which may still be running.
      val taskAttemptId = if (lastSuccessfulTaskAttemptId.isEmpty) {
        commitTaskAttemptId
      } else {
        lastSuccessfulTaskAttemptId
      }

      val result = if (taskAttemptId.isEmpty) {
        None
      } else {
        taskAttemptViews(taskAttemptId.get).taskAttempt.getCounters
      }

      if (result.isEmpty && lastCreatedTaskAttemptId.nonEmpty) {
        taskAttemptViews(lastCreatedTaskAttemptId.get).taskAttempt.getCounters
      } else {
        result
      }
    }
  }

  override def getStatistics: Option[TaskStatistics] = {
    handleLock.synchronized {
      // Same fallback order as getCounters: successful attempt, then committing attempt, then last
      // created attempt.
      val taskAttemptId = if (lastSuccessfulTaskAttemptId.isEmpty) {
        commitTaskAttemptId
      } else {
        lastSuccessfulTaskAttemptId
      }

      val result = if (taskAttemptId.isEmpty) {
        None
      } else {
        taskAttemptViews(taskAttemptId.get).taskAttempt.getStatistics
      }

      if (result.isEmpty && lastCreatedTaskAttemptId.nonEmpty) {
        taskAttemptViews(lastCreatedTaskAttemptId.get).taskAttempt.getStatistics
      } else {
        result
      }
    }
  }

  override def terminate(): Unit = {
    handleLock.synchronized {
      // Attempts are terminated under handleLock. The event handler is stopped after the lock is
      // released.
      taskAttemptViews.values.foreach(_.taskAttempt.terminate())
    }

    stopHandler()
  }

  // ---------------------------------------------------------------------------------------------
  // Implementation for WorkerTask
  // ---------------------------------------------------------------------------------------------

  /**
   * Try launching the first attempt for the task. The first call will succeed, and the subsequent
   * calls are expected to return None.
   *
   * @param taskSpec A pair of TaskSpec, which serves as the basis for generating TaskSpec for
   *                 the TaskAttempts
   * @param taskLocationHint The TaskLocationHint of the first TaskAttempt.
   * @return TaskAttemptLaunchRequest
   */
  def tryLaunchTask(
      taskSpec: (drvapi.TaskSpec, TaskSpec),
      taskLocationHint: TaskLocationHint)
    : Option[TaskAttemptLaunchRequest[TaskLocationHint]] = {

    handleLock.synchronized {
      // Only the first call launches. Once the state leaves New, every later call returns None
      // without replacing baseTaskSpec or baseTaskLocationHint.
      if (state != TaskState.New) {
        LOG.warn(s"WorkerTask.tryLaunchTask() ignored: $taskId")
        return None
      }

      // Update fields
      baseTaskSpec = taskSpec
      // Both base fields must be set before launchTaskAttempt(), which asserts that they are
      // non-null.
      baseTaskLocationHint = taskLocationHint

      // Launch the first attempt
      val taskAttemptLaunchRequest: TaskAttemptLaunchRequest[TaskLocationHint] = launchTaskAttempt()

      state = TaskState.Running

      startTime = appContext.clock.getTime()

      Some(taskAttemptLaunchRequest)
    }
  }

  override def registerEventToProcessor(
      messages: Iterable[Message[ProcessorEvent, ToProcessorMetaData.type]])
    : Unit = {

    messageLock.synchronized {
      eventMessagesToSend ++= messages
    }
  }

  def registerEventFromVertexManagerToLogicalInput(
      messages: Iterable[Message[RootInputEvent, RootInputMetaData]])
    : Unit = {

    messageLock.synchronized {
      eventMessagesToSend ++= messages
    }
  }

  def registerEventToLogicalInput(
      message: (RouteEvent, LogicalOutputDestLogicalInputMetaData))
    : Unit = {

    messageLock.synchronized {
      protoMessagesToSend += message
    }
  }

  def registerRangeEventToLogicalInput(
      messages: Iterable[(RouteEvent, LogicalOutputMetaData)])
    : Unit = {

    messageLock.synchronized {
      protoMessagesToSend ++= messages
    }
  }

  def canCommit(taskAttemptId: TaskAttemptID): Boolean = {
    handleLock.synchronized {
      // canCommit may only be asked about an attempt that this task created.
      assert(taskAttemptViews.isDefinedAt(taskAttemptId), s"$taskId $taskAttemptId")
      val taskAttempt = taskAttemptViews(taskAttemptId).taskAttempt

      if (state != TaskState.Running) {
        LOG.warn(s"Ignoring canCommit() called in $state $taskAttemptId")
        false
      } else if (commitTaskAttemptId.isEmpty) {
        // The first attempt that is running and asks wins the right to commit. Every other attempt
        // then gets false until that attempt fails or is killed, or its success is reset.
        if (taskAttempt.isStartWaitOrRunning) {
          LOG.debug(s"canCommit() returns true for $taskAttemptId which is Running")
          commitTaskAttemptId = Some(taskAttemptId)
          true
        } else {
          LOG.debug(s"canCommit() returns false for $taskAttemptId which is not Running")
          false
        }
      } else if (commitTaskAttemptId.get == taskAttemptId && taskAttempt.isStartWaitOrRunning) {
        LOG.warn(s"canCommit() returns true again for the same TaskAttemptID $taskAttemptId")
        true
      } else {
        LOG.info(s"canCommit() already called for TaskAttemptID ${commitTaskAttemptId.get}")
        false
      }
    }
  }

  /**
   * Return the WorkerTaskAttempt instance that has completed successfully.
   * If no TaskAttempt has completed successfully, return None.
   */
  def getSuccessfulTaskAttempt: Option[WorkerTaskAttempt] = {
    handleLock.synchronized {
      lastSuccessfulTaskAttemptId.map(taskAttemptViews(_).taskAttempt)
    }
  }

  /**
   * Return whether the task can be killed.
   */
  def canKill: Boolean = {
    handleLock.synchronized {
      // Failed, Stopping and Killed tasks cannot be killed again. A Succeeded task can, though
      // killRequest leaves its state unchanged.
      state == TaskState.New || state == TaskState.Running || state == TaskState.Succeeded
    }
  }

  /**
   * Invalidate output by TaskAttempt that belongs to the task and was succeeded previously.
   * The messages of the task whose source task on the given edge is srcTaskIndex are replaced
   * by an empty event.
   *
   * @param edge The Edge instance that connects the task to the next vertex
   * @param inputName The LogicalInput name bound to the LogicalOutput
   * @param srcTaskIndex The task index of the TaskAttempt that produces the LogicalOutput
   * @param version The version of the TaskAttempt
   */
  def invalidateTaskAttemptOutput(
      edge: Edge,
      inputName: String,
      srcTaskIndex: Int,
      version: Int)
    : Unit = {

    // The destination task index on the edge is this task's own index. It is used with each
    // entry's first destination input index to recover which source task produced the entry.
    val destTaskIndex: Int = taskId.id

    messageLock.synchronized {
      // Entries are overwritten in place, never removed. Readers of getMessages hold positional
      // offsets such as nextProtoId, and removing an entry would shift later messages under those
      // offsets. The length is read once, but the loop only replaces entries and never changes the
      // size.
      val length = protoMessagesToSend.length
      var i = 0
      while (i < length) {
        val (routeEvent, metaData) = protoMessagesToSend(i)
        if (metaData.destLogicalInputName == inputName) {
          val isTaskAttemptOutput =
            MR3Runtime.env.isTaskAttemptOutput(routeEvent, version)
          if (isTaskAttemptOutput) {
            val destInputIndex: Int = metaData.firstDestInputIndex
            val currentSrcTaskIndex: Int =
              edge.getSrcTaskIndex(destTaskIndex, destInputIndex)
            if (currentSrcTaskIndex == srcTaskIndex) {
              LOG.debug(s"Removing TaskAttempt output for $taskId: $inputName $srcTaskIndex $destInputIndex")
              // Only entries whose source task on this edge is srcTaskIndex and whose RouteEvent
              // belongs to the given version are replaced. Entries for other inputs or other
              // source tasks keep their positions and contents.
              protoMessagesToSend(i) = (RuntimeEnv.emptyUserCodeEvent, metaData)
            }
          }
        }
        i += 1
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Implementation for Task
  // ---------------------------------------------------------------------------------------------

  private def getState: TaskState = {
    handleLock.synchronized {
      state
    }
  }

  private def setState(newState: TaskState): Unit = {
    handleLock.synchronized {
      state = newState
    }
  }

  // The state of the task while an event is being handled
  private[this] var curState: TaskState = TaskState.New

  /**
   * @param event The event to handle
   */
  def handle(event: WorkerTaskEvent): Unit = {
    // Snapshot of state for the whole event. The helper methods below assert on curState, not on
    // state, and setState runs only after the new state has been decided.
    curState = getState

    // In case state is Killed, directly return
    if (curState == TaskState.Killed) return

    var finalDuration: Option[Duration] = None

    val newState = event match {
      case ev: WorkerTaskEventTaskAttemptLaunched =>
        taskAttemptLaunched(ev.taskAttemptId)

      case ev: WorkerTaskEventTaskAttemptSucceeded =>
        finalDuration = Some(ev.duration)
        taskAttemptCompletedSuccess(ev.taskAttemptId, ev.nodeId)

      case ev: WorkerTaskEventTaskAttemptFailed =>
        val newMsg = s"${ev.diagnostic}, fatal = ${ev.isFatal}"
        addToDiagnostic(newMsg)
        LOG.info(s"$name fails with diagnostic: $newMsg")
        taskAttemptCompletedFailure(ev.taskAttempt, ev.hintHosts, ev.isFatal)

      case ev: WorkerTaskEventTaskAttemptKilled =>
        taskAttemptKilled(
          ev.taskAttempt,
          ev.hintHosts,
          ev.sendTaskSchedulerEventTaskAttemptFinished,
          ev.killedByTaskCommunicator,
          ev.killedWhileRunningInContainerWorker)

      case WorkerTaskEventKillRequest =>
        killRequest()

      case WorkerTaskEventRerunRequest(taskAttemptIdIdToKill) =>
        rerunRequest(taskAttemptIdIdToKill)

      case WorkerTaskEventConcurrentRunRequest =>
        concurrentRunRequest()
    }

    // State is published before the invariant checks, so the checks and any reader under
    // handleLock see the new state together with the updated counters.
    setState(newState)

    handleLock.synchronized {
      // Killed attempts count as neither active, succeeded nor failed, so they never use up the
      // maxFailedTaskAttempts budget.
      assert(numActiveAttempts == taskAttemptViews.values.count(_.isActive) &&
        numSucceededAttempts == taskAttemptViews.values.count(_.isSucceeded) &&
        numFailedAttempts == taskAttemptViews.values.count(_.isFailed) &&
        numActiveAttempts + numSucceededAttempts + numFailedAttempts <=
          vertex.dag.maxFailedTaskAttempts, s"$taskId")
      assert(
        newState != TaskState.Running ||
          (lastSuccessfulTaskAttemptId.isEmpty && numActiveAttempts > 0 &&
            numSucceededAttempts >= 0), s"$taskId")
      assert(
        newState != TaskState.Stopping ||
          (lastSuccessfulTaskAttemptId.isEmpty && numActiveAttempts > 0), s"$taskId")
      assert(
        newState != TaskState.Succeeded ||
          (lastSuccessfulTaskAttemptId.isDefined && numActiveAttempts >= 0 &&
            numSucceededAttempts > 0), s"$taskId")
      assert(
        newState != TaskState.Failed ||
          (lastSuccessfulTaskAttemptId.isEmpty &&
            taskAttemptViews.values.forall(_.isFinished) && numSucceededAttempts >= 0), s"$taskId")
      assert(
        newState != TaskState.Killed ||
          (lastSuccessfulTaskAttemptId.isEmpty &&
            taskAttemptViews.values.forall(_.isFinished)), s"$taskId")
      // The committing attempt is either still running, or it is the attempt recorded as
      // successful. Any failure or kill of it must clear commitTaskAttemptId first.
      assert(commitTaskAttemptId.isEmpty ||
        taskAttemptViews(commitTaskAttemptId.get).isRunning ||
        (lastSuccessfulTaskAttemptId.isDefined &&
          commitTaskAttemptId.get == lastSuccessfulTaskAttemptId.get), s"$taskId")
    }

    // State Transition
    if (curState == newState) {
      LOG.debug(s"$name stays in $newState")
    } else {
      // Leaving Succeeded, for example through a rerun request, undoes the success already
      // reported to the vertex. This relies on finished() having stored lastTaskFinalReport when
      // the task first succeeded.
      if (curState == TaskState.Succeeded) {
        assert(lastTaskFinalReport.isDefined, s"$taskId")
        vertex.handle(VertexEventUndoTaskSucceeded(taskId, lastTaskFinalReport.get))
      }
      if (newState == TaskState.Succeeded ||
          newState == TaskState.Failed ||
          newState == TaskState.Killed) {
        // finished() notifies the vertex before the history event. getCounters is evaluated at
        // that point, after the successful attempt has been recorded.
        finished(newState, finalDuration)
        appContext.sendTaskHistoryEvent(
          TaskStateEvent(
            taskId,
            newState,
            appContext.clock.getTime(),
            Some(startTime),
            getCounters))
      }

      LOG.debug(s"$name transitions from $curState to $newState")
    }
  }

  /**
   * Launch the first TaskAttempt.
   *
   * @return The TaskAttemptLaunchRequest for the first attempt.
   */
  private def launchTaskAttempt(): TaskAttemptLaunchRequest[TaskLocationHint] = {
    assert(baseTaskSpec != null, s"$taskId")
    assert(baseTaskLocationHint != null, s"$taskId")

    val taskAttempt = createTaskAttempt(0)
    // The first attempt always gets index 0, because tryLaunchTask runs only from New, when
    // taskAttemptViews is empty.
    numActiveAttempts += 1

    LOG.debug(s"$name scheduled to launch with WorkerTaskAttempt $taskAttempt")

    taskAttempt.launchTaskAttempt(baseTaskLocationHint)
  }

  /**
   * Create a new TaskAttempt and request to rerun it.
   *
   * @param useHighPriority Whether the high priority is used,
   * @return The TaskAttemptRerunRequest for the new attempt
   */
  private def rescheduleTaskAttempt(
      taskAttemptIndex: Int,
      useHighPriority: Boolean)
    : TaskAttemptRerunRequest[TaskLocationHint] = {

    assert(baseTaskSpec != null, s"$taskId")
    assert(baseTaskLocationHint != null, s"$taskId")

    val taskAttempt = createTaskAttempt(taskAttemptIndex)
    numActiveAttempts += 1

    LOG.warn(s"$name scheduled to rerun with WorkerTaskAttempt $taskAttempt")

    taskAttempt.rescheduleTaskAttempt(baseTaskLocationHint, useHighPriority)
  }

  /**
   * Create a new WorkerTaskAttempt instance and tracks its state by TaskAttemptView.
   *
   * @param taskAttemptIndex The suffix ID of the TaskAttemptID
   */
  private def createTaskAttempt(taskAttemptIndex: Int): WorkerTaskAttempt = {
    // Each new attempt receives the accumulated prevFailedHosts, so its placement can avoid hosts
    // reported by earlier failures.
    val taskAttempt = WorkerTaskAttempt(taskAttemptIndex, this, appContext, prevFailedHosts)

    val taskAttemptView = new TaskAttemptView(taskAttempt)
    taskAttemptViews.put(taskAttempt.taskAttemptId, taskAttemptView)

    lastCreatedTaskAttemptId = Some(taskAttempt.taskAttemptId)

    taskAttempt
  }

  /**
   * @param taskAttemptId The TaskAttempt which emits the WorkerTaskEventTaskAttemptLaunched event
   * @return The new TaskState after the state transition
   */
  private def taskAttemptLaunched(taskAttemptId: TaskAttemptID): TaskState = {
    // Launch events can arrive after the task has succeeded or started stopping, because attempts
    // run concurrently.
    assert(curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Stopping, s"$taskId $curState")

    // Launch events never change the task state. They only mark the view as launched.
    lastLaunchTime = appContext.clock.getTime()

    handleLock.synchronized {
      val taskAttemptView = taskAttemptViews(taskAttemptId)
      taskAttemptView.taskAttemptLaunched()
    }

    val newState = curState

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.noStateChange(
        TaskState.Running,
        TaskState.Succeeded,
        TaskState.Stopping)))

    curState
  }

  /**
   * Handle TaskAttempt completion when the TaskAttempt succeeds.
   *
   * @param taskAttemptId The TaskAttempt which emits the WorkerTaskEventTaskAttemptSucceeded event
   * @return The new TaskState after the state transition
   */
  private def taskAttemptCompletedSuccess(
      taskAttemptId: TaskAttemptID,
      nodeId: NodeId)
    : TaskState = {

    assert(curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Stopping, s"$taskId $curState")

    handleLock.synchronized {
      val tav = taskAttemptViews(taskAttemptId)
      tav.taskAttemptCompleted(true)
      numActiveAttempts -= 1
    }
    // The counter is bumped before taskAttemptSucceeded, so a success that turns out to be stale
    // is still counted against maxFailedTaskAttempts.
    numSucceededAttempts += 1

    val newState = taskAttemptSucceeded(taskAttemptId, nodeId)

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.stateRuleToSeq(
        TaskState.Running -> Seq(TaskState.Running, TaskState.Succeeded)),
      Task.stateTransition.noStateChange(TaskState.Succeeded),
      Task.stateTransition.stateRuleToSeq(
        TaskState.Stopping -> Seq(TaskState.Stopping,TaskState.Killed))))

    newState
  }

  /**
   * Handle TaskAttempt completion when the TaskAttempt fails.
   *
   * @param taskAttempt The failed TaskAttempt
   * @param hintHosts The list of hostnames that may sources of error
   * @param isFatal Whether the error is fatal
   * @return The new TaskState after the state transition
   */
  private def taskAttemptCompletedFailure(
      taskAttempt: WorkerTaskAttempt,
      hintHosts: Seq[String],
      isFatal: Boolean)
    : TaskState = {

    assert(curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Stopping, s"$taskId $curState")

    handleLock.synchronized {
      val tav = taskAttemptViews(taskAttempt.taskAttemptId)
      tav.taskAttemptCompleted(false)
      numActiveAttempts -= 1
    }
    numFailedAttempts += 1
    // Hints from the newest failure are put first, ahead of older ones.
    prevFailedHosts = hintHosts ++ prevFailedHosts

    val newState = taskAttemptFailedKilled(
      taskAttempt,
      sendTaskSchedulerEventTaskAttemptFinished = true,
      completedWithFailure = true,
      killedByTaskCommunicator = false,
      isFatal = isFatal)

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.stateRuleToSeq(
        TaskState.Running -> Seq(TaskState.Running, TaskState.Failed)),
      Task.stateTransition.noStateChange(TaskState.Succeeded),
      Task.stateTransition.stateRuleToSeq(
        TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))

    newState
  }

  /**
   * Handle the successful completion of a TaskAttempt.
   *
   * @param taskAttemptId The successful TaskAttempt.
   * @return The new TaskState state after the state transition.
   */
  private def taskAttemptSucceeded(
      taskAttemptId: TaskAttemptID,
      nodeId: NodeId)
    : TaskState = {

    assert(curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Stopping, s"$taskId $curState")

    val newState = curState match {
      case TaskState.Running =>
        handleLock.synchronized {
          // Another attempt already holds the commit right, so this success is discarded and the
          // task stays Running, waiting for the committer.
          if (commitTaskAttemptId.isDefined &&
              commitTaskAttemptId.get != taskAttemptId) {
            LOG.warn(s"$taskAttemptId succeeded, but is no longer valid for Task $taskId")
            curState
          } else {
            LOG.debug(s"$taskAttemptId succeeded: $commitTaskAttemptId")
            setSuccessfulTaskAttemptId(taskAttemptId, nodeId)
            TaskState.Succeeded
          }
        }
      case TaskState.Succeeded =>
        // In Succeeded, lastSuccessfulTaskAttemptId is always defined, as the invariant in
        // handle() checks.
        LOG.warn(s"$taskAttemptId succeeded, but Task already succeeded: ${lastSuccessfulTaskAttemptId.get}")
        curState
      case TaskState.Stopping =>
        // A stopping task becomes Killed only after every attempt has reached a finished view.
        // Until then it stays Stopping.
        if (canTransitionToKilled) {
          TaskState.Killed
        } else {
          curState
        }
    }

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.stateRuleToSeq(
        TaskState.Running -> Seq(TaskState.Running, TaskState.Succeeded)),
      Task.stateTransition.stateRuleToSeq(
        TaskState.Succeeded -> Seq(TaskState.Succeeded)),
      Task.stateTransition.stateRuleToSeq(
        TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))

    newState
  }

  /**
   * Record the successful TaskAttempt and kill the other active TaskAttempts.
   *
   * @param taskAttemptId The successful TaskAttempt
   */
  private def setSuccessfulTaskAttemptId(taskAttemptId: TaskAttemptID, nodeId: NodeId): Unit = {
    // The succeeded attempt was already marked completed, so it is no longer active and is not
    // among those killed here.
    killActiveTaskAttempts(s"$taskAttemptId succeeded")

    lastSuccessfulTaskAttemptId = Some(taskAttemptId)
    lastSuccessfulTaskAttemptNodeId = Some(nodeId)
  }

  /**
   * Handle failure or killed of a TaskAttempt.
   *
   * @param taskAttempt The TaskAttempt failed or killed
   * @param sendTaskSchedulerEventTaskAttemptFinished Whether TaskSchedulerEventTaskAttemptFinished
   *                                                  needs to be sent to the scheduler
   * @param completedWithFailure Whether the TaskAttempt failed or was killed
   * @param killedByTaskCommunicator Whether the TaskAttempt was directly killed by
   *                                 TaskCommunicator
   * @param isFatal Whether the failure of TaskAttempt was marked as fatal
   * @return The new TaskState after the state transition
   */
  private def taskAttemptFailedKilled(
      taskAttempt: WorkerTaskAttempt,
      sendTaskSchedulerEventTaskAttemptFinished: Boolean,
      completedWithFailure: Boolean,
      killedByTaskCommunicator: Boolean,
      isFatal: Boolean)
    : TaskState = {

    assert(curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Stopping, s"$taskId $curState")
    assert(!completedWithFailure || !killedByTaskCommunicator, s"$taskId")

    // A failed or killed committer gives up the commit right, so a rescheduled attempt can obtain
    // it. The active count is read after this attempt's decrement.
    val curNumActiveAttempts = handleLock.synchronized {
      if (commitTaskAttemptId.isDefined && commitTaskAttemptId.get == taskAttempt.taskAttemptId) {
        commitTaskAttemptId = None
      }

      numActiveAttempts
    }

    val newState = curState match {
      case TaskState.Running =>
        val retryOnFatalError: Boolean = vertex.dagConf.getTaskRetryOnFatalError

        // A fatal failure ends the task at once unless the DAG configuration allows retrying on
        // fatal errors.
        if (isFatal && !retryOnFatalError) {
          LOG.info(s"Failing $taskId because of a fatal error")
          TaskState.Failed
        }
        else if (curNumActiveAttempts + numSucceededAttempts + numFailedAttempts <
            vertex.dag.maxFailedTaskAttempts) {
          LOG.info(s"Rescheduling for $taskId with $numAttemptsState, $killedByTaskCommunicator, $retryOnFatalError")

          val taskAttemptToBeFinishedLater = if (sendTaskSchedulerEventTaskAttemptFinished) {
            Some((taskAttempt, completedWithFailure))
          } else {
            None
          }

          handleLock.synchronized {
            rescheduleNewTaskAttempt(
              taskAttemptToBeFinishedLater,
              completedWithFailure | killedByTaskCommunicator,
              useHighPriority =
                numSucceededAttempts + numFailedAttempts > 0)
          }

          curState
        } else if (curNumActiveAttempts == 0) {
          LOG.info(s"Failing $taskId with $numAttemptsState")
          TaskState.Failed
        } else {
          curState
        }
      case TaskState.Succeeded =>
        curState
      case TaskState.Stopping =>
        if (canTransitionToKilled) {
          TaskState.Killed
        } else {
          curState
        }
    }

    // The scheduler is notified whenever the flag is set, whatever the task state and whether or
    // not a new attempt was scheduled.
    if (sendTaskSchedulerEventTaskAttemptFinished) {
      LOG.info(s"Sending TaskSchedulerEventTaskAttemptFinished because failed/killed: $taskAttempt $completedWithFailure")
      taskScheduler.handle(TaskSchedulerEventTaskAttemptFinished(
        taskAttempt,
        completedWithFailure))
    }

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.stateRuleToSeq(
        TaskState.Running -> Seq(TaskState.Running, TaskState.Failed)),
      Task.stateTransition.noStateChange(TaskState.Succeeded),
      Task.stateTransition.stateRuleToSeq(
        TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))

    newState
  }

  /**
   * Reschedule a new TaskAttempt.
   *
   * @param taskAttemptToBeFinishedLater The WorkerTaskAttempt and completedWithFailure flag (for
   *                                     resending TaskSchedulerEventTaskAttemptFinished later)
   * @param checkDeadlock Whether deadlock check is needed when the new TaskAttempt is scheduled
   * @param useHighPriority Whether high priority should be used in the TaskAttempt rescheduling
   */
  private def rescheduleNewTaskAttempt(
      taskAttemptToBeFinishedLater: Option[(WorkerTaskAttempt, Boolean)],
      checkDeadlock: Boolean,
      useHighPriority: Boolean)
    : Unit = {

    // Attempt indices are dense. With 3 views so far, the new attempt gets index 3, so every
    // TaskAttemptID stays unique within the task.
    val taskAttemptIndex = taskAttemptViews.size
    val taskAttemptRerunRequest =
      rescheduleTaskAttempt(taskAttemptIndex, useHighPriority)

    taskScheduler.handle(TaskSchedulerEventTaskAttemptRerunRequest(
      taskAttemptRerunRequest,
      taskAttemptToBeFinishedLater,
      checkDeadlock))
  }

  /**
   * Handle TaskAttempt completion when the TaskAttempt is killed.
   *
   * @param taskAttempt The killed TaskAttempt
   * @param sendTaskSchedulerEventTaskAttemptFinished Whether TaskSchedulerEventTaskAttemptFinished
   *                                                  needs to be sent to the scheduler
   * @param killedByTaskCommunicator Whether the TaskAttempt was directly killed by
   *                                 TaskCommunicator
   * @param killedWhileRunningInContainerWorker Whether the TaskAttempt was killed while running
   *                                            in ContainerWorker
   * @return The new TaskState after the state transition
   */
  private def taskAttemptKilled(
      taskAttempt: WorkerTaskAttempt,
      hintHosts: Seq[String],
      sendTaskSchedulerEventTaskAttemptFinished: Boolean,
      killedByTaskCommunicator: Boolean,
      killedWhileRunningInContainerWorker: Boolean)
    : TaskState = {

    assert(curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Stopping, s"$taskId $curState")

    handleLock.synchronized {
      val tav = taskAttemptViews(taskAttempt.taskAttemptId)
      tav.taskAttemptKilled()
      numActiveAttempts -= 1
    }
    // Only kills of attempts running in a ContainerWorker are counted and add host hints. Other
    // kills are not recorded.
    if (killedWhileRunningInContainerWorker) {
      numKilledWhileRunningAttempts += 1
      prevFailedHosts = hintHosts ++ prevFailedHosts
    }

    val newState = taskAttemptFailedKilled(
      taskAttempt, sendTaskSchedulerEventTaskAttemptFinished,
      completedWithFailure = false, killedByTaskCommunicator = killedByTaskCommunicator,
      isFatal = false)

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.stateRuleToSeq(
        TaskState.Running -> Seq(TaskState.Running, TaskState.Failed)),
      Task.stateTransition.noStateChange(TaskState.Succeeded),
      Task.stateTransition.stateRuleToSeq(
        TaskState.Stopping -> Seq(TaskState.Stopping, TaskState.Killed))))

    newState
  }

  /**
   * True when no attempt is still launched or running, including the case where taskAttemptViews
   * is empty.
   */
  private def canTransitionToKilled: Boolean = {
    handleLock.synchronized {
      taskAttemptViews.values.forall(_.isFinished)
    }
  }

  /**
   * Handle the request to kill the task.
   */
  private def killRequest(): TaskState = {
    assert(curState == TaskState.New ||
      curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Failed ||
      curState == TaskState.Stopping, s"$taskId $curState")

    // A New task has no attempts, so it is Killed at once. A Running task moves to Stopping and
    // becomes Killed only when its last attempt reports back.
    val newState = curState match {
      case TaskState.New =>
        TaskState.Killed
      case TaskState.Running =>
        handleLock.synchronized {
          killActiveTaskAttempts("WorkerTaskEventKillRequest received")
        }
        TaskState.Stopping
      case _ =>
        // Don't handle the event
        curState
    }

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.stateRuleToSeq(
        TaskState.New -> Seq(TaskState.Killed)),
      Task.stateTransition.stateRuleToSeq(
        TaskState.Running -> Seq(TaskState.Stopping)),
      Task.stateTransition.noStateChange(
        TaskState.Succeeded,
        TaskState.Failed,
        TaskState.Stopping)))

    newState
  }

  /**
   * Handle the rerun request for the task.
   *
   * A request for the same taskAttemptIdIdToKill is handled only once. If the task is Running,
   * its active TaskAttempts with id <= taskAttemptIdIdToKill are killed. If the task has
   * succeeded with the TaskAttempt of id taskAttemptIdIdToKill, a new TaskAttempt is rescheduled,
   * or the task fails when no more TaskAttempts can be launched.
   *
   * @param taskAttemptIdIdToKill Identifier of the TaskAttemptID whose output is to be rerun
   */
  private def rerunRequest(taskAttemptIdIdToKill: Int): TaskState = {
    assert(curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Failed ||
      curState == TaskState.Stopping,
      s"$taskId $curState")

    // Each attempt id triggers at most one rerun. Repeated requests for the same id leave the
    // state unchanged.
    val newState = if (taskAttemptIdIdsRerun.contains(taskAttemptIdIdToKill)) {
      LOG.warn(s"Ignore rerun request: already rerun a new TaskAttempt after $taskAttemptIdIdToKill")
      curState
    } else {
      taskAttemptIdIdsRerun = taskAttemptIdIdToKill +: taskAttemptIdIdsRerun

      curState match {
        case TaskState.Running =>
          LOG.warn(s"Trying to kill active old TaskAttempts: $taskAttemptIdIdToKill")

          handleLock.synchronized {
            // A running task kills only its active attempts with id <= taskAttemptIdIdToKill.
            // Newer attempts keep running.
            killActiveOldTaskAttempts(taskAttemptIdIdToKill)
          }

          curState
        case TaskState.Succeeded =>
          handleLock.synchronized {
            assert(lastSuccessfulTaskAttemptId.isDefined, s"$taskId")

            // The request applies only to the attempt whose output was accepted. A request naming
            // any other attempt is ignored.
            if (lastSuccessfulTaskAttemptId.get.id == taskAttemptIdIdToKill) {
              // The success and commit are cleared before the budget check. Any state chosen below
              // therefore has no successful attempt, as the Running and Failed invariants require.
              resetCommitLastSuccessfulTaskAttemptId()

              if (numActiveAttempts + numSucceededAttempts + numFailedAttempts <
                  vertex.dag.maxFailedTaskAttempts) {
                val newMsg = s"Rerun request, $numAttemptsState"
                addToDiagnostic(newMsg)
                LOG.info(s"Rerunning $taskId, $newMsg")

                rescheduleNewTaskAttempt(
                  taskAttemptToBeFinishedLater = None,
                  checkDeadlock = true,
                  useHighPriority = true)

                TaskState.Running
              } else {
                // No more TaskAttempts can be launched for the Task.
                // Check if another TaskAttempt is active.
                if (taskAttemptViews.values.exists(_.isActive)) {
                  LOG.warn(s"Ignore rerun request $taskId")
                  TaskState.Running
                } else {
                  val newMsg = s"Rerun limit reached, $numAttemptsState"
                  addToDiagnostic(newMsg)
                  LOG.warn(s"Fail to rerun $taskId, $newMsg")
                  TaskState.Failed
                }
              }
            } else {
              LOG.warn(s"Ignore rerun request: ${lastSuccessfulTaskAttemptId.get} does not match $taskAttemptIdIdToKill")
              curState
            }
          }
        case TaskState.Failed | TaskState.Stopping =>
          LOG.warn(s"Ignore rerun request $taskAttemptIdIdToKill in $curState")
          curState
      }
    }

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.stateRuleToSeq(
        TaskState.Succeeded -> Seq(TaskState.Running, TaskState.Failed, TaskState.Succeeded)),
      Task.stateTransition.noStateChange(TaskState.Running, TaskState.Failed, TaskState.Stopping)))

    newState
  }

  /**
   * Handle the concurrent run request for the task.
   *
   * A concurrent TaskAttempt is launched if the task is Running and the limit is not reached.
   */
  private def concurrentRunRequest(): TaskState = {
    assert(curState == TaskState.Running ||
      curState == TaskState.Succeeded ||
      curState == TaskState.Failed ||
      curState == TaskState.Stopping,
      s"$taskId $curState")

    // A concurrent attempt runs alongside the existing ones and is only created while Running and
    // under the attempt budget.
    if (curState == TaskState.Running) {
      if (numActiveAttempts + numSucceededAttempts + numFailedAttempts <
          vertex.dag.maxFailedTaskAttempts) {
        LOG.info(s"Executing concurrent run of Task: $taskId")

        handleLock.synchronized {
          rescheduleNewTaskAttempt(
            taskAttemptToBeFinishedLater = None,
            checkDeadlock = true,
            useHighPriority = true)
        }
      } else {
        LOG.warn(s"Ignore a request of concurrent run because rerun limit reached: $taskId")
      }
    } else {
      LOG.warn(s"Ignore a request of concurrent run in $curState: $taskId")
    }

    val newState = curState

    assert(Task.stateTransition.transition(
      curState,
      newState)(
      Task.stateTransition.noStateChange(
        TaskState.Running, TaskState.Succeeded, TaskState.Failed, TaskState.Stopping)))

    newState
  }

  /**
   * Caller must hold handleLock, and lastSuccessfulTaskAttemptId and its node id must be defined.
   * The node tracker is told that the node's successful attempt no longer counts as a success.
   */
  private def resetCommitLastSuccessfulTaskAttemptId(): Unit = {
    if (commitTaskAttemptId.isDefined) {
      // A defined commit id here can only be the successful attempt, by the invariant checked in
      // handle().
      assert(lastSuccessfulTaskAttemptId.get == commitTaskAttemptId.get,
        s"$taskId ${lastSuccessfulTaskAttemptId.get} ${commitTaskAttemptId.get}")
      commitTaskAttemptId = None
    }

    appContext.dispatchToAmNodeTracker(AMNodeTrackerEventTaskAttemptCompleted(
      lastSuccessfulTaskAttemptNodeId.get,
      isSuccess = false))

    lastSuccessfulTaskAttemptId = None
    lastSuccessfulTaskAttemptNodeId = None
  }

  /**
   * Kill active TaskAttempts of the task whose id is not larger than the given id.
   *
   * @param taskAttemptIdIdToKill Identifier of TaskAttemptID
   */
  private def killActiveOldTaskAttempts(taskAttemptIdIdToKill: Int): Unit = {
    val msg = s"Task rerunning: $taskAttemptIdIdToKill"
    // Attempts newer than taskAttemptIdIdToKill are kept. For example, with id 2, attempts 0 to 2
    // are killed and attempt 3 keeps running.
    taskAttemptViews.values.filter {tav =>
      tav.isActive && tav.taskAttempt.taskAttemptId.id <= taskAttemptIdIdToKill
    }.foreach { taskAttemptViewToKill =>
      val taskAttemptToKill = taskAttemptViewToKill.taskAttempt
      LOG.info(s"Killing active WorkerTaskAttempt $taskAttemptToKill: $msg")
      taskAttemptToKill.dispatch(TaskAttemptEventKillRequest(msg))
    }
  }

  /**
   * Kill all active TaskAttempts of the task.
   *
   * @param msg The diagnosis message explaining why the TaskAttempts are killed.
   */
  private def killActiveTaskAttempts(msg: String): Unit = {
    // Caller must hold handleLock. Kill requests are dispatched only; the views stay active until
    // each attempt reports back.
    taskAttemptViews.values.filter {tav =>
      tav.isActive
    }.foreach { taskAttemptViewToKill =>
      val taskAttemptToKill = taskAttemptViewToKill.taskAttempt
      LOG.info(s"Killing active WorkerTaskAttempt $taskAttemptToKill: $msg")
      taskAttemptToKill.dispatch(TaskAttemptEventKillRequest(msg))
    }
  }

  private def finished(finalState: TaskState, finalDuration: Option[Duration]): Unit = {
    assert(finalState == TaskState.Succeeded ||
      finalState == TaskState.Failed ||
      finalState == TaskState.Killed, s"$taskId $finalState")

    if (finalState == TaskState.Succeeded) {
      assert(finalDuration.isDefined)
    }

    val report =
      // The report is kept so that a later move out of Succeeded can hand the same figures back to
      // the vertex.
      new TaskFinalReport(numSucceededAttempts, numFailedAttempts, numKilledWhileRunningAttempts)
    lastTaskFinalReport = Some(report)

    if (finalState == TaskState.Succeeded) {
      val successfulTaId = handleLock.synchronized {
        lastSuccessfulTaskAttemptId.get
      }
      vertex.handle(VertexEventTaskSucceeded(taskId, successfulTaId, report, finalDuration.get))
      vertex.dag.stateUpdateNotifier.handle(
        TaskStateUpdateEvent(successfulTaId))
      // Messages are cleared only after a success, because failed or killed tasks launch no
      // further attempts that would need them.
      clearMessagesIfNoLongerNeeded()
    } else if (finalState == TaskState.Failed) {
      vertex.handle(VertexEventTaskFailed(taskId, report, diagnostic))
    } else {
      vertex.handle(VertexEventTaskKilled(taskId, report, diagnostic))
    }
  }

  /**
   * If the number of succeeded and failed TaskAttempts has reached maxFailedTaskAttempts,
   * no more TaskAttempts can be launched, and the messages kept for them are cleared.
   */
  private def clearMessagesIfNoLongerNeeded(): Unit = {
    // Active attempts are passed as 0. Example: maxFailedTaskAttempts = 4 with 1 succeeded and 3
    // failed attempts gives 4 >= 4, so no rerun could ever read the buffers again. After this,
    // getMessages returns empty slices for any offset.
    if (numValidTaskAttempts(0) >= vertex.dag.maxFailedTaskAttempts) {
      LOG.info(s"Clearing messages which are no longer needed: $taskId")
      messageLock.synchronized {
        protoMessagesToSend = new mutable.ArrayBuffer[(RouteEvent, LogicalOutputDestLogicalInputMetaData)]
        eventMessagesToSend = new mutable.ArrayBuffer[Message[UserCodeEvent, AMDestMetaData]]
      }
    }
  }

  private def addToDiagnostic(msg: String): Unit = {
    // The newest diagnostic comes first.
    diagnostic = msg +: diagnostic
  }
}
