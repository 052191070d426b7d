package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.EventToVertexManager

/**
 * Carries many user-code events in one vertex event; the Iterable is stored as given, unchecked.
 */
case class VertexEventHandleEventToVertexManager(userCodeEvents: Iterable[EventToVertexManager])
    extends  VertexEventCore {

}
