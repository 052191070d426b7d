package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.EventFromInputInitializerToVertexManager

/**
 * Names the root input by inputName; the events list may be empty.
 */
case class VertexEventRootInputInitialized(
    inputName: String,
    events: List[EventFromInputInitializerToVertexManager])
  extends VertexEventCore
