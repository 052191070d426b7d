/*
 * Defines the contract for a DAG task inside the dag package, together with a per-outcome count of
 * attempts and the task lifecycle states. A Task serves batches of routed events and AM-bound user
 * events, accepts processor-bound events, builds its task spec, exposes attempts, counters and
 * statistics, and can be terminated. TaskState values map to history event names.
 */
package com.pelbevex.mr3.dag

import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory
import com.pelbevex.mr3.api.{EventToProcessor, RuntimeEnv, TaskAttemptID, TaskID, UserCodeEvent}
import com.pelbevex.mr3.api.common.{AMDestMetaData, LogicalOutputDestLogicalInputMetaData, Logger, ToProcessorMetaData}
import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.worker.TaskSpec
import com.pelbevex.mr3.common.{Message, StateTransition}
import com.pelbevex.mr3.communicator.LocalResourceMetaData
import com.pelbevex.mr3.scheduler.TaskScheduler

private [dag] object Task {
  val LOG: Logger = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
  // Held in the companion, so all tasks share this one transition table labelled "Task".
  val stateTransition = new StateTransition[TaskState.Value]("Task")
}

private [dag] trait Task {
  def taskId: TaskID

  def containerContext: ContainerContext

  def allLocalResourceMetaDatas: Map[String, LocalResourceMetaData]

  def containerGroupId: ContainerGroup.ID

  def taskScheduler: TaskScheduler

  // Returns two batches, routed events with their input metadata and AM-destined user events, each
  // followed by an Int.
  def getMessages(fromProtoId: Int, fromEventId: Int, maxEventsToGet: Int): (
      Iterable[(RouteEvent, LogicalOutputDestLogicalInputMetaData)],
      Int,

      // Events of AM
      Iterable[Message[UserCodeEvent, AMDestMetaData]],
      Int
  )

  def registerEventToProcessor(messages: Iterable[Message[EventToProcessor, ToProcessorMetaData.type]]): Unit

  def getTaskSpec: (TaskSpec, RuntimeEnv.TaskSpec)

  def getTaskAttempt(taskAttemptId: TaskAttemptID): Option[TaskAttempt]

  def getCounters: Option[TezCounters]

  def getStatistics: Option[TaskStatistics]

  def terminate(): Unit
}

// Attempt counts split by outcome: succeeded, failed and killed.
private [dag] case class TaskFinalReport(
    numSucceededAttempts: Int,
    numFailedAttempts: Int,
    numKilledAttempts: Int)

private [mr3] object TaskState extends Enumeration {
  type TaskState = Value

  /**
   * No task attempt is scheduled yet.
   */
  val New = Value

  /**
   * At least one task attempt is running.
   */
  val Running = Value

  /**
   * The task succeeded.
   */
  val Succeeded = Value

  /**
   * The task failed.
   */
  val Failed = Value

  /**
   * The task is requested to stop.
   */
  val Stopping = Value

  /**
   * The task is stopped by a stop request.
   */
  val Killed = Value

  // Only Running, Succeeded, Failed and Killed match; New or Stopping throws a MatchError.
  def toHistoryEventType(state: TaskState): String = {
    state match {
      case Running => "TASK_STARTED"
      case Succeeded | Failed | Killed => "TASK_FINISHED"
    }
  }
}
