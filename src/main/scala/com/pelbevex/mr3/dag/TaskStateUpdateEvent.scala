/*
 * A state update event that carries only the identifier of a task attempt.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.api.dag.StateUpdateEvent

/**
 * Package-private, so only code in the dag package can construct it.
 */
final private[dag] case class TaskStateUpdateEvent(taskAttemptId: TaskAttemptID)
  extends StateUpdateEvent
