package com.pelbevex.mr3.tez

import com.pelbevex.mr3.api.{CompositeEventToLogicalInput, EventFromInputInitializerToVertexManager,
  EventFromVertexManagerToLogicalInput, EventToInputInitializer, EventToLogicalInput, EventToProcessor,
  EventToVertexManager}
import org.apache.tez.runtime.api.Event
import org.apache.tez.runtime.api.events.{CompositeDataMovementEvent, CustomProcessorEvent, DataMovementEvent,
  InputDataInformationEvent, InputFailedEvent, InputInitializerEvent, VertexManagerEvent}

/**
 * Upstream Tez events extend only Event, so each kind that travels as a UserCodeEvent is wrapped
 * here at the boundary and unwrapped before it reaches Tez code again.
 */
sealed trait TezEventWrapper {
  def event: Event
}

case class DataMovementUserCodeEvent(event: DataMovementEvent)
  extends EventToLogicalInput with TezEventWrapper {

  def srcOutputIndex: Int = event.getSourceIndex

  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput =
    DataMovementUserCodeEvent(
      DataMovementEvent.create(srcOutputIndex, destInputIndex, event.getVersion, event.getUserPayload))
}

/**
 * Only the base event is encoded, so it carries the version and payload alone.
 */
case class CompositeDataMovementUserCodeEvent(event: CompositeDataMovementEvent)
  extends CompositeEventToLogicalInput with TezEventWrapper {

  def getSrcOutputIndexStart: Int = event.getSourceIndexStart

  def getSrcOutputCount: Int = event.getCount

  def getBaseEventToLogicalInput: EventToLogicalInput =
    DataMovementUserCodeEvent(DataMovementEvent.create(-1, -1, event.getVersion, event.getUserPayload))
}

/**
 * An input failed event carries no source index; the update keeps only the destination index.
 */
case class InputFailedUserCodeEvent(event: InputFailedEvent)
  extends EventToLogicalInput with TezEventWrapper {

  def srcOutputIndex: Int = -1

  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput =
    InputFailedUserCodeEvent(InputFailedEvent.create(destInputIndex, event.getVersion))
}

case class InputDataInformationUserCodeEvent(event: InputDataInformationEvent)
  extends EventFromVertexManagerToLogicalInput with EventFromInputInitializerToVertexManager
  with TezEventWrapper {

  def destTaskIndex: Int = event.getTargetIndex
}

case class InputInitializerUserCodeEvent(event: InputInitializerEvent)
  extends EventToInputInitializer with TezEventWrapper {

  def destVertexName: String = event.getTargetVertexName

  def destInputName: String = event.getTargetInputName
}

case class VertexManagerUserCodeEvent(event: VertexManagerEvent)
  extends EventToVertexManager with TezEventWrapper {

  def destVertexName: String = event.getTargetVertexName
}

case class CustomProcessorUserCodeEvent(event: CustomProcessorEvent)
  extends EventToProcessor with TezEventWrapper

/**
 * InputConfigureVertexTasksEvent and InputUpdatePayloadEvent, which stay in the master.
 */
case class InputInitializerToVertexManagerEvent(event: Event)
  extends EventFromInputInitializerToVertexManager with TezEventWrapper

// Daemon events, sent to the processor of a daemon task

class TaskAttemptStopRequestEvent private () extends Event with EventToProcessor

object TaskAttemptStopRequestEvent {
  val INSTANCE = new TaskAttemptStopRequestEvent
}

class TaskAttemptDAGJoiningEvent(val dagIdId: Int) extends Event with EventToProcessor

class TaskAttemptDAGLeavingEvent(val dagIdId: Int) extends Event with EventToProcessor

private[tez] object TezEvents {

  /** The Tez event inside a wrapper, or a daemon event as it is. */
  def unwrap(event: Any): Event = event match {
    case w: TezEventWrapper => w.event
    case e: Event => e
  }

  def fromInputInitializer(event: Event): EventFromInputInitializerToVertexManager = event match {
    case e: InputDataInformationEvent => InputDataInformationUserCodeEvent(e)
    case e => InputInitializerToVertexManagerEvent(e)
  }
}
