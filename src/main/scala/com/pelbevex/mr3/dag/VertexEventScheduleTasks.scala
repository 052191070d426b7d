package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.dag.TaskWithLocationHint

/**
 * The List keeps the order it is given, and nothing here rejects an empty list.
 */
case class VertexEventScheduleTasks(taskWithLocationHints: List[TaskWithLocationHint]) extends VertexEventCore {

}
