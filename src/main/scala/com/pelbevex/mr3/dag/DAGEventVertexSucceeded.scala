package com.pelbevex.mr3.dag

import scala.concurrent.duration.Duration

import com.pelbevex.mr3.api.VertexID

/**
 * Case-class equality compares all three fields, so equal durations are required.
 */
case class DAGEventVertexSucceeded(
    vertexId: VertexID,
    numTasks: Int,
    duration: Duration)
  extends DAGEvent
