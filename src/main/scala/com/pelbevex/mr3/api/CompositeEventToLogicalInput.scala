/*
 * Pairs a base EventToLogicalInput with a range of source output indexes.
 */
package com.pelbevex.mr3.api

trait CompositeEventToLogicalInput extends UserCodeEvent {
  def getSrcOutputIndexStart: Int

  def getSrcOutputCount: Int

  def getBaseEventToLogicalInput: EventToLogicalInput
}
