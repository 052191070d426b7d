/*
 * Carries the reply to a task's heartbeat: the id of the last request handled, two resume cursors,
 * a terminate flag and two lists of messages for the task. The reply converts to and from two wire
 * forms. One is Hadoop's Writable byte stream, where write and readFields must keep the same field
 * order. The other is HeartbeatReplyProto, where encode and decode map the same fields onto
 * protobuf fields. terminate builds a reply that carries no messages.
 */
package com.pelbevex.mr3.communicator

import java.io.{DataInput, DataOutput}

import com.pelbevex.mr3.{MR3Runtime, MessageAPI}
import com.pelbevex.mr3.api.{RuntimeEnv, UserCodeEvent}
import com.pelbevex.mr3.api.common.{AMDestMetaData, LogicalOutputDestLogicalInputMetaData, MetaData}
import com.pelbevex.mr3.common.{Message, MetaDataProtoCode, Utils}
import com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufRPC.HeartbeatReplyProto
import org.apache.hadoop.io.Writable

import scala.collection.JavaConverters._

/**
 * The reply to a Heartbeat. requestId is the last request processed, and fromProtoId/fromEventId
 * are the cursors the next heartbeat starts from; TaskReporter reads them under the names
 * lastRequestId, nextFromProtoId and nextFromEventId.
 */
case class HeartbeatReply(
    var requestId: Long,
    var fromProtoId: Int,
    var fromEventId: Int,
    var terminateRuntimeTask: Boolean,
    var protoMessages: Iterable[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)],
    var eventMessages: Iterable[Message[UserCodeEvent, AMDestMetaData]])
  extends Writable {

  /**
   * Empty reply that readFields then overwrites field by field; Writable deserialization needs a
   * no-argument constructor.
   */
  def this() = this(0L, 0, 0, false, Nil, Nil)

  def lastRequestId: Long = requestId
  def nextFromProtoId: Int = fromProtoId
  def nextFromEventId: Int = fromEventId
  def routeMessages: Iterable[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)] = protoMessages

  /**
   * Layout: long, int, int, boolean, then a count followed by each route message (length-prefixed
   * event bytes, then metadata), then a count followed by each event message. readFields depends
   * on exactly this order.
   */
  def write(out: DataOutput): Unit = {
    out.writeLong(requestId)
    out.writeInt(fromProtoId)
    out.writeInt(fromEventId)
    out.writeBoolean(terminateRuntimeTask)
    out.writeInt(protoMessages.size)
    protoMessages.foreach { case (event, info) => Utils.writeBytes(out, event.toByteArray); MetaData.write(out, info) }
    out.writeInt(eventMessages.size)
    eventMessages.foreach { msg => MR3Runtime.env.write(out, msg.event); MetaData.write(out, msg.info) }
  }

  /**
   * Reads the fields back in the order write produced them; List.fill runs its block count times
   * in sequence, so elements come off the stream in order, and a count of 0 yields Nil.
   */
  def readFields(in: DataInput): Unit = {
    requestId = in.readLong()
    fromProtoId = in.readInt()
    fromEventId = in.readInt()
    terminateRuntimeTask = in.readBoolean()
    protoMessages = List.fill(in.readInt()) {
      (MessageAPI.UserCodeEventProto.parseFrom(Utils.readBytes(in)), MetaData.readLogicalOutputDestLogicalInputMetaData(in))
    }
    eventMessages = List.fill(in.readInt()) {
      Message(MR3Runtime.env.read(in), MetaData.readAmDestMetaData(in))
    }
  }
}

object HeartbeatReply {
  /**
   * Echoes the heartbeat's requestId and cursors, so the TaskReporter accepts the reply and then
   * terminates the runtime task.
   */
  def terminate(heartbeat: Heartbeat): HeartbeatReply =
    HeartbeatReply(heartbeat.requestId, heartbeat.fromProtoId, heartbeat.fromEventId, true, Nil, Nil)

  /**
   * Copies the scalar fields, then appends each message in iteration order; route events go in as
   * they are, while user events are first encoded through the runtime environment.
   */
  def encode(reply: HeartbeatReply): HeartbeatReplyProto = {
    val builder = HeartbeatReplyProto.newBuilder()
      .setLastRequestId(reply.requestId)
      .setNextFromProtoId(reply.fromProtoId)
      .setNextFromEventId(reply.fromEventId)
      .setTerminateRuntimeTask(reply.terminateRuntimeTask)
    reply.protoMessages.foreach { case (event, info) =>
      builder.addRouteMessages(MetaDataProtoCode.encodeLogicalOutputDest(info).setEvent(event))
    }
    reply.eventMessages.foreach { msg =>
      builder.addEventMessages(MetaDataProtoCode.encodeAmDest(msg.info).setEvent(MR3Runtime.env.encodeProto(msg.event)))
    }
    builder.build()
  }

  /**
   * Inverse of encode: the Java lists become Scala lists in the same order, and user events are
   * decoded through the runtime environment.
   */
  def decode(proto: HeartbeatReplyProto): HeartbeatReply = {
    HeartbeatReply(
      proto.getLastRequestId,
      proto.getNextFromProtoId,
      proto.getNextFromEventId,
      proto.getTerminateRuntimeTask,
      proto.getRouteMessagesList.asScala.toList.map { p =>
        (p.getEvent, MetaDataProtoCode.decodeLogicalOutputDest(p))
      },
      proto.getEventMessagesList.asScala.toList.map { p =>
        Message(MR3Runtime.env.decodeProto(p.getEvent), MetaDataProtoCode.decodeAmDest(p))
      })
  }
}
