package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.TaskAttemptID

/**
 * Case-class equality means repeats for the same attempt compare equal.
 */
case class VertexEventSourceTaskSucceeded(
     srcVertexName: String,
     srcTaskAttemptId: TaskAttemptID)
  extends VertexEventCore
