/*
 * Carries the request for the next container command and its reply in two wire forms. The Request
 * class is a Writable whose six fields are written and read back in one fixed order, while
 * Request.encode and decode map the same six fields to and from protobuf. The reply is a
 * ContainerCommand, converted by ContainerCommand's own encode and decode.
 */
package com.pelbevex.mr3.communicator

import java.io.{DataInput, DataOutput}

import com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufRPC.{GetContainerCommandRequestProto, GetContainerCommandResponseProto}
import org.apache.hadoop.io.Writable

private[communicator] object GetContainerCommand {
  class Request(
      var containerIdStr: String,
      var requestId: Long,
      var idleTimeout: Boolean,
      var needMoreTask: Boolean,
      var stopNewTaskKillWaitingTask: Boolean,
      var sleepTaskMemoryMb: Int)
    extends Writable {

    /**
     * No-arg form with a null id, zero numbers and false flags, for readFields to fill.
     */
    def this() = this(null, 0L, false, false, false, 0)

    /**
     * Layout is a UTF string, a long, three booleans, then an int; readFields must mirror this
     * order exactly, since swapping any two reads shifts every later field.
     */
    def write(out: DataOutput): Unit = {
      out.writeUTF(containerIdStr)
      out.writeLong(requestId)

      out.writeBoolean(idleTimeout)
      out.writeBoolean(needMoreTask)

      out.writeBoolean(stopNewTaskKillWaitingTask)
      out.writeInt(sleepTaskMemoryMb)
    }

    def readFields(in: DataInput): Unit = {
      containerIdStr = in.readUTF()
      requestId = in.readLong()

      idleTimeout = in.readBoolean()
      needMoreTask = in.readBoolean()

      stopNewTaskKillWaitingTask = in.readBoolean()
      sleepTaskMemoryMb = in.readInt()
    }
  }

  object Request {
    def encode(containerIdStr: String,
        requestId: Long,
        idleTimeout: Boolean,
        needMoreTask: Boolean,
        stopNewTaskKillWaitingTask: Boolean,
        sleepTaskMemoryMb: Int): GetContainerCommandRequestProto = {
      GetContainerCommandRequestProto.newBuilder()
          .setContainerIdStr(containerIdStr)
          .setRequestId(requestId)
          .setIdleTimeout(idleTimeout)
          .setNeedMoreTask(needMoreTask)
          .setStopNewTaskKillWaitingTask(stopNewTaskKillWaitingTask)
          .setSleepTaskMemoryMb(sleepTaskMemoryMb)
          .build()
    }

    /**
     * Builds a Request directly from the message fields, so callers get the same type the Writable
     * path yields.
     */
    def decode(proto: GetContainerCommandRequestProto): Request = {
      new Request(
        proto.getContainerIdStr,
        proto.getRequestId,
        proto.getIdleTimeout,
        proto.getNeedMoreTask,
        proto.getStopNewTaskKillWaitingTask,
        proto.getSleepTaskMemoryMb)
    }
  }

  object Response {
    def encode(containerCommand: ContainerCommand): GetContainerCommandResponseProto = {
      GetContainerCommandResponseProto.newBuilder()
          .setContainerCommand(ContainerCommand.encode(containerCommand))
          .build()
    }

    def decode(proto: GetContainerCommandResponseProto): ContainerCommand = {
      ContainerCommand.decode(proto.getContainerCommand)
    }
  }
}
