package com.pelbevex.mr3.api.worker

/** A special kind of logical input used for grouping logical inputs.
  */
trait MergedLogicalInput extends FrameworkLogicalInput {
  /**
   * Reports readiness of one grouped component input, not of this merged input.
   */
  def setComponentLogicalInputReady(logicalInput: LogicalInput): Unit

  def close(): Unit
}
