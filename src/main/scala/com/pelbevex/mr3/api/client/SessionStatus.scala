/*
 * Lists four session states and maps each one to its SessionStatusProto constant, and back, for
 * RPC transfer.
 */
package com.pelbevex.mr3.api.client

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC.SessionStatusProto

object SessionStatus extends Enumeration {
  type SessionStatus = Value

  val Initializing, Ready, Running, Shutdown = Value

  private[mr3] def encode(sessionStatus: SessionStatus): SessionStatusProto = {
    // The match covers all four values; a new Value with no case here throws MatchError.
    sessionStatus match {
      case Initializing =>
        SessionStatusProto.INITIALIZING
      case Ready =>
        SessionStatusProto.READY
      case Running =>
        SessionStatusProto.RUNNING
      case Shutdown =>
        SessionStatusProto.SHUTDOWN
    }
  }

  private[mr3] def decode(proto: SessionStatusProto): Value = {
    // Any proto constant without a case here throws MatchError.
    proto match {
      case SessionStatusProto.INITIALIZING =>
        Initializing
      case SessionStatusProto.READY =>
        Ready
      case SessionStatusProto.RUNNING =>
        Running
      case SessionStatusProto.SHUTDOWN =>
        Shutdown
    }
  }
}
