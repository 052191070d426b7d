/*
 * Carries one task-attempt heartbeat in two wire forms: Hadoop Writable (write and readFields) and
 * HeartbeatProto (encode and decode in the companion). Both forms carry the same fields in the
 * same order. The task attempt ID is kept as a pair of the interned ID and its IDProto, so
 * encoding reuses the proto instead of rebuilding it. Optional messages and the duration are
 * written as a presence flag followed by the value. Turning user-code events back into objects
 * goes through MR3Runtime.env on the reading side.
 */
package com.pelbevex.mr3.communicator

import java.io.{DataInput, DataOutput}

import com.pelbevex.mr3.{MR3Runtime, MessageAPI}
import com.pelbevex.mr3.api.{RuntimeEnv, TaskAttemptID, UserCodeEvent}
import com.pelbevex.mr3.api.common.{MetaData, RouteLogicalInputMetaData, RuntimeTaskSourceMetaData}
import com.pelbevex.mr3.common.{Message, MetaDataProtoCode, Utils}
import com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufRPC.{HeartbeatProto, RouteMessageGroupProto}
import com.pelbevex.mr3.dag.TaskAttemptUserCodeEvent
import com.pelbevex.mr3.worker.{TaskRunnerEventTaskCompleted, TaskRunnerEventTaskStatusUpdate, TaskRunnerMessage}
import org.apache.hadoop.io.Writable

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/**
 * One heartbeat of a TaskReporter HeartbeatLoop. fromProtoId and fromEventId are the cursors of the
 * messages the task has already received; routeMessageGroups is keyed by destination vertex name.
 * The Writable form writes the fields in declaration order.
 */
case class Heartbeat(
    var taskAttemptId: (TaskAttemptID, MessageAPI.IDProto),
    var requestId: Long,
    var fromProtoId: Int,
    var fromEventId: Int,
    var maxEventsToGet: Int,
    var srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
    var routeMessageGroups: Map[String, List[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)]],
    var taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]],
    var finalMsg: Option[TaskRunnerMessage[TaskRunnerEventTaskCompleted]],
    var statusUpdateMsg: Option[TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]],
    var duration: Option[Duration])
  extends Writable {

  /**
   * No-argument constructor for the Writable pattern: readFields then fills every var. Until then
   * taskAttemptId is null, so write cannot be called on such an instance.
   */
  def this() = this(null, 0L, 0, 0, 0, Nil, Map.empty, Nil, None, None, None)

  def write(out: DataOutput): Unit = {
    // Only the IDProto is written. readFields decodes it through TaskAttemptID.decode, which
    // returns the cached instance for an ID already seen.
    Utils.writeBytes(out, taskAttemptId._2.toByteArray)
    out.writeLong(requestId)
    out.writeInt(fromProtoId)
    out.writeInt(fromEventId)
    out.writeInt(maxEventsToGet)
    // Each list is written as its size followed by that many entries, which is what lets
    // readFields rebuild it with List.fill.
    out.writeInt(srcMessages.size)
    srcMessages.foreach { msg => MR3Runtime.env.write(out, msg.event); MetaData.write(out, msg.info) }
    // The map is written as its entry count, then for each destination vertex its name, its own
    // message count and the messages. For example, two vertices with 3 and 1 messages write 2,
    // name, 3, three entries, name, 1, one entry.
    out.writeInt(routeMessageGroups.size)
    routeMessageGroups.foreach { case (destVertexName, routeMessages) =>
      out.writeUTF(destVertexName)
      out.writeInt(routeMessages.size)
      routeMessages.foreach { case (event, info) => Utils.writeBytes(out, event.toByteArray); MetaData.write(out, info) }
    }
    out.writeInt(taskAttemptMessages.size)
    taskAttemptMessages.foreach { msg => MR3Runtime.env.write(out, msg.event); MetaData.write(out, msg.info) }
    // finalMsg and statusUpdateMsg go through writeOption, which writes a flag and then, if the
    // flag is true, the encoded TaskRunnerMessageProto bytes.
    Heartbeat.writeOption(out, finalMsg)
    Heartbeat.writeOption(out, statusUpdateMsg)
    out.writeBoolean(duration.isDefined)
    // The duration is stored as whole milliseconds, so any sub-millisecond part is lost on the
    // round trip.
    duration.foreach(d => out.writeLong(d.toMillis))
  }

  def readFields(in: DataInput): Unit = {
    val idProto = MessageAPI.IDProto.parseFrom(Utils.readBytes(in))
    // Both halves of the pair come from the same proto, so they always name the same attempt.
    taskAttemptId = (com.pelbevex.mr3.common.TaskAttemptID.decode(idProto), idProto)
    requestId = in.readLong()
    fromProtoId = in.readInt()
    fromEventId = in.readInt()
    maxEventsToGet = in.readInt()
    srcMessages = List.fill(in.readInt()) {
      Message(MR3Runtime.env.read(in), MetaData.readRuntimeTaskSourceMetaData(in))
    }
    // Rebuilds the grouping that write produced. Entries within a group keep their written order,
    // and the names are unique because they came from a map.
    routeMessageGroups = List.fill(in.readInt()) {
      val destVertexName = in.readUTF()
      destVertexName -> List.fill(in.readInt()) {
        (MessageAPI.UserCodeEventProto.parseFrom(Utils.readBytes(in)), MetaData.readRouteLogicalInputMetaData(in))
      }
    }.toMap
    taskAttemptMessages = List.fill(in.readInt()) {
      // The cast expects every event in this list to be a TaskAttemptUserCodeEvent; any other
      // event type fails here with ClassCastException.
      Message(MR3Runtime.env.read(in).asInstanceOf[TaskAttemptUserCodeEvent], MetaData.readRuntimeTaskSourceMetaData(in))
    }
    finalMsg = Heartbeat.readOption(in).map(TaskRunnerMessage.decodeTaskCompleted)
    statusUpdateMsg = Heartbeat.readOption(in).map(TaskRunnerMessage.decodeTaskStatusUpdate)
    // Reads must follow write's order exactly. The duration comes last and is read only when its
    // flag is true.
    duration = if (in.readBoolean()) Some(in.readLong().millis) else None
  }
}

object Heartbeat {
  /** The requestId a ContainerTask has processed before the first heartbeat of its task attempt. */
  val initialHeartbeatRequestId: Long = 0L

  private def writeOption(out: DataOutput, msg: Option[TaskRunnerMessage[_]]): Unit = {
    out.writeBoolean(msg.isDefined)
    msg.foreach(m => Utils.writeBytes(out, TaskRunnerMessage.encode(m).toByteArray))
  }

  private def readOption(in: DataInput): Option[MessageAPI.TaskRunnerMessageProto] = {
    if (in.readBoolean()) Some(MessageAPI.TaskRunnerMessageProto.parseFrom(Utils.readBytes(in))) else None
  }

  /**
   * Mirrors write field for field but builds a HeartbeatProto. Optional fields are left unset when
   * None, and decode detects that with hasFinalMsg, hasStatusUpdateMsg and hasDurationMillis.
   */
  def encode(heartbeat: Heartbeat): HeartbeatProto = {
    val builder = HeartbeatProto.newBuilder()
      .setTaskAttemptId(heartbeat.taskAttemptId._2)
      .setRequestId(heartbeat.requestId)
      .setFromProtoId(heartbeat.fromProtoId)
      .setFromEventId(heartbeat.fromEventId)
      .setMaxEventsToGet(heartbeat.maxEventsToGet)
    heartbeat.srcMessages.foreach { msg =>
      builder.addSrcMessages(MetaDataProtoCode.encodeRuntimeTaskSource(msg.info)
        .setEvent(MR3Runtime.env.encodeProto(msg.event)))
    }
    // Each map entry becomes one RouteMessageGroupProto. The route event is already a proto, so it
    // is set directly without going through MR3Runtime.env.
    heartbeat.routeMessageGroups.foreach { case (destVertexName, routeMessages) =>
      val groupBuilder = RouteMessageGroupProto.newBuilder().setDestVertexName(destVertexName)
      routeMessages.foreach { case (event, info) =>
        groupBuilder.addRouteMessages(MetaDataProtoCode.encodeRouteLogicalInput(info).setEvent(event))
      }
      builder.addRouteMessageGroups(groupBuilder)
    }
    heartbeat.taskAttemptMessages.foreach { msg =>
      builder.addTaskAttemptMessages(MetaDataProtoCode.encodeRuntimeTaskSource(msg.info)
        .setEvent(MR3Runtime.env.encodeProto(msg.event)))
    }
    heartbeat.finalMsg.foreach(m => builder.setFinalMsg(TaskRunnerMessage.encode(m)))
    heartbeat.statusUpdateMsg.foreach(m => builder.setStatusUpdateMsg(TaskRunnerMessage.encode(m)))
    heartbeat.duration.foreach(d => builder.setDurationMillis(d.toMillis))
    builder.build()
  }

  def decode(proto: HeartbeatProto): Heartbeat = {
    Heartbeat(
      (com.pelbevex.mr3.common.TaskAttemptID.decode(proto.getTaskAttemptId), proto.getTaskAttemptId),
      proto.getRequestId,
      proto.getFromProtoId,
      proto.getFromEventId,
      proto.getMaxEventsToGet,
      proto.getSrcMessagesList.asScala.toList.map { p =>
        Message(MR3Runtime.env.decodeProto(p.getEvent), MetaDataProtoCode.decodeRuntimeTaskSource(p))
      },
      proto.getRouteMessageGroupsList.asScala.map { g =>
        // Groups become map entries keyed by destination vertex name; if two groups shared a name,
        // toMap would keep only the later one.
        g.getDestVertexName -> g.getRouteMessagesList.asScala.toList.map { p =>
          (p.getEvent, MetaDataProtoCode.decodeRouteLogicalInput(g.getDestVertexName, p))
        }
      }.toMap,
      proto.getTaskAttemptMessagesList.asScala.toList.map { p =>
        Message(MR3Runtime.env.decodeProto(p.getEvent).asInstanceOf[TaskAttemptUserCodeEvent],
          MetaDataProtoCode.decodeRuntimeTaskSource(p))
      },
      if (proto.hasFinalMsg) Some(TaskRunnerMessage.decodeTaskCompleted(proto.getFinalMsg)) else None,
      if (proto.hasStatusUpdateMsg) Some(TaskRunnerMessage.decodeTaskStatusUpdate(proto.getStatusUpdateMsg)) else None,
      if (proto.hasDurationMillis) Some(proto.getDurationMillis.millis) else None)
  }
}
