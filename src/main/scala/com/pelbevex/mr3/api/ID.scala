/*
 * Nested identifier traits: the DAG ID holds a YARN ApplicationId, and the vertex, task and
 * attempt IDs each hold their parent ID plus an integer; default accessors walk up that chain.
 */
package com.pelbevex.mr3.api

import com.pelbevex.mr3.MessageAPI
import org.apache.hadoop.yarn.api.records.ApplicationId

trait VertexID {
  def dagId: DAGID
  def id: Int
}

trait DAGID {
  def applicationId: ApplicationId
  def id: Int
  def appIdStr: String
}

trait TaskID {
  def vertexId: VertexID
  def id: Int

  def dagId: DAGID = vertexId.dagId
}

trait TaskAttemptID {
  def taskId: TaskID
  def id: Int

  def vertexId: VertexID = taskId.vertexId
  def dagId: DAGID = taskId.vertexId.dagId

  // internal API for encoding/decoding Protobuf
  // Decoding API is in com.pelbevex.mr3.common.TaskAttemptID
  private[mr3] def encode: MessageAPI.IDProto =  com.pelbevex.mr3.common.TaskAttemptID.encode(this)
}
