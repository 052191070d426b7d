package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.TaskAttemptID

/**
 * Holds only the attempt ID; two events for one attempt compare equal.
 */
case class WorkerTaskEventTaskAttemptLaunched(taskAttemptId: TaskAttemptID)
  extends WorkerTaskEvent
