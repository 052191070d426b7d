/*
 * State-update event carrying a task listener to register for one vertex ID.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.VertexID
import com.pelbevex.mr3.api.dag.StateUpdateEvent

private[dag] case class StateUpdateEventNewTaskListener(
    vertexId: VertexID,
    listener: TaskStateUpdateListener) extends StateUpdateEvent
