/*
 * Declares the events dispatched inside the DAG layer, grouped under marker traits by what they
 * target: DAGEvent, TaskEvent split into daemon and worker kinds, TaskAttemptEvent, and
 * VertexEvent split into core and runtime kinds. Each event is an immutable case class or case
 * object carrying only its payload. Sealed traits require every subtype to be declared in this
 * file, so matches over them can be checked for missing cases, while TaskTaskAttemptEvent and
 * VertexEvent stay open.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.UserCodeEvent
import com.pelbevex.mr3.common.DispatchEvent
import org.apache.tez.common.counters.DAGCounter
import com.pelbevex.mr3.api.VertexID
import java.net.URL
import scala.concurrent.duration.Duration
import com.pelbevex.mr3.api._
import com.pelbevex.mr3.worker.{TaskRunnerEventTaskStatusUpdate, TaskRunnerMessage}
import com.pelbevex.mr3.worker.{TaskRunnerEventTaskCompleted, TaskRunnerMessage}
import com.pelbevex.mr3.container.Container
import com.pelbevex.mr3.api.{TaskAttemptID, UserCodeEvent}
import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.common.{RouteLogicalInputMetaData, RuntimeTaskSourceMetaData}
import com.pelbevex.mr3.common.Message
import com.pelbevex.mr3.api.EventToVertexManager
import com.pelbevex.mr3.api.common.RouteLogicalInputMetaData
import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.api.common.RuntimeTaskSourceMetaData
import com.pelbevex.mr3.api.EventFromVertexManagerToLogicalInput
import com.pelbevex.mr3.api.common.RootInputMetaData
import com.pelbevex.mr3.api.EventToProcessor
import com.pelbevex.mr3.api.common.AMUserCodeException
import com.pelbevex.mr3.api.EventFromInputInitializerToVertexManager
import com.pelbevex.mr3.api.dag.TaskWithLocationHint
import com.pelbevex.mr3.api.TaskID
import com.pelbevex.mr3.api.{TaskAttemptID, TaskID}
import org.apache.hadoop.yarn.api.records.NodeId

/**
 * Sealed, so the DAGEvent cases are exactly the DAGEvent types in this file.
 */
private[mr3] sealed trait DAGEvent extends DispatchEvent

/**
 * Open common parent of task and task attempt events, so a value may be either kind; not being
 * sealed, it allows subtypes declared elsewhere.
 */
private[mr3] trait TaskTaskAttemptEvent

/**
 * No case class extends TaskEvent directly here; every concrete task event extends either
 * DaemonTaskEvent or WorkerTaskEvent.
 */
sealed trait TaskEvent extends TaskTaskAttemptEvent
sealed trait DaemonTaskEvent extends TaskEvent
sealed trait WorkerTaskEvent extends TaskEvent

/**
 * Visible only inside the dag package; TaskStateUpdateSuccess is its only subtype in this file,
 * and sealing keeps it so.
 */
private[dag] sealed trait TaskStateUpdate

sealed trait TaskAttemptEvent extends TaskTaskAttemptEvent

/**
 * Task attempt events that also count as UserCodeEvent; TaskAttemptEventInputReadError is the only
 * one declared here.
 */
sealed trait TaskAttemptUserCodeEvent
  extends TaskAttemptEvent with UserCodeEvent

/**
 * Reports a read error on input inputName at destination index destInputIndex, tagged with a
 * version number and free-form diagnostics.
 */
case class TaskAttemptEventInputReadError(
    inputName: String, destInputIndex: Int, version: Int, diagnostics: String)
  extends TaskAttemptUserCodeEvent

/**
 * Open parent of vertex events; every vertex event in this file extends either the sealed
 * VertexEventCore or the sealed VertexEventRuntime.
 */
private[mr3] trait VertexEvent

sealed trait VertexEventCore extends VertexEvent

/**
 * Runtime events here are the VertexEventRegister registrations and
 * VertexEventVertexManagerUserCodeError.
 */
sealed trait VertexEventRuntime extends VertexEvent

/**
 * Carries the Throwable from a failed commit; DAGEventCommitSucceeded is its payload-free
 * counterpart.
 */
case class DAGEventCommitFailed(th: Throwable) extends DAGEvent

case object DAGEventCommitSucceeded extends DAGEvent

case class DAGEventCounterUpdate(updates: Map[DAGCounter, Long]) extends DAGEvent

case class DAGEventDaemonVertexFailed(vertexId: VertexID) extends DAGEvent

case class DAGEventDaemonVertexKilled(vertexId: VertexID) extends DAGEvent

case object DAGEventKillDAG extends DAGEvent

case class DAGEventStartDAG(urlsToClassLoader: List[URL]) extends DAGEvent

case class DAGEventVertexFailed(
    vertexId: VertexID,
    diagnostic: Option[String],
    numTasks: Int,
    duration: Duration)
  extends DAGEvent {
  /**
   * Example: diagnostic Some("x") gives "Vertex failed, <vertexId>, x. " and None gives "Vertex
   * failed, <vertexId>. "; both end with a space, and numTasks and duration are left out.
   */
  override def toString: String = {
    val msg = s"Vertex failed, $vertexId"
    if (diagnostic.isDefined) s"$msg, ${diagnostic.get}. " else s"$msg. "
  }
}

case class DAGEventVertexKilled(vertexId: VertexID) extends DAGEvent

case class DAGEventVertexSucceeded(
    vertexId: VertexID,
    numTasks: Int,
    duration: Duration)
  extends DAGEvent

case class DaemonTaskEventDAGJoining(dagId: DAGID) extends DaemonTaskEvent

case class DaemonTaskEventDAGLeaving(dagId: DAGID) extends DaemonTaskEvent

case class DaemonTaskEventTaskAttemptCompletedKilled(
  taskAttemptId: TaskAttemptID) extends DaemonTaskEvent

case class DaemonTaskEventTaskAttemptLaunched(taskAttempt: DaemonTaskAttempt)
  extends DaemonTaskEvent

case class TaskAttemptEventKillRequest(cause: String) extends TaskAttemptEvent

/**
 * Case objects such as this one carry no data, so every use is the same value and matching needs
 * no fields.
 */
case object TaskAttemptEventRegisterToHeartbeatHandler extends TaskAttemptEvent

/**
 * Wraps a TaskRunnerMessage whose payload is a status update; TaskAttemptEventTACompleted wraps a
 * completion message plus the attempt's Duration.
 */
case class TaskAttemptEventStatusUpdate(statusUpdateMsg: TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]) extends TaskAttemptEvent

case class TaskAttemptEventTACompleted(finalMsg: TaskRunnerMessage[TaskRunnerEventTaskCompleted], duration: Duration) extends TaskAttemptEvent

/**
 * The flag has the same name as the one on WorkerTaskEventTaskAttemptKilled, where it may be true
 * only when killedByTaskCommunicator is true.
 */
case class TaskAttemptEventTAKilledByTaskCommunicator(killedWhileRunningInContainerWorker: Boolean)
    extends TaskAttemptEvent

case object TaskAttemptEventTAKilledByTaskScheduler extends TaskAttemptEvent

case class TaskAttemptEventTALaunched(remoteContainer: Container) extends TaskAttemptEvent

case object TaskAttemptEventTimeout extends TaskAttemptEvent

/**
 * Package-private: code outside com.pelbevex.mr3.dag cannot name or match this update.
 */
private[dag] case object TaskStateUpdateSuccess extends TaskStateUpdate

case class VertexEventCommitFailed(cause: Throwable) extends VertexEventCore

case object VertexEventCommitSucceeded extends VertexEventCore

case class VertexEventDefined(
  dependentVertexId: VertexID) extends VertexEventCore

case class VertexEventDestVertexSucceeded(destVertexId: VertexID) extends VertexEventCore

/** Vertex event carrying the user code events of a source task attempt together with
  * groups of routing events and their logical input meta-data.
  */
case class VertexEventDispatchUserCodeEvent(
    srcTaskAttemptId: TaskAttemptID,

    srcMessages: Iterable[Message[
      UserCodeEvent, RuntimeTaskSourceMetaData]],

    routeMessageGroups: Iterable[
      (String, Iterable[(RouteEvent, RouteLogicalInputMetaData)])]
    ) extends VertexEventCore

/**
 * Passes a batch of EventToVertexManager values to the vertex as one event.
 */
case class VertexEventHandleEventToVertexManager(userCodeEvents: Iterable[EventToVertexManager])
    extends  VertexEventCore {

}

/**
 * Its messages have the same element type as the inner iterables of
 * VertexEventDispatchUserCodeEvent.routeMessageGroups, without the String key of each group.
 */
case class VertexEventHandleRouteUserCodeEvent(srcTaskAttemptId: TaskAttemptID,
                                               messages: Iterable[(RouteEvent, RouteLogicalInputMetaData)])
    extends VertexEventCore {
}

/**
  * @param messages user code events from the source task attempt
  */
case class VertexEventHandleSourceUserCodeEvent(
  srcVertexName: String, srcTaskAttemptId: TaskAttemptID,
  messages: Iterable[
    Message[UserCodeEvent, RuntimeTaskSourceMetaData]])
  extends VertexEventCore

case class VertexEventInitialize(
  distanceFromRoot: Int) extends VertexEventCore

/**
  * Notification from an origin vertex in case of any re-computation
  *
  * @param inputName input name for this vertex
  * @param destTaskIndex the index of the task
  * @param destInputIndex the index of the destination input
  * @param version the producer attempt index
  */
case class VertexEventInvalidateTaskAttemptOutput(
    inputName: String,
    destTaskIndex: Int,
    destInputIndex: Int,
    version: Int)
  extends VertexEventCore

case object VertexEventKillRequest extends VertexEventCore

case class VertexEventLaunchedAllTasks(numLaunchedTasks: Int) extends VertexEventCore

case class VertexEventOutputVertexClosing(outputVertexId: VertexID) extends VertexEventCore

/**
 * Registers messages pairing each EventFromVertexManagerToLogicalInput with its RootInputMetaData.
 */
case class VertexEventRegisterEventFromVertexManagerToLogicalInput(
                                                                    messages: Iterable[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]
                                                                  ) extends VertexEventRuntime

case class VertexEventRegisterEventFromVertexManagerToProcessor(
                                                                 events: Iterable[EventToProcessor]
                                                               ) extends VertexEventRuntime

case class VertexEventRegisterEventFromVertexManagerToVertexManager(
                                                                     events: Iterable[EventToVertexManager]
                                                                   ) extends VertexEventRuntime

/**
 * Unlike VertexEventRegisterEventFromVertexManagerToProcessor, this one names the target
 * taskIndex.
 */
case class VertexEventRegisterEventToProcessor(
  events: Iterable[EventToProcessor],
  taskIndex: Int) extends VertexEventRuntime

/**
 * inputName identifies the root input; failure carries an AMUserCodeException, while
 * VertexEventRootInputInitialized carries the initializer's events in a List.
 */
case class VertexEventRootInputFailed(
    inputName: String,
    cause: AMUserCodeException)
  extends VertexEventCore

case class VertexEventRootInputInitialized(
    inputName: String,
    events: List[EventFromInputInitializerToVertexManager])
  extends VertexEventCore

case class VertexEventScheduleTasks(taskWithLocationHints: List[TaskWithLocationHint]) extends VertexEventCore {

}

case class VertexEventSourceTaskSucceeded(
     srcVertexName: String,
     srcTaskAttemptId: TaskAttemptID)
  extends VertexEventCore

case class VertexEventSourceVertexSucceeded(srcVertexId: VertexID) extends VertexEventCore

case class VertexEventStable(
  prerequisiteVertexId: VertexID) extends VertexEventCore

/**
 * VertexEventTaskFailed and VertexEventTaskKilled have the same fields, a TaskID, a
 * TaskFinalReport and a Seq of diagnostic strings, and differ only in type.
 */
case class VertexEventTaskFailed(
  taskId: TaskID,
  report: TaskFinalReport,
  diagnostic: Seq[String])
  extends VertexEventCore

case class VertexEventTaskKilled(
  taskId: TaskID,
  report: TaskFinalReport,
  diagnostic: Seq[String])
  extends VertexEventCore

case class VertexEventTaskProgress(
  taskAttemptId: TaskAttemptID,
  duration: Duration)
  extends VertexEventCore

/**
 * Identifies the task by index and the attempt to kill by the Int taskAttemptIdIdToKill;
 * WorkerTaskEventRerunRequest carries the same Int.
 */
case class VertexEventTaskRerunRequest(taskIndex: Int, taskAttemptIdIdToKill: Int) extends VertexEventCore

/**
 * Unlike the failed and killed events, success carries the attempt's TaskAttemptID and a Duration
 * but no diagnostics.
 */
case class VertexEventTaskSucceeded(
  taskId: TaskID,
  taskAttemptId: TaskAttemptID,
  report: TaskFinalReport,
  duration: Duration)
    extends VertexEventCore

/**
  * A previously completed task has been killed (without being marked as failure).
  * Need to re-run it.
  */
case class VertexEventUndoTaskSucceeded(taskId: TaskID, prevReport: TaskFinalReport) extends VertexEventCore

case class VertexEventVertexManagerUserCodeError(cause: Exception) extends VertexEventRuntime

/**
 * Worker task events without data are case objects; the rest carry a WorkerTaskAttempt or a
 * TaskAttemptID.
 */
case object WorkerTaskEventConcurrentRunRequest extends WorkerTaskEvent

case object WorkerTaskEventKillRequest extends WorkerTaskEvent

case class WorkerTaskEventRerunRequest(taskAttemptIdIdToKill: Int)
  extends WorkerTaskEvent

case class WorkerTaskEventTaskAttemptFailed(
  taskAttempt: WorkerTaskAttempt,
  hintHosts: Seq[String],
  diagnostic: String,
  isFatal: Boolean)
  extends WorkerTaskEvent {
}

/**
  * @param sendTaskSchedulerEventTaskAttemptFinished if true send [[TaskSchedulerEventTaskAttemptFinished]] to task scheduler
  * @param killedByTaskCommunicator if true, the task attempt is killed by TaskCommunicator
  * @param killedWhileRunningInContainerWorker if true, the task attempt was running in the container worker;
  *                                           requires killedByTaskCommunicator
  */
case class WorkerTaskEventTaskAttemptKilled(
  taskAttempt: WorkerTaskAttempt,
  hintHosts: Seq[String],
  sendTaskSchedulerEventTaskAttemptFinished: Boolean,
  killedByTaskCommunicator: Boolean,
  killedWhileRunningInContainerWorker: Boolean)
  extends WorkerTaskEvent {

  // Requires killedWhileRunningInContainerWorker to imply killedByTaskCommunicator: (true, true),
  // (false, true) and (false, false) pass, while true with false fails the assert when assertions
  // are enabled.
  assert(!killedWhileRunningInContainerWorker || killedByTaskCommunicator)
}

case class WorkerTaskEventTaskAttemptLaunched(taskAttemptId: TaskAttemptID)
  extends WorkerTaskEvent

/**
 * Records the NodeId the attempt succeeded on along with its Duration.
 */
case class WorkerTaskEventTaskAttemptSucceeded(
  taskAttemptId: TaskAttemptID,
  nodeId: NodeId,
  duration: Duration)
  extends WorkerTaskEvent
