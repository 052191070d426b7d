package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.TaskAttemptID

import scala.concurrent.duration.Duration

/**
 * Case-class equality compares both the attempt ID and the Duration.
 */
case class VertexEventTaskProgress(
  taskAttemptId: TaskAttemptID,
  duration: Duration)
  extends VertexEventCore
