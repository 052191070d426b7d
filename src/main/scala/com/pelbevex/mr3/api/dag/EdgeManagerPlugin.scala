package com.pelbevex.mr3.api.dag

trait EdgeManagerPlugin {

  @throws[Exception]
  def initialize(): Unit

  /** Specifies the number of inputs to the destination task.
    */
  def getNumDestTaskPhysicalInputs(destTaskIndex: Int): Int

  /** Specifies the number of outputs from the source task.
    */
  def getNumSrcTaskPhysicalOutputs(srcTaskIndex: Int): Int

  def getRoutingTableForEventToLogicalInput(srcTaskIndex: Int, srcOutputIndex: Int): Iterable[(Int, Iterable[Int])]

  def supportOnDemand: Boolean

  /** A direct mapping from a physical output to a physical input on a given destination task.
    */
  def getRouteMetaDataForEventToLogicalInput(srcTaskIndex: Int,
                                             srcOutputIndex: Int,
                                             destTaskIndex: Int): (Int, Array[Int])

  /** Returns the index of the source task for a failed input read.
    */
  @throws[Exception]
  def getSrcTaskIndexForInputReadFailure(destTaskIndex: Int, destInputIndex: Int): Int
}
