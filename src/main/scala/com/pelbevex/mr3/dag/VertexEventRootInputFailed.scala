package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.common.AMUserCodeException

/**
 * Unlike commit failures, the cause must be an AMUserCodeException.
 */
case class VertexEventRootInputFailed(
    inputName: String,
    cause: AMUserCodeException)
  extends VertexEventCore
