/*
 * Tracks the lifecycle of one worker task attempt as a small state machine. It starts Scheduled,
 * may move to Running when launched, and ends in Succeeded, Failed or Killed. Each transition
 * method first asserts that the current state allows it, and the predicates only read the current
 * state.
 */
package com.pelbevex.mr3.dag

private[dag] object TaskAttemptViewState extends Enumeration {
  type TaskAttemptViewState = Value
  val Scheduled, Running, Succeeded, Failed, Killed = Value
}

private[dag] class TaskAttemptView(val taskAttempt: WorkerTaskAttempt) {
  import TaskAttemptViewState._

  private[this] var state: TaskAttemptViewState = Scheduled

  def isRunning: Boolean = state == Running

  def isSucceeded: Boolean = state == Succeeded

  def isFailed: Boolean = state == Failed

  def isKilled: Boolean = state == Killed

  /**
   * Scheduled and Running both count as active, so an attempt that has not been launched yet is
   * still active.
   */
  def isActive: Boolean = state == Scheduled || state == Running

  def isFailedKilled: Boolean = state == Failed || state == Killed

  def isFinished: Boolean = state == Succeeded || state == Failed || state == Killed

  def taskAttemptLaunched(): Unit = {
    // A launch is allowed only from Scheduled, so launching twice, or launching after the attempt
    // has finished, fails the assertion.
    assert(Seq(Scheduled).contains(state), s"${taskAttempt} ${state}")
    state = Running
  }

  def taskAttemptCompleted(success: Boolean): Unit = {
    assert(Seq(Scheduled, Running).contains(state), s"${taskAttempt} ${state}")
    // an attempt that never ran cannot succeed
    assert(!(state == Scheduled && success), s"${taskAttempt}")
    // An attempt still Scheduled can only complete as Failed, because the check above rejects
    // success.
    state = if (success) Succeeded else Failed
  }

  def taskAttemptKilled(): Unit = {
    assert(Seq(Scheduled, Running).contains(state), s"${taskAttempt} ${state}")
    state = state match {
      case Scheduled | Running => Killed
    }
  }
}
