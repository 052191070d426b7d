/*
 * Input initializer contract: initialize returns events for the vertex manager, the other two
 * methods receive events and vertex state updates, and all may throw Exception.
 */
package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.api.{EventFromInputInitializerToVertexManager, EventToInputInitializer}

trait InputInitializer {
  @throws[Exception]
  def initialize(): List[EventFromInputInitializerToVertexManager]

  @throws[Exception]
  def handleInputInitializerEvent(events: List[EventToInputInitializer]): Unit

  @throws[Exception]
  def onVertexStateUpdated(event: VertexStateUpdateEvent): Unit
}
