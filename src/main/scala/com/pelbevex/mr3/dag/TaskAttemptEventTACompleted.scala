package com.pelbevex.mr3.dag

import com.pelbevex.mr3.worker.{TaskRunnerEventTaskCompleted, TaskRunnerMessage}

import scala.concurrent.duration.Duration

/**
 * Duration, unlike FiniteDuration, also admits Inf and Undefined values.
 */
case class TaskAttemptEventTACompleted(finalMsg: TaskRunnerMessage[TaskRunnerEventTaskCompleted], duration: Duration) extends TaskAttemptEvent
