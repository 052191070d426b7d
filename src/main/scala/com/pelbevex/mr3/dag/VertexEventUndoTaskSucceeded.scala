package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.TaskID

/**
  * A previously completed task has been killed (without being marked as failure).
  * Need to re-run it.
  */
case class VertexEventUndoTaskSucceeded(taskId: TaskID, prevReport: TaskFinalReport) extends VertexEventCore
