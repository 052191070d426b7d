package com.pelbevex.mr3.api.worker

import com.pelbevex.mr3.api.UserCodeEvent

trait FrameworkLogicalInput

trait LogicalInput extends FrameworkLogicalInput {
  @throws[Exception]
  def initialize(): List[UserCodeEvent]

  /**
   * Events returned by initialize and close go back to the caller, so close can still emit events.
   */
  @throws[Exception]
  def handleEvents(events: List[UserCodeEvent]): Unit

  /** NOTE: what are we supposed to do when getting interrupted or ThreadDeath? */
  @throws[Exception]
  def close(): List[UserCodeEvent]
}

trait RunLogicalInput {
  def name: String
}
