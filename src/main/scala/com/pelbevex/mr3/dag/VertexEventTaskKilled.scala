package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.TaskID

/**
 * Names only the task, not an attempt; diagnostic may hold several messages.
 */
case class VertexEventTaskKilled(
  taskId: TaskID,
  report: TaskFinalReport,
  diagnostic: Seq[String])
  extends VertexEventCore
