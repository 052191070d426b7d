package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.EventToVertexManager

/**
 * Carries a batch of vertex-manager events as one runtime vertex event, not one event each.
 */
case class VertexEventRegisterEventFromVertexManagerToVertexManager(
                                                                     events: Iterable[EventToVertexManager]
                                                                   ) extends VertexEventRuntime
