package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.{TaskAttemptID, UserCodeEvent}
import com.pelbevex.mr3.api.common.RuntimeTaskSourceMetaData
import com.pelbevex.mr3.common.Message

/**
  * @param messages user code events from the source task attempt
  */
case class VertexEventHandleSourceUserCodeEvent(
  srcVertexName: String, srcTaskAttemptId: TaskAttemptID,
  messages: Iterable[
    Message[UserCodeEvent, RuntimeTaskSourceMetaData]])
  extends VertexEventCore
