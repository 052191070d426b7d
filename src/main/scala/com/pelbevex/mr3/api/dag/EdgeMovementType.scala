package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.DAGAPI

sealed trait EdgeMovementType

private[mr3] object EdgeMovementType {
  def decode(proto: DAGAPI.EdgeDataMovementTypeProto): EdgeMovementType = {
    import DAGAPI.EdgeDataMovementTypeProto._

    // Any value other than these four has no case here and throws a MatchError.
    proto match {
      case ONE_TO_ONE => EdgeMovementOneToOne
      case BROADCAST => EdgeMovementBroadcast
      case SCATTER_GATHER => EdgeMovementScatterGather
      case CUSTOM => EdgeMovementCustom
    }
  }

}
