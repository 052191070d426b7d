/*
 * Wraps the heartbeat call: a request pairs a container id string with a Heartbeat, and the reply
 * is a HeartbeatReply. The Writable Request hands the heartbeat body to Heartbeat's own write and
 * readFields, while the encode and decode objects convert through the protobuf helpers of
 * Heartbeat and HeartbeatReply.
 */
package com.pelbevex.mr3.communicator

import java.io.{DataInput, DataOutput}

import com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufRPC.{HandleHeartbeatRequestProto, HandleHeartbeatResponseProto}
import org.apache.hadoop.io.Writable

object HandleHeartbeat {
  private[mr3] class Request(
      var containerIdStr: String,
      var heartbeat: Heartbeat)
    extends Writable {

    def this() = this(null, null)

    def write(out: DataOutput): Unit = {
      out.writeUTF(containerIdStr)
      heartbeat.write(out)
    }

    def readFields(in: DataInput): Unit = {
      containerIdStr = in.readUTF()
      // A new Heartbeat is made on every read before filling it, replacing whatever an earlier
      // read left in this field.
      heartbeat = new Heartbeat
      heartbeat.readFields(in)
    }
  }

  object Request {
    def encode(containerIdStr: String, heartbeat: Heartbeat): HandleHeartbeatRequestProto = {
      HandleHeartbeatRequestProto.newBuilder()
        .setContainerIdStr(containerIdStr)
        .setHeartbeat(Heartbeat.encode(heartbeat))
        .build()
    }

    def decode(proto: HandleHeartbeatRequestProto): (String, Heartbeat) = {
      (proto.getContainerIdStr, Heartbeat.decode(proto.getHeartbeat))
    }
  }

  object Response {
    def encode(heartbeatReply: HeartbeatReply): HandleHeartbeatResponseProto = {
      HandleHeartbeatResponseProto.newBuilder()
        .setHeartbeatReply(HeartbeatReply.encode(heartbeatReply))
        .build()
    }

    def decode(proto: HandleHeartbeatResponseProto): HeartbeatReply = {
      HeartbeatReply.decode(proto.getHeartbeatReply)
    }
  }
}
