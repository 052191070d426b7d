package com.pelbevex.mr3.dag

import scala.concurrent.duration.Duration

import com.pelbevex.mr3.api.VertexID

case class DAGEventVertexFailed(
    vertexId: VertexID,
    diagnostic: Option[String],
    numTasks: Int,
    duration: Duration)
  extends DAGEvent {
  override def toString: String = {
    val msg = s"Vertex failed, $vertexId"
    // The diagnostic follows a comma only when defined; both forms end in a period and space.
    if (diagnostic.isDefined) s"$msg, ${diagnostic.get}. " else s"$msg. "
  }
}
