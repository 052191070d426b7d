package com.pelbevex.mr3.api

/**
 * @see [[CompositeEventToLogicalInput]]
 */
trait EventToLogicalInput extends UserCodeEvent {
  /**
   * @return the source output index that generated event.
   */
  def srcOutputIndex: Int

  /**
   * Callers should use the returned event rather than assume the receiver was changed.
   */
  def updateSrcOutputDestInputIndex(srcOutputIndex: Int, destInputIndex: Int): EventToLogicalInput
}
