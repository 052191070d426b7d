package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.EventToProcessor

/**
 * The whole collection of processor events travels together as a single runtime vertex event.
 */
case class VertexEventRegisterEventFromVertexManagerToProcessor(
                                                                 events: Iterable[EventToProcessor]
                                                               ) extends VertexEventRuntime
