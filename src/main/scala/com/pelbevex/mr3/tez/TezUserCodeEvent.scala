/*
 * Converts Tez runtime events, plus this runtime's own task-attempt events, to MessageAPI protobuf
 * messages and back, with one encode/decode overload pair per event type picked by the argument's
 * static type. Encoders copy each payload into an immutable ByteString. Decoders wrap the proto's
 * bytes in a read-only ByteBuffer instead of copying them back. The pairs share no state and can
 * be called in any order. Fields that a proto does not carry, such as the DataMovementEvent
 * indices, come back as placeholders for the caller to fill in.
 */
package com.pelbevex.mr3.tez

import com.pelbevex.mr3.MessageAPI
import com.pelbevex.mr3.dag.TaskAttemptEventInputReadError
import com.google.protobuf.ByteString
import org.apache.hadoop.util.StringInterner
import org.apache.tez.runtime.api.events._

/**
 * Encode Tez user-code events to protobuf messages and vice versa.
 */
object TezUserCodeEvent {

  /**
   * Encode the event to proto. The event must carry a user payload.
   */
  def encode(event: InputDataInformationEvent): MessageAPI.InputDataInformationEventProto = {
    // The check runs before any building starts, so a missing payload fails with an
    // IllegalArgumentException that names the event, rather than later during the byte copy.
    require(event.getUserPayload != null,
      s"InputDataInformationEvent has no payload: $event")

    MessageAPI.InputDataInformationEventProto.newBuilder()
      .setSourceIndex(event.getSourceIndex)
      .setTargetIndex(event.getTargetIndex)
      .setUserPayload(ByteString.copyFrom(event.getUserPayload))
      .build()
  }

  def decode(proto: MessageAPI.InputDataInformationEventProto): InputDataInformationEvent = {
    val event: InputDataInformationEvent =
      // The factory takes only the source index and payload, so the target index is restored
      // through the setter below, giving back both indices that encode stored.
      InputDataInformationEvent.createWithSerializedPayload(
        proto.getSourceIndex,
        proto.getUserPayload.asReadOnlyByteBuffer())
    event.setTargetIndex(proto.getTargetIndex)
    event
  }

  /**
   * All four fields are copied. Decode restores the source vertex name through a setter because
   * create accepts only the target names and the payload.
   */
  def encode(event: InputInitializerEvent): MessageAPI.InputInitializerEventProto = {
    MessageAPI.InputInitializerEventProto.newBuilder()
      .setTargetVertexName(event.getTargetVertexName)
      .setTargetInputName(event.getTargetInputName)
      .setEventPayload(ByteString.copyFrom(event.getUserPayload))
      .setSourceVertexName(event.getSourceVertexName)
      .build()
  }

  def decode(proto: MessageAPI.InputInitializerEventProto): InputInitializerEvent = {
    // Names are weak-interned with Hadoop's StringInterner, so many decoded events naming the same
    // vertex or input can share one String.
    val event = InputInitializerEvent.create(
      StringInterner.weakIntern(proto.getTargetVertexName),
      StringInterner.weakIntern(proto.getTargetInputName),
      proto.getEventPayload.asReadOnlyByteBuffer())
    event.setSourceVertexName(StringInterner.weakIntern(proto.getSourceVertexName))
    event
  }

  def encode(event: VertexManagerEvent): MessageAPI.VertexManagerUserCodeEventProto = {
    MessageAPI.VertexManagerUserCodeEventProto.newBuilder()
      .setTargetVertexName(event.getTargetVertexName)
      .setUserPayload(ByteString.copyFrom(event.getUserPayload))
      .build()
  }

  /**
   * Only the target vertex name and payload travel, and they alone rebuild the event.
   */
  def decode(proto: MessageAPI.VertexManagerUserCodeEventProto): VertexManagerEvent = {
    VertexManagerEvent.create(
      StringInterner.weakIntern(proto.getTargetVertexName),
      proto.getUserPayload.asReadOnlyByteBuffer())
  }

  def encode(event: DataMovementEvent): MessageAPI.DataMovementEventProto = {
    MessageAPI.DataMovementEventProto.newBuilder()
      .setUserPayload(ByteString.copyFrom(event.getUserPayload))
      .setVersion(event.getVersion)
      .build()
  }

  /**
   * Only payload and version are encoded, so -1 marks both the source-output and destination-input
   * indices as unset until they are filled in.
   */
  def decode(proto: MessageAPI.DataMovementEventProto): DataMovementEvent = {
    // The indices are set later through updateSrcOutputDestInputIndex.
    DataMovementEvent.create(-1, -1,
      proto.getVersion,
      proto.getUserPayload.asReadOnlyByteBuffer())
  }

  def encode(event: CustomProcessorEvent): MessageAPI.CustomProcessorEventProto = {
    MessageAPI.CustomProcessorEventProto.newBuilder()
      .setPayload(ByteString.copyFrom(event.getPayload))
      .setVersion(event.getVersion)
      .build()
  }

  def decode(proto: MessageAPI.CustomProcessorEventProto): CustomProcessorEvent = {
    // CustomProcessorEvent.create takes the payload first and the version second. This is the
    // reverse of DataMovementEvent.create, so the arguments must not be swapped.
    CustomProcessorEvent.create(
      proto.getPayload.asReadOnlyByteBuffer(),
      proto.getVersion)
  }

  /**
   * This event has no payload; the target index and version are the whole message, and decode
   * passes them back to create in the same order.
   */
  def encode(event: InputFailedEvent): MessageAPI.InputFailedEventProto = {
    MessageAPI.InputFailedEventProto.newBuilder()
      .setTargetIndex(event.getTargetIndex)
      .setVersion(event.getVersion)
      .build
  }

  def decode(proto: MessageAPI.InputFailedEventProto): InputFailedEvent = {
    InputFailedEvent.create(
      proto.getTargetIndex,
      proto.getVersion)
  }

  /**
   * Fields map one to one. Decode passes them positionally as inputName, destInputIndex, version,
   * diagnostics, so reordering the event's parameters means changing that call too.
   */
  def encode(event: TaskAttemptEventInputReadError): MessageAPI.TaskAttemptEventInputReadErrorProto = {
    MessageAPI.TaskAttemptEventInputReadErrorProto.newBuilder()
      .setInputName(event.inputName)
      .setDestInputIndex(event.destInputIndex)
      .setVersion(event.version)
      .setDiagnostics(event.diagnostics)
      .build()
  }

  def decode(proto: MessageAPI.TaskAttemptEventInputReadErrorProto): TaskAttemptEventInputReadError = {
    TaskAttemptEventInputReadError(
      proto.getInputName,
      proto.getDestInputIndex,
      proto.getVersion,
      proto.getDiagnostics)
  }

  /**
   * Joining and leaving events carry only dagIdId, and each decode rebuilds its event with the
   * constructor from that single value.
   */
  def encode(event: TaskAttemptDAGJoiningEvent): MessageAPI.TaskAttemptDAGJoiningEventProto = {
    MessageAPI.TaskAttemptDAGJoiningEventProto.newBuilder()
      .setDagIdId(event.dagIdId)
      .build()
  }

  def decode(proto: MessageAPI.TaskAttemptDAGJoiningEventProto): TaskAttemptDAGJoiningEvent = {
    new TaskAttemptDAGJoiningEvent(proto.getDagIdId)
  }

  def encode(event: TaskAttemptDAGLeavingEvent): MessageAPI.TaskAttemptDAGLeavingEventProto = {
    MessageAPI.TaskAttemptDAGLeavingEventProto.newBuilder()
      .setDagIdId(event.dagIdId)
      .build()
  }

  def decode(proto: MessageAPI.TaskAttemptDAGLeavingEventProto): TaskAttemptDAGLeavingEvent = {
    new TaskAttemptDAGLeavingEvent(proto.getDagIdId)
  }

}
