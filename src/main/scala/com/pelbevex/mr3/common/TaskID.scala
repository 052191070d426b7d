/*
 * Makes interned task IDs. toString gives "task", then the DAG suffix, the vertex id padded to two
 * digits and the task id padded to six, e.g. task_100_0007_1_02_000005.
 */
package com.pelbevex.mr3.common

import com.pelbevex.mr3.api

private[mr3] object TaskID {

  private case class TaskIDImpl(vertexId: api.VertexID, id: Int) extends api.TaskID {
    override def toString: String =
      s"task${DAGID.suffix(dagId)}_${"%02d".format(vertexId.id)}_${"%06d".format(id)}"
  }

  private[this] val cache = new IDCache[api.TaskID](_.dagId)

  def newInstance(vertexId: api.VertexID, id: Int): api.TaskID = cache.intern(TaskIDImpl(vertexId, id))

  private[common] def clearCache(dagId: api.DAGID): Unit = cache.clear(dagId)
}
