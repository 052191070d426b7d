/*
 * Defines the events a task runner reports for a task attempt and converts them to and from
 * protobuf messages: a status update carrying counters and statistics, a success with no data, and
 * a failure carrying a diagnostic and a fatal flag. A TaskRunnerMessage pairs one event with the
 * vertex name and attempt id. encode writes an event-type tag plus the payload that matches it,
 * and always attaches the metadata. The decode methods switch on that tag to rebuild the event. A
 * tag that a decoder does not list ends in a MatchError.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.dag.TaskStatistics
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.MessageAPI
import org.apache.hadoop.util.StringInterner
import org.apache.tez.common.counters.TezCounters

/**
 * Being sealed keeps every event kind in this file, so the compiler can check that the matches in
 * encode cover all of them.
 */
private[mr3] sealed trait TaskRunnerEvent

sealed trait TaskRunnerEventTaskCompleted extends TaskRunnerEvent {
  def isSuccess: Boolean
}

/**
 * A singleton, because a success carries no data; encode matches it by identity and decode returns
 * this same instance.
 */
object TaskRunnerEventTaskSucceeded extends TaskRunnerEventTaskCompleted {
  override def isSuccess: Boolean = true
}

case class TaskRunnerEventTaskFailed(
    diagnostic: String,
    isFatal: Boolean) extends TaskRunnerEventTaskCompleted {

  override def isSuccess: Boolean = false
}

case class TaskRunnerEventTaskStatusUpdate(
    counters: TezCounters,
    taskStatistics: TaskStatistics) extends TaskRunnerEvent

private[mr3] case class TaskRunnerMetaData(
    vertexName: String,
    taskAttemptId: TaskAttemptID)

/**
 * The type parameter lets decodeTaskCompleted and decodeTaskStatusUpdate return messages whose
 * event type is already narrowed, so callers need not cast.
 */
private[mr3] case class TaskRunnerMessage[T <: TaskRunnerEvent](
    event: T,
    info: TaskRunnerMetaData)

private[mr3] object TaskRunnerMessage {
  import com.pelbevex.mr3.MessageAPI.TaskRunnerMessageProto

  def encode(msg: TaskRunnerMessage[_]): TaskRunnerMessageProto = {
    val builder = TaskRunnerMessageProto.newBuilder()
    // Success sets only the tag; the other two cases also fill the sub-message that matches their
    // tag.
    msg.event match {
      case event: TaskRunnerEventTaskStatusUpdate =>
        builder.setEventType(TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_STATUS_UPDATE)
        builder.setTaskRunnerEventTaskStatusUpdate(
          TaskRunnerEvent.encode(event))

      case TaskRunnerEventTaskSucceeded =>
        builder.setEventType(TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_SUCCEEDED)

      case event: TaskRunnerEventTaskFailed =>
        builder.setEventType(TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_FAILED)
        builder.setTaskRunnerEventTaskFailed(
          TaskRunnerEvent.encode(event))
    }
    // Metadata is attached whatever the event, so every decoder can read it without checking the
    // tag.
    builder.setTaskRunnerMetaData(MetaData.encode(msg.info))
    builder.build
  }

  def decode(proto: TaskRunnerMessageProto): TaskRunnerMessage[_] = {
    // Only the sub-message named by the tag is read; any other payload fields in the proto are
    // ignored.
    val event = proto.getEventType match {
      case TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_STATUS_UPDATE =>
        TaskRunnerEvent.decode(proto.getTaskRunnerEventTaskStatusUpdate)

      case TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_SUCCEEDED =>
        TaskRunnerEventTaskSucceeded

      case TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_FAILED =>
        TaskRunnerEvent.decode(proto.getTaskRunnerEventTaskFailed)
    }
    val info = MetaData.decode(proto.getTaskRunnerMetaData)
    TaskRunnerMessage(event, info)
  }

  def decodeTaskCompleted(proto: TaskRunnerMessageProto): TaskRunnerMessage[TaskRunnerEventTaskCompleted] = {
    // Accepts only the success and failure tags; a status-update proto passed here throws a
    // MatchError.
    val event = proto.getEventType match {
      case TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_SUCCEEDED =>
        TaskRunnerEventTaskSucceeded

      case TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_FAILED =>
        TaskRunnerEvent.decode(proto.getTaskRunnerEventTaskFailed)
    }
    val info = MetaData.decode(proto.getTaskRunnerMetaData)
    // The type argument fixes the result as the completed-event supertype, which covers both
    // branches.
    TaskRunnerMessage[TaskRunnerEventTaskCompleted](event, info)
  }

  def decodeTaskStatusUpdate(proto: TaskRunnerMessageProto): TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate] = {
    // The only case is the status-update tag, so success or failure protos throw a MatchError
    // here.
    val event = proto.getEventType match {
      case TaskRunnerMessageProto.EventType.TASK_RUNNER_EVENT_TASK_STATUS_UPDATE =>
        TaskRunnerEvent.decode(proto.getTaskRunnerEventTaskStatusUpdate)
    }
    val info = MetaData.decode(proto.getTaskRunnerMetaData)
    TaskRunnerMessage(event, info)
  }

  object MetaData {
    def encode(meta: TaskRunnerMetaData): MessageAPI.TaskRunnerMetaDataProto = {
      MessageAPI.TaskRunnerMetaDataProto.newBuilder
        .setVertexName(meta.vertexName)
        .setTaskAttemptId(com.pelbevex.mr3.common.TaskAttemptID.encode(meta.taskAttemptId))
        .build
    }

    def decode(proto: MessageAPI.TaskRunnerMetaDataProto): TaskRunnerMetaData = {
      // weakIntern lets the many messages from one vertex share a single String for its name.
      TaskRunnerMetaData(
        StringInterner.weakIntern(proto.getVertexName),
        com.pelbevex.mr3.common.TaskAttemptID.decode(proto.getTaskAttemptId))
    }
  }

  object TaskRunnerEvent {

    def encode(event: TaskRunnerEventTaskStatusUpdate): MessageAPI.TaskRunnerEventTaskStatusUpdateProto = {
      val builder = MessageAPI.TaskRunnerEventTaskStatusUpdateProto.newBuilder()
      // Counters travel as the bytes of their Writable form; decode reads them back into a new,
      // empty TezCounters.
      builder.setCounters(Utils.writableToByteString(event.counters))
      builder.setTaskStatistics(TaskStatistics.encode(event.taskStatistics))
      builder.build
    }

    def decode(proto: MessageAPI.TaskRunnerEventTaskStatusUpdateProto): TaskRunnerEventTaskStatusUpdate = {
      TaskRunnerEventTaskStatusUpdate(
        Utils.readFieldsFromByteString[TezCounters](new TezCounters, proto.getCounters),
        TaskStatistics.decode(proto.getTaskStatistics))
    }

    def encode(event: TaskRunnerEventTaskFailed): MessageAPI.TaskRunnerEventTaskFailedProto = {
      val builder = MessageAPI.TaskRunnerEventTaskFailedProto.newBuilder
      builder.setDiagnostic(event.diagnostic)
      builder.setIsFatal(event.isFatal)
      builder.build
    }

    def decode(proto: MessageAPI.TaskRunnerEventTaskFailedProto): TaskRunnerEventTaskFailed = {
      // Both fields are copied straight from the proto, the reverse of the encode above.
      TaskRunnerEventTaskFailed(proto.getDiagnostic, proto.getIsFatal)
    }
  }
}
