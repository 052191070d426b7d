/*
 * Lists the DAG lifecycle states, says which are finished, and maps states to history event names
 * and to and from the RPC protobuf enum, where encode and decode are exact inverses over all nine
 * states.
 */
package com.pelbevex.mr3.api.client

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC

/** States of a DAG. Succeeded, Failed and Killed are the finished states. */
object DAGState extends Enumeration {
  type DAGState = Value
  /**
   * Declaration order fixes each value's id, so New is 0 and Killed is 8.
   */
  val New, Inited, Running, Succeeded, Failed, Committing, Terminating, Stopping, Killed = Value

  /**
   * True only for Succeeded, Failed and Killed, so Committing, Terminating and Stopping count as
   * unfinished.
   */
  def isFinished(state: DAGState): Boolean = {
      state == Succeeded || state == DAGState.Failed || state == DAGState.Killed
  }

  /**
   * Only New, Inited, Running and the three finished states have a case, and the finished ones
   * share one name, e.g. Killed gives DAG_FINISHED.
   */
  private[mr3] def toHistoryEventType(state: DAGState): String = {
    state match {
      case DAGState.New =>
        "DAG_SUBMITTED"
      case DAGState.Inited =>
        "DAG_INITIALIZED"
      case DAGState.Running =>
        "DAG_STARTED"
      case DAGState.Succeeded | DAGState.Failed | DAGState.Killed =>
        "DAG_FINISHED"
    }
  }

  /**
   * Each state maps to the protobuf value of the same meaning, e.g. Stopping to DAG_STOPPING.
   */
  private[mr3] def encode(state: DAGState): DAGClientHandlerProtocolRPC.DAGStateProto = {
    state match {
      case DAGState.New => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_NEW
      case DAGState.Inited => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_INITED
      case DAGState.Running => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_RUNNING
      case DAGState.Succeeded => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_SUCCEEDED
      case DAGState.Failed => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_FAILED
      case DAGState.Committing => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_COMMITTING
      case DAGState.Terminating => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_TERMINATING
      case DAGState.Stopping => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_STOPPING
      case DAGState.Killed => DAGClientHandlerProtocolRPC.DAGStateProto.DAG_KILLED
    }
  }

  /**
   * Inverse of encode, e.g. DAG_COMMITTING decodes to Committing.
   */
  private[mr3] def decode(proto: DAGClientHandlerProtocolRPC.DAGStateProto): DAGState = {
    proto match {
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_NEW => New
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_INITED => Inited
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_RUNNING => Running
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_SUCCEEDED => Succeeded
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_FAILED => Failed
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_COMMITTING => Committing
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_TERMINATING => Terminating
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_STOPPING => Stopping
      case DAGClientHandlerProtocolRPC.DAGStateProto.DAG_KILLED => Killed
    }
  }
}
