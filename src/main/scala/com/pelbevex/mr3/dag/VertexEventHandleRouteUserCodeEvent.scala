package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.common.RouteLogicalInputMetaData
import com.pelbevex.mr3.api.TaskAttemptID

/**
 * Each RouteEvent stays paired with its RouteLogicalInputMetaData in one tuple, so both travel
 * together.
 */
case class VertexEventHandleRouteUserCodeEvent(srcTaskAttemptId: TaskAttemptID,
                                               messages: Iterable[(RouteEvent, RouteLogicalInputMetaData)])
    extends VertexEventCore {
}
