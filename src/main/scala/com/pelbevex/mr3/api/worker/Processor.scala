package com.pelbevex.mr3.api.worker

import com.pelbevex.mr3.api.UserCodeEvent

trait FrameworkProcessor

trait Processor extends FrameworkProcessor {

  @throws[Exception]
  def initialize(): Unit

  /** check interruptions of the Processor */
  @throws[Exception]
  def run(logicalInputs: Map[String, FrameworkLogicalInput],
          logicalOutputs: Map[String, FrameworkLogicalOutput]): Unit

  /** Handles events delivered to this Processor */
  @throws[Exception]
  def handleEvents(events: List[UserCodeEvent]): Unit

  /** Cleanup state. Shutdown any services etc
    */
  @throws[Exception]
  def close(): Unit

  /** If not interruptable, do nothing */
  def abort(runtimeTaskThread: Thread): Unit
}
