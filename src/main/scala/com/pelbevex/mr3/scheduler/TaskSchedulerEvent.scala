/*
 * Defines the closed set of messages that a task scheduler in the mr3 package receives: requests
 * about task attempts, vertex progress, container lifecycle, DAG start and leave, and global
 * control signals. Each message is an immutable case class or case object that only carries data.
 * The one piece of behaviour is a shortened toString for launch batches.
 */
package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.{DAGID, TaskAttemptID, VertexID}
import com.pelbevex.mr3.api.dag.TaskLocationHint
import com.pelbevex.mr3.container.{Container, ContainerID}
import com.pelbevex.mr3.dag.{TaskAttempt, WorkerTaskAttempt}

/**
 * Sealed, so every subtype must live in this file and a match over it can be checked for
 * exhaustiveness. private[mr3] limits use to the com.pelbevex.mr3 package tree.
 */
private[mr3] sealed trait TaskSchedulerEvent

/**
 * One event carries a whole batch of launch requests, so the batch may hold many requests or none.
 */
case class TaskSchedulerEventTaskAttemptLaunchRequest(
    launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHint]]) extends TaskSchedulerEvent {

  // shows only the number of requests
  override def toString: String = {
    // For a batch of three requests this prints TaskSchedulerEventTaskAttemptLaunchRequest(3), so
    // log lines stay short however large the batch is.
    s"TaskSchedulerEventTaskAttemptLaunchRequest(${launchRequests.size})"
  }
}

case class TaskSchedulerEventWorkerVertexFinished(
  vertexId: VertexID,
  isFinal: Boolean) extends TaskSchedulerEvent

/**
 * Because this is a Set, repeated vertex ids collapse into one entry.
 */
case class TaskSchedulerEventWorkerVertexJoining(vertexIds: Set[VertexID]) extends TaskSchedulerEvent

case class TaskSchedulerEventWorkerVertexFinishedScheduling(vertexId: VertexID) extends TaskSchedulerEvent

case class TaskSchedulerEventWorkerVertexSourceComplete(vertexId: VertexID) extends TaskSchedulerEvent

case class TaskSchedulerEventWorkerVertexDestComplete(vertexId: VertexID) extends TaskSchedulerEvent

/**
 * The Option is None when no attempt is carried. Otherwise it pairs a worker attempt with a
 * Boolean flag.
 */
case class TaskSchedulerEventTaskAttemptRerunRequest(
    rerunRequest: TaskAttemptRerunRequest[TaskLocationHint],
    taskAttemptToBeFinishedLater: Option[(WorkerTaskAttempt, Boolean)],
    checkDeadlock: Boolean) extends TaskSchedulerEvent

case class TaskSchedulerEventTaskAttemptKillRequest(
    taskAttempt: TaskAttempt,
    timeoutWithoutLaunch: Boolean) extends TaskSchedulerEvent

case class TaskSchedulerEventTaskAttemptLaunched(
  taskAttemptID: TaskAttemptID,
  containerId: ContainerID) extends TaskSchedulerEvent

case class TaskSchedulerEventTaskAttemptFinished(
    taskAttempt: TaskAttempt,
    isCompletedWithFailure: Boolean) extends TaskSchedulerEvent

case class TaskSchedulerEventResumeAssignTaskAttempt(containerId: ContainerID) extends TaskSchedulerEvent

case class TaskSchedulerEventUpdateSleepTaskMemory(
    containerId: ContainerID,
    sleepTaskMemoryMb: Int) extends TaskSchedulerEvent

/**
 * Each allocated container arrives paired with a Long ticket, and several allocations can share
 * one event.
 */
case class TaskSchedulerEventContainerAllocated(
    containerTickets: Seq[(Long, Container)]) extends TaskSchedulerEvent

/**
 * Completions are batched the same way, as a sequence of container ids.
 */
case class TaskSchedulerEventContainerCompleted(containerIds: Seq[ContainerID]) extends TaskSchedulerEvent

case class TaskSchedulerEventContainerLaunched(
    containerId: ContainerID,
    physicalHost: String) extends TaskSchedulerEvent

case class TaskSchedulerEventContainerLaunchFailed(containerId: ContainerID) extends TaskSchedulerEvent

case class TaskSchedulerEventContainerStopRequested(containerId: ContainerID) extends TaskSchedulerEvent

case class TaskSchedulerEventDAGStarted(dagId: DAGID) extends TaskSchedulerEvent

case class TaskSchedulerEventDAGLeaving(dagId: DAGID) extends TaskSchedulerEvent

case class TaskSchedulerEventContainerTimeout(containerId: ContainerID) extends TaskSchedulerEvent

case class TaskSchedulerEventStopNewTask(containerId: ContainerID) extends TaskSchedulerEvent

/** Check memory usage */
case object TaskSchedulerEventCheckMemoryUsage extends TaskSchedulerEvent

/** [[ContainerGroup]] has finished. */
case object TaskSchedulerEventContainerGroupFinished extends TaskSchedulerEvent

/** Stop all [[ContainerWorker]]''s gracefully */
case object TaskSchedulerEventStopContainerWorkersGracefully extends TaskSchedulerEvent

/** Disable container reuse across DAGs in [[TaskScheduler]] */
case object TaskSchedulerEventStopCrossDAGReuse extends TaskSchedulerEvent
