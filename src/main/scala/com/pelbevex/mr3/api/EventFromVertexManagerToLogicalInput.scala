package com.pelbevex.mr3.api

/**
 * Addressed to one task; the sending call names the input separately.
 */
trait EventFromVertexManagerToLogicalInput extends UserCodeEvent {
  /**
   * @return Destination task index which must receive this event.
   */
  def destTaskIndex: Int
}
