package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.EventToProcessor

/**
 * Carries events for the one task given by taskIndex; classed as a runtime event, not a core one.
 */
case class VertexEventRegisterEventToProcessor(
  events: Iterable[EventToProcessor],
  taskIndex: Int) extends VertexEventRuntime
