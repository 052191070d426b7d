package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.EventFromVertexManagerToLogicalInput
import com.pelbevex.mr3.api.common.RootInputMetaData
import com.pelbevex.mr3.common.Message

/**
 * Each message pairs an event for a logical input with its RootInputMetaData, and the whole
 * collection travels as one event.
 */
case class VertexEventRegisterEventFromVertexManagerToLogicalInput(
                                                                    messages: Iterable[Message[EventFromVertexManagerToLogicalInput, RootInputMetaData]]
                                                                  ) extends VertexEventRuntime
