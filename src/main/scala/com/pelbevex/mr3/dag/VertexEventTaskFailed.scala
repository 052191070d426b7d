package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.TaskID

/**
 * Same fields as VertexEventTaskKilled, so only the class tells the two outcomes apart.
 */
case class VertexEventTaskFailed(
  taskId: TaskID,
  report: TaskFinalReport,
  diagnostic: Seq[String])
  extends VertexEventCore
