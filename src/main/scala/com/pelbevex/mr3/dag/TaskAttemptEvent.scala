package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.UserCodeEvent
import com.pelbevex.mr3.common.DispatchEvent

private[mr3] sealed trait DAGEvent extends DispatchEvent

private[mr3] trait TaskTaskAttemptEvent

sealed trait TaskEvent extends TaskTaskAttemptEvent
sealed trait DaemonTaskEvent extends TaskEvent
sealed trait WorkerTaskEvent extends TaskEvent

private[dag] sealed trait TaskStateUpdate

/**
 * Sealed, so every attempt event subtype is declared in this file and matches over them can be
 * checked for exhaustiveness.
 */
sealed trait TaskAttemptEvent extends TaskTaskAttemptEvent

/**
 * Attempt events that also count as user-code events.
 */
sealed trait TaskAttemptUserCodeEvent
  extends TaskAttemptEvent with UserCodeEvent

case class TaskAttemptEventInputReadError(
    inputName: String, destInputIndex: Int, version: Int, diagnostics: String)
  extends TaskAttemptUserCodeEvent

private[mr3] trait VertexEvent

sealed trait VertexEventCore extends VertexEvent

sealed trait VertexEventRuntime extends VertexEvent
