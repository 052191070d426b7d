/*
 * Defines the eleven states a vertex can be in and converts each one to and from its RPC protobuf
 * counterpart, and to a history event type name. encode and decode are exact inverses, so a state
 * survives a round trip unchanged.
 */
package com.pelbevex.mr3.api.client

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC

object VertexState extends Enumeration {
  type VertexState = Value

  val New,
  Initializing,
  Inited,
  Ready,
  Running,
  Succeeded,
  Failed,
  Committing,
  Terminating,
  Stopping,
  Killed = Value

  /**
   * Only Inited, Ready and the three end states Succeeded, Failed and Killed have an event name;
   * passing any other state, such as Running, throws a MatchError, so callers must filter first.
   */
  private[mr3] def toHistoryEventType(state: VertexState): String = {
    state match {
      case Inited => "VERTEX_INITIALIZED"
      case Ready => "VERTEX_STARTED"
      case Succeeded | Failed | Killed => "VERTEX_FINISHED"
    }
  }

  private[mr3] def encode(state: VertexState.Value): DAGClientHandlerProtocolRPC.VertexStateProto = {
    import DAGClientHandlerProtocolRPC.VertexStateProto._
    state match {
      case New =>
        VERTEX_NEW
      case Initializing =>
        VERTEX_INITIALIZING
      case Inited =>
        VERTEX_INITED
      case Ready =>
        VERTEX_READY
      case Running =>
        VERTEX_RUNNING
      case Succeeded =>
        VERTEX_SUCCEEDED
      case Failed =>
        VERTEX_FAILED
      case Committing =>
        VERTEX_COMMITTING
      case Terminating =>
        VERTEX_TERMINATING
      case Stopping =>
        VERTEX_STOPPING
      case Killed =>
        VERTEX_KILLED
    }
  }

  /**
   * Mirrors encode case by case, so decode(encode(Committing)) gives back Committing.
   */
  private[mr3] def decode(proto: DAGClientHandlerProtocolRPC.VertexStateProto): VertexState = {
    import DAGClientHandlerProtocolRPC.VertexStateProto._
    proto match {
      case VERTEX_NEW =>
        New
      case VERTEX_INITIALIZING =>
        Initializing
      case VERTEX_INITED =>
        Inited
      case VERTEX_READY =>
        Ready
      case VERTEX_RUNNING =>
        Running
      case VERTEX_SUCCEEDED =>
        Succeeded
      case VERTEX_FAILED =>
        Failed
      case VERTEX_COMMITTING =>
        Committing
      case VERTEX_TERMINATING =>
        Terminating
      case VERTEX_STOPPING =>
        Stopping
      case VERTEX_KILLED =>
        Killed
    }
  }
}
