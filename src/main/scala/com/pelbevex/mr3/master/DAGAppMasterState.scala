/*
 * Enumerates the application master's lifecycle states and maps them to YARN's
 * FinalApplicationStatus and to history event type strings. New, Inited and Running always map to
 * UNDEFINED. Each terminal state reports its final status only once the service has terminated.
 */
package com.pelbevex.mr3.master

import org.apache.hadoop.yarn.api.records.FinalApplicationStatus

private[mr3] object DAGAppMasterState extends Enumeration {
  type DAGAppMasterState = Value
  val New, Inited, Running, Succeeded, Failed, Killed, Error = Value

  // TODO: test various combinations
  def toFinalApplicationStatus(
      state: DAGAppMasterState,
      isServiceTerminated: Boolean): FinalApplicationStatus = {
    state match {
        case New =>
          FinalApplicationStatus.UNDEFINED

        case Inited =>
          FinalApplicationStatus.UNDEFINED

        case Running =>
          FinalApplicationStatus.UNDEFINED

        // Example: Succeeded with isServiceTerminated false gives UNDEFINED, and with true gives
        // SUCCEEDED.
        case DAGAppMasterState.Succeeded =>
          if (isServiceTerminated) {
            FinalApplicationStatus.SUCCEEDED
          } else {
            FinalApplicationStatus.UNDEFINED
          }

        case DAGAppMasterState.Failed =>
          if (isServiceTerminated) {
            FinalApplicationStatus.FAILED
          } else {
            FinalApplicationStatus.UNDEFINED
          }

        case DAGAppMasterState.Killed =>
          if (isServiceTerminated) {
            FinalApplicationStatus.KILLED
          } else {
            FinalApplicationStatus.UNDEFINED
          }

        // Error does not have its own final status; once the service has terminated, it reports
        // KILLED.
        case DAGAppMasterState.Error =>
          if (isServiceTerminated) {
            FinalApplicationStatus.KILLED
          } else {
            FinalApplicationStatus.UNDEFINED
          }
      }
  }

  def toHistoryEventType(state: DAGAppMasterState): String = {
    // Only New and Running have cases, so any other state throws a MatchError.
    state match {
      case DAGAppMasterState.New => "AM_LAUNCHED"
      case DAGAppMasterState.Running => "AM_STARTED"
    }
  }
}
