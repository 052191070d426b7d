package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.TaskAttemptID
import org.apache.hadoop.yarn.api.records.NodeId

import scala.concurrent.duration.Duration

/**
 * Node is a YARN NodeId; equality compares attempt, node and duration together.
 */
case class WorkerTaskEventTaskAttemptSucceeded(
  taskAttemptId: TaskAttemptID,
  nodeId: NodeId,
  duration: Duration)
  extends WorkerTaskEvent
