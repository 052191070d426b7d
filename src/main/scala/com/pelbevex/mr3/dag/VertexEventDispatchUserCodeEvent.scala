package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.{TaskAttemptID, UserCodeEvent}
import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.common.{RouteLogicalInputMetaData, RuntimeTaskSourceMetaData}
import com.pelbevex.mr3.common.Message

/** Vertex event carrying the user code events of a source task attempt together with
  * groups of routing events and their logical input meta-data.
  */
case class VertexEventDispatchUserCodeEvent(
    srcTaskAttemptId: TaskAttemptID,

    srcMessages: Iterable[Message[
      UserCodeEvent, RuntimeTaskSourceMetaData]],

    routeMessageGroups: Iterable[
      (String, Iterable[(RouteEvent, RouteLogicalInputMetaData)])]
    ) extends VertexEventCore
