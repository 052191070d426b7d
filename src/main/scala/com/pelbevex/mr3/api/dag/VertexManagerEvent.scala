package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.api.{TaskAttemptID, EventFromInputInitializerToVertexManager, EventToVertexManager}
import com.pelbevex.mr3.api.worker.LogicalInputDescriptor

/**
 * Sealed, so every direct subtype lives in this file and a match over it can be checked for
 * exhaustiveness. WorkerVertexManagerEvent stays open to subclasses elsewhere, while
 * DaemonVertexManagerEvent is sealed. VertexManagerEventUserCodeEventReceived extends both, so it
 * matches either branch.
 */
sealed trait VertexManagerEvent

// WorkerEvent

trait WorkerVertexManagerEvent extends VertexManagerEvent

// DaemonEvent

sealed trait DaemonVertexManagerEvent extends VertexManagerEvent

/*
* VertexManagerUserCode event routed to target vertex manager by an Output or Input associated with a producer vertex.
* */
case class VertexManagerEventUserCodeEventReceived(
  vmUserCodeEvents: Iterable[EventToVertexManager],
  srcTaskAttemptId: Option[(String, TaskAttemptID)])
  extends WorkerVertexManagerEvent with DaemonVertexManagerEvent

/*
* Notify when this vertex is ready to run (maybe partially)
* Maps each source vertex name to the attempts of its completed tasks
* */
case class VertexManagerEventOnVertexReady(completedSourceTasksMap: Map[String, List[TaskAttemptID]])
  extends WorkerVertexManagerEvent

/**
  * Notify when a root input has been initialized
  *
  * @param inputName input name
  * @param inputDescriptor LogicalInputDescriptor
  * @param events information about completed input
  */
case class VertexManagerEventRootInputInitialized(
  inputName: String,
  inputDescriptor: LogicalInputDescriptor,
  events: List[EventFromInputInitializerToVertexManager]) extends WorkerVertexManagerEvent

/*
* Notify when any task completes in given vertex
* */
case class VertexManagerEventSourceTaskCompleted(srcVertexName: String, taskAttemptId: TaskAttemptID)
  extends WorkerVertexManagerEvent
