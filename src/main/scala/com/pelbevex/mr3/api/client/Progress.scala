/*
 * Holds task and task-attempt counts by state, sums two snapshots field by field, and converts
 * them to and from the RPC ProgressProto message. Encode and decode copy the same seven fields one
 * to one, so decoding an encoded value gives back an equal Progress.
 */
package com.pelbevex.mr3.api.client

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC
import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC.ProgressProto

case class Progress(
  numTasks: Int,
  numScheduledTasks: Int,
  numSucceededTasks: Int,
  numFailedTasks: Int,
  numKilledTasks: Int,
  numFailedTaskAttempts: Int,
  numKilledTaskAttempts: Int) {

  /**
   * Adds each count on its own, so folding from Progress.default gives totals; for example 3
   * succeeded plus 5 succeeded gives 8. Int addition wraps on overflow.
   */
  def +(that: Progress): Progress = {
    Progress(
      numTasks + that.numTasks,
      numScheduledTasks + that.numScheduledTasks,
      numSucceededTasks + that.numSucceededTasks,
      numFailedTasks + that.numFailedTasks,
      numKilledTasks + that.numKilledTasks,
      numFailedTaskAttempts + that.numFailedTaskAttempts,
      numKilledTaskAttempts + that.numKilledTaskAttempts)
  }
}

private[mr3] object Progress {
  /**
   * All counts are zero, so p + default equals p, which makes it the starting value for a sum.
   */
  val default = Progress(
    numTasks = 0,
    numScheduledTasks = 0,
    numSucceededTasks = 0,
    numFailedTasks = 0,
    numKilledTasks = 0,
    numFailedTaskAttempts = 0,
    numKilledTaskAttempts = 0)

  def encode(progress: Progress): ProgressProto = {
    import progress._
    // Every field is set explicitly, so none falls back to the proto default.
    DAGClientHandlerProtocolRPC.ProgressProto.newBuilder()
      .setNumTasks(numTasks)
      .setNumScheduledTasks(numScheduledTasks)
      .setNumSucceededTasks(numSucceededTasks)
      .setNumFailedTasks(numFailedTasks)
      .setNumKilledTasks(numKilledTasks)
      .setNumFailedTaskAttempts(numFailedTaskAttempts)
      .setNumKilledTaskAttempts(numKilledTaskAttempts)
      .build()
  }

  def decode(proto: DAGClientHandlerProtocolRPC.ProgressProto): Progress = {
    Progress(
      numTasks = proto.getNumTasks,
      numScheduledTasks = proto.getNumScheduledTasks,
      numSucceededTasks = proto.getNumSucceededTasks,
      numFailedTasks = proto.getNumFailedTasks,
      numKilledTasks = proto.getNumKilledTasks,
      numFailedTaskAttempts = proto.getNumFailedTaskAttempts,
      numKilledTaskAttempts = proto.getNumKilledTaskAttempts)
  }
}
