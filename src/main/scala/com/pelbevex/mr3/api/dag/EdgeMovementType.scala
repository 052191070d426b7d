/*
 * Sealed set of four edge data movement patterns, each a case object, with decode mapping the
 * matching protobuf enum value onto one of them.
 */
package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.DAGAPI

sealed trait EdgeMovementType

private[mr3] object EdgeMovementType {
  def decode(proto: DAGAPI.EdgeDataMovementTypeProto): EdgeMovementType = {
    import DAGAPI.EdgeDataMovementTypeProto._

    // Any proto value not listed below makes this match throw MatchError.
    proto match {
      case ONE_TO_ONE => EdgeMovementOneToOne
      case BROADCAST => EdgeMovementBroadcast
      case SCATTER_GATHER => EdgeMovementScatterGather
      case CUSTOM => EdgeMovementCustom
    }
  }

}

case object EdgeMovementBroadcast extends EdgeMovementType

case object EdgeMovementCustom extends EdgeMovementType

case object EdgeMovementOneToOne extends EdgeMovementType

case object EdgeMovementScatterGather extends EdgeMovementType
