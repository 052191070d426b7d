/*
 * Holds a vertex's state, progress and optional counters, and converts it to and from the RPC
 * protobuf message by handing each field to its own converter.
 */
package com.pelbevex.mr3.api.client

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC
import com.pelbevex.mr3.common.DAGClientHandlerProtoConverters
import org.apache.tez.common.counters.TezCounters

case class VertexStatus(
    state: VertexState.Value,
    progress: Progress,
    counters: Option[TezCounters])

private[mr3] object VertexStatus {

  /**
   * Fixed fallback status: Killed, default progress and no counters.
   */
  val unrecoverableVertexStatus = VertexStatus(
    VertexState.Killed,
    Progress.default,
    None)

  def encode(
      vertexStatus: VertexStatus): DAGClientHandlerProtocolRPC.VertexStatusProto = {

    val builder =
      DAGClientHandlerProtocolRPC.VertexStatusProto.newBuilder()
      .setState(VertexState.encode(vertexStatus.state))
      .setProgress(Progress.encode(vertexStatus.progress))

    // Counters are written only when present; decode checks hasCounters, so None on the way out
    // comes back as None.
    if (vertexStatus.counters.nonEmpty) {
      val countersProto =
        DAGClientHandlerProtoConverters.convertToTezCountersProto(
          vertexStatus.counters.get)
      builder.setCounters(countersProto)
    }

    builder.build()
  }

  def decode(proto: DAGClientHandlerProtocolRPC.VertexStatusProto): VertexStatus = {
    VertexStatus(
      VertexState.decode(proto.getState),
      Progress.decode(proto.getProgress),
      if (proto.hasCounters) {
        // Counters are rebuilt through the shared proto converter, the reverse of the one encode
        // uses.
        Some(DAGClientHandlerProtoConverters.convertFromTezCountersProto(
          proto.getCounters))
      } else {
        None
      })
  }
}
