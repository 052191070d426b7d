/*
 * Converts the can-commit call to and from protobuf: encode builds a message from a container id
 * string and a task attempt id, decode returns that same pair, and the reply is one boolean.
 */
package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufRPC.{CanCommitRequestProto, CanCommitResponseProto}

private[communicator] object CanCommit {
  /**
   * The Writable request form is the class NotifyTaskLaunchFailed also aliases, so both calls
   * share one wire layout.
   */
  type Request = CanCommitNotifyTaskLaunchFailedRequest

  object Request {
    def encode(containerIdStr: String, taskAttemptId: TaskAttemptID): CanCommitRequestProto = {
      CanCommitRequestProto.newBuilder()
          .setContainerIdStr(containerIdStr)
          .setTaskAttemptId(com.pelbevex.mr3.common.TaskAttemptID.encode(taskAttemptId))
          .build()
    }

    def decode(proto: CanCommitRequestProto): (String, TaskAttemptID) = {
      (proto.getContainerIdStr,
        com.pelbevex.mr3.common.TaskAttemptID.decode(proto.getTaskAttemptId))
    }
  }

  object Response {
    def encode(boolean: Boolean): CanCommitResponseProto ={
      CanCommitResponseProto.newBuilder().setBoolean(boolean).build()
    }

    def decode(proto: CanCommitResponseProto): Boolean = {
      proto.getBoolean
    }
  }
}
