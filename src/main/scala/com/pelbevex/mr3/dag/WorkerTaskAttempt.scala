/*
 * Models one attempt of a worker task and moves it through its states. The factory builds the
 * implementation with SyncHandling mixed in and starts its event handler before handing it out.
 * The first attempt is turned into a launch request and later attempts into rerun requests. Either
 * call moves the attempt from New to StartWait. Kill requests move it to Stopping. On completion,
 * finished reports the outcome to the task's event dispatcher, the DAG's counters and, for success
 * or failure, the node tracker.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.{TaskAttemptID => APITaskAttemptID}
import com.pelbevex.mr3.api.dag.{TaskLocationHint, TaskLocationHintHostRack, TaskLocationHintTask}
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.common.{SyncHandling, TaskAttemptID}
import com.pelbevex.mr3.container.ContainerID
import com.pelbevex.mr3.master.AMNodeTrackerEventTaskAttemptCompleted
import com.pelbevex.mr3.scheduler.{TaskAttemptLaunchRequest, TaskAttemptRerunRequest}
import org.apache.tez.common.counters.DAGCounter

import scala.concurrent.duration.Duration

/**
 * Worker attempts are never daemon attempts, and scheduling goes through the two request builders
 * below.
 */
private[mr3] trait WorkerTaskAttempt extends TaskAttempt {
  override def task: WorkerTask

  def launchTaskAttempt(baseTaskLocationHint: TaskLocationHint):
  TaskAttemptLaunchRequest[TaskLocationHint]

  def rescheduleTaskAttempt(baseTaskLocationHint: TaskLocationHint, useHighPriority: Boolean):
  TaskAttemptRerunRequest[TaskLocationHint]

  def getTaskContainerId(vertexName: String, taskIndex: Int): Option[ContainerID]

  def isFirstRun: Boolean

  override def isDaemon: Boolean = false
}

private[dag] object WorkerTaskAttempt {
  def apply(
      taskAttemptIndex: Int,
      task: WorkerTask,
      appContext: AppContext,
      prevFailedHosts: Seq[String]): WorkerTaskAttempt = {
    // The attempt ID combines the task's ID with the caller-supplied attempt index, so index 0
    // marks the first run.
    val taskAttempt = new WorkerTaskAttemptImpl(
      TaskAttemptID.newInstance(task.taskId, taskAttemptIndex),
      task,
      appContext,
      prevFailedHosts) with SyncHandling[TaskAttemptEvent]
    // The handler is started here, so every attempt returned by this factory can already take
    // events.
    taskAttempt.startHandler()
    taskAttempt
  }
}

private[dag] abstract class WorkerTaskAttemptImpl(
      taskAttemptId: APITaskAttemptID,
      override val task: WorkerTask,
      appContext: AppContext,
      prevFailedHosts: Seq[String])
    extends BaseTaskAttempt(taskAttemptId, appContext) with WorkerTaskAttempt {

  // An attempt must belong to the same vertex as its task, or events dispatched through that
  // vertex would reach the wrong place.
  assert(taskAttemptId.vertexId == task.vertex.vertexId)

  import TaskAttempt._
  import TaskAttemptState._

  override def taskResource: MR3Resource = task.vertex.taskResource

  private def vertex: WorkerVertex = task.vertex

  private[this] var pullTime: Long = 0L

  /**
   * Tells the task that this attempt launched and adds one to the DAG's launched-task counter.
   */
  override protected def notifyLaunched(): Unit = {
    sendTaskEvent(WorkerTaskEventTaskAttemptLaunched(taskAttemptId))

    sendCounterUpdate(Map(DAGCounter.TOTAL_LAUNCHED_TASKS -> 1L))
  }

  // May be called again while Stopping, in which case the state does not change.
  override protected def killRequest(cause: String): TaskAttemptState = {
    // Kill is only legal once the attempt is waiting to start, running or already stopping; a kill
    // in New or a final state trips this assertion.
    assert(Seq(StartWait, Running, Stopping).contains(curState), s"$taskAttemptId $curState")

    LOG.info(s"Requesting to kill TaskAttempt $taskAttemptId" +
      s" in $curState for the cause: $cause")

    val newState = curState match {
      case StartWait =>
        // An attempt still in StartWait may not have registered for heartbeats yet, so it
        // unregisters only if registration happened.
        if (registeredToTaskHeartbeatHandler) {
          unregisterFromTaskHeartbeatHandler()
        }

        Stopping

      case Running =>
        Stopping

      case Stopping =>
        curState
    }

    // Checks the chosen state against the allowed rules: StartWait and Running go to Stopping, and
    // Stopping stays put.
    assert(stateTransition.transition(curState, newState)(
      stateTransition.stateRuleToSeq(StartWait -> Seq(Stopping)),
      stateTransition.stateRuleToSeq(Running -> Seq(Stopping)),
      stateTransition.noStateChange(Stopping)
    ))

    newState
  }

  override protected def finished(
      finalState: TaskAttemptState,
      diagnosticIsFatal: Option[(String,Boolean)],
      finalDuration: Option[Duration]): Unit = {

    // Rules kept here: Succeeded carries no diagnostic but needs a node and a duration, Failed
    // needs a diagnostic and a node, and Killed may have neither.
    assert(Seq(Succeeded, Failed, Killed).contains(finalState), s"$taskAttemptId $finalState")
    assert(finalState != Succeeded || diagnosticIsFatal.isEmpty, s"$taskAttemptId $diagnosticIsFatal")
    assert(finalState != Failed || diagnosticIsFatal.isDefined, s"$taskAttemptId")
    assert(!((finalState == Succeeded || finalState == Failed) && !nodeId.isDefined), s"$taskAttemptId")
    assert(finalState != Succeeded || finalDuration.isDefined)

    finalState match {
      case Succeeded =>
        val taskEvent = WorkerTaskEventTaskAttemptSucceeded(
          taskAttemptId,
          nodeId.get,
          finalDuration.get)
        vertex.taskEventDispatcher.dispatch(task, taskEvent)

        val map = Map(DAGCounter.NUM_SUCCEEDED_TASKS -> 1L)
        vertex.dag.handle(DAGEventCounterUpdate(map))

        // The boolean tells the node tracker whether the attempt on that node succeeded; Killed
        // attempts are not reported to it.
        appContext.dispatchToAmNodeTracker(AMNodeTrackerEventTaskAttemptCompleted(nodeId.get, true))

        LOG.info(s"CompletedTA $taskAttemptId success")

      case Failed =>
        // The diagnostic tuple's first element is the message and the second is the fatal flag.
        val taskEvent = WorkerTaskEventTaskAttemptFailed(
          this,
          hintHostsToRemoveWhenFailedKilled,
          diagnosticIsFatal.get._1,
          diagnosticIsFatal.get._2)
        vertex.taskEventDispatcher.dispatch(task, taskEvent)

        val map = Map(DAGCounter.NUM_FAILED_TASKS -> 1L)
        vertex.dag.handle(DAGEventCounterUpdate(map))

        appContext.dispatchToAmNodeTracker(AMNodeTrackerEventTaskAttemptCompleted(nodeId.get, false))

        LOG.info(s"CompletedTA $taskAttemptId failure")

      case Killed =>
        val taskEvent = WorkerTaskEventTaskAttemptKilled(
          this,
          hintHostsToRemoveWhenFailedKilled,
          sendTaskSchedulerEventTaskAttemptFinishedIfKilled,
          killedByTaskCommunicator,
          killedWhileRunning)
        vertex.taskEventDispatcher.dispatch(task, taskEvent)

        // Only attempts killed while running are counted in NUM_KILLED_TASKS; kills before launch
        // or after completion are only logged.
        if (killedWhileRunning) {
          val map = Map(DAGCounter.NUM_KILLED_TASKS -> 1L)
          vertex.dag.handle(DAGEventCounterUpdate(map))

          LOG.info(s"KilledTA $taskAttemptId")
        } else {
          LOG.info(s"KilledTA $taskAttemptId without launching or after completing")
        }
    }
  }

  // Does not change the state.
  override def inputReadError(
        inputName: String,
        destInputIndex: Int,
        version: Int,
        diagnostics: String): TaskAttemptState = {
    // A read error can only come from an attempt that has started, so only Running or Stopping are
    // accepted.
    assert(Seq(Running, Stopping).contains(curState), s"$taskAttemptId $curState")

    LOG.warn(s"InputReadFailure: $taskAttemptId, $inputName, $destInputIndex, $version: $diagnostics")

    // ask the vertex to invalidate the output that could not be read
    task.vertex.handle(VertexEventInvalidateTaskAttemptOutput(
      inputName,
      task.taskId.id,
      destInputIndex,
      version))

    val newState = curState
    assert(stateTransition.transition(curState, newState)(
      stateTransition.noStateChange(Running, Stopping)
    ))

    newState
  }

  private def sendTaskEvent(taskEvent: WorkerTaskEvent): Unit = {
    vertex.taskEventDispatcher.dispatch(task, taskEvent)
  }

  private def sendCounterUpdate(updates: Map[DAGCounter, Long]): Unit = {
    vertex.dag.handle(DAGEventCounterUpdate(updates))
  }

  // override TaskAttempt
  override def dispatch(event: TaskAttemptEvent): Unit = {
    // Attempt events go through the same vertex dispatcher as task events, keyed by this attempt
    // instead of the task.
    vertex.taskEventDispatcher.dispatch(this, event)
  }

  override def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit = {
    vertex.handle(event)
  }

  // override WorkerTaskAttempt
  def launchTaskAttempt(baseTaskLocationHint: TaskLocationHint)
    : TaskAttemptLaunchRequest[TaskLocationHint] = {
    // A fresh launch is only for the very first attempt, which has no earlier failed hosts to
    // avoid.
    assert(Seq(TaskAttemptState.New).contains(getState), s"$taskAttemptId $getState")
    assert(taskAttemptId.id == 0, s"$taskAttemptId ${taskAttemptId.id}")
    assert(prevFailedHosts.isEmpty, s"$taskAttemptId $prevFailedHosts")

    setState(TaskAttemptState.StartWait)

    TaskAttemptLaunchRequest(this, baseTaskLocationHint)
  }

  def rescheduleTaskAttempt(baseTaskLocationHint: TaskLocationHint, useHighPriority: Boolean)
    : TaskAttemptRerunRequest[TaskLocationHint] = {
    assert(Seq(TaskAttemptState.New).contains(getState), s"$taskAttemptId $getState")

    // Earlier failed hosts are removed from the hint. For example, hosts (h1, h2) with failed h1
    // gives (h2). Hosts (h1) with no racks leaves nothing, so anyHost becomes true and the attempt
    // can run anywhere. A task-based hint is replaced by an unknown hint.
    val taskLocationHint =
      if (prevFailedHosts.isEmpty)
        baseTaskLocationHint
      else {
        baseTaskLocationHint match {
          case TaskLocationHintHostRack(hosts, racks, anyHost) =>
            val newHosts = hosts diff prevFailedHosts
            val newAnyHost = anyHost || (newHosts.isEmpty && racks.isEmpty)
            TaskLocationHintHostRack(newHosts, racks, newAnyHost)
          case _: TaskLocationHintTask =>
            TaskLocationHint.unknown
        }
      }

    // Rescheduling skips the first-attempt checks of a launch but makes the same New to StartWait
    // move.
    setState(TaskAttemptState.StartWait)

    TaskAttemptRerunRequest(this, taskLocationHint, useHighPriority)
  }

  def getTaskContainerId(vertexName: String, taskIndex: Int): Option[ContainerID] = {
    // Looks up the task by vertex name and index anywhere in the DAG. It returns the container of
    // that task's successful attempt, or None if no attempt has succeeded.
    val targetVertex = task.vertex.dag.getVertex(vertexName)
    val targetTask = targetVertex.getTask(taskIndex)
    assert(targetTask.isInstanceOf[WorkerTask])

    val targetTaskAttempt = targetTask.getSuccessfulTaskAttempt
    if (targetTaskAttempt.isEmpty) {
      None
    } else {
      targetTaskAttempt.get.getAssignedContainerID
    }
  }

  /**
   * True only for attempt index 0, which is the attempt built for launchTaskAttempt.
   */
  def isFirstRun: Boolean = {
    taskAttemptId.id == 0
  }
}
