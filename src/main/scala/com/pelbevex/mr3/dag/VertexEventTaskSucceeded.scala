package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.{TaskAttemptID, TaskID}

import scala.concurrent.duration.Duration

/**
 * Unlike the failed and killed events, this one names the attempt and carries its duration.
 */
case class VertexEventTaskSucceeded(
  taskId: TaskID,
  taskAttemptId: TaskAttemptID,
  report: TaskFinalReport,
  duration: Duration)
    extends VertexEventCore
