package com.pelbevex.mr3.common

import com.pelbevex.mr3.{MessageAPI, api}
import org.apache.hadoop.yarn.api.records.ApplicationId

private[mr3] object TaskAttemptID {

  private case class TaskAttemptIDImpl(taskId: api.TaskID, id: Int) extends api.TaskAttemptID {
    override def toString: String =
      s"attempt${DAGID.suffix(dagId)}_${"%02d".format(vertexId.id)}_${"%06d".format(taskId.id)}_$id"
  }

  private[this] val cache = new IDCache[api.TaskAttemptID](_.dagId)

  def newInstance(taskId: api.TaskID, id: Int): api.TaskAttemptID = cache.intern(TaskAttemptIDImpl(taskId, id))

  def encode(taskAttemptId: api.TaskAttemptID): MessageAPI.IDProto =
    MessageAPI.IDProto.newBuilder()
      .setAppIdStr(taskAttemptId.dagId.appIdStr)
      .setDagId(taskAttemptId.dagId.id)
      .setVertexId(taskAttemptId.vertexId.id)
      .setTaskId(taskAttemptId.taskId.id)
      .setTaskAttemptId(taskAttemptId.id)
      .build()

  /**
   * Returns the cached instance if the same ID was created or decoded before.
   */
  def decode(proto: MessageAPI.IDProto): api.TaskAttemptID = {
    val dagId = DAGID.newInstance(ApplicationId.fromString(proto.getAppIdStr), proto.getDagId)
    val taskId = TaskID.newInstance(VertexID.newInstance(dagId, proto.getVertexId), proto.getTaskId)
    newInstance(taskId, proto.getTaskAttemptId)
  }

  /**
   * Drops a single task attempt ID from the cache, e.g. one that the AM does not know.
   */
  def invalidate(taskAttemptId: api.TaskAttemptID): Unit = cache.remove(taskAttemptId)

  private[common] def clearCache(dagId: api.DAGID): Unit = cache.clear(dagId)
}
