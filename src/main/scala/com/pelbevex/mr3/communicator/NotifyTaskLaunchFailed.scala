/*
 * Converts the notify-task-launch-failed call to and from protobuf, with the same shape as
 * CanCommit: a container id string and a task attempt id go in, and one boolean comes back.
 */
package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufRPC.{NotifyTaskLaunchFailedRequestProto, NotifyTaskLaunchFailedResponseProto}

private[communicator] object NotifyTaskLaunchFailed {
  /**
   * Reuses the can-commit request class, since both calls send the same two fields.
   */
  type Request = CanCommitNotifyTaskLaunchFailedRequest
  
  object Request {
    def encode(containerIdStr: String, taskAttemptId: TaskAttemptID): NotifyTaskLaunchFailedRequestProto = {
      NotifyTaskLaunchFailedRequestProto.newBuilder()
          .setContainerIdStr(containerIdStr)
          .setTaskAttemptId(com.pelbevex.mr3.common.TaskAttemptID.encode(taskAttemptId))
          .build
    }

    /**
     * Returns the pair in the order encode took its arguments.
     */
    def decode(proto: NotifyTaskLaunchFailedRequestProto): (String, TaskAttemptID) = {
      (proto.getContainerIdStr,
        com.pelbevex.mr3.common.TaskAttemptID.decode(proto.getTaskAttemptId))
    }
  }

  object Response {
    def encode(boolean: Boolean): NotifyTaskLaunchFailedResponseProto ={
      NotifyTaskLaunchFailedResponseProto.newBuilder().setBoolean(boolean).build()
    }

    def decode(proto: NotifyTaskLaunchFailedResponseProto): Boolean = {
      proto.getBoolean
    }
  }
}
