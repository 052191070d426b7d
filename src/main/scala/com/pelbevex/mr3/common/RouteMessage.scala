/*
 * Pairs a route event with a metadata value of type S.
 */
package com.pelbevex.mr3.common

import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.common.MetaData

private[mr3] case class RouteMessage[S <: MetaData](
  event: RouteEvent, info: S)
