package com.pelbevex.mr3.api.dag

/** Controls the output of a DAG.
 */
trait OutputCommitter {
  /**
   * Each of these methods may throw any Exception to report failure.
   */
  @throws[Exception]
  def setupOutput(): Unit

  @throws[Exception]
  def commitOutput(): Unit

  @throws[Exception]
  def abortOutput(): Unit
}
