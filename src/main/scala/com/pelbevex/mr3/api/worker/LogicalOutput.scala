/*
 * Defines worker task outputs: a marker trait, an output lifecycle whose initialize and close
 * return events, and a named run-time handle.
 */
package com.pelbevex.mr3.api.worker

import com.pelbevex.mr3.api.UserCodeEvent

trait FrameworkLogicalOutput

trait LogicalOutput extends FrameworkLogicalOutput {
  @throws[Exception]
  def initialize(): List[UserCodeEvent]

  @throws[Exception]
  def handleEvents(events: List[UserCodeEvent]): Unit

  /**
    * Close this [[LogicalOutput]]
    */
  @throws[Exception]
  def close(): List[UserCodeEvent]
}

trait RunLogicalOutput {
  def name: String
}
