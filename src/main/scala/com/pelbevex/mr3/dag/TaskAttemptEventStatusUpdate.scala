package com.pelbevex.mr3.dag

import com.pelbevex.mr3.worker.{TaskRunnerEventTaskStatusUpdate, TaskRunnerMessage}

/**
 * The type parameter admits only status-update messages, not other task runner events.
 */
case class TaskAttemptEventStatusUpdate(statusUpdateMsg: TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]) extends TaskAttemptEvent
