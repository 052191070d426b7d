/*
 * Builds the log line naming the vertex of a newly registered daemon attempt.
 */
package com.pelbevex.mr3.worker

class RegisteredDaemonTaskAttemptLog(vertexName: String)
  extends (() => String) {

  override def apply(): String = {
    s"Registered DaemonTaskAttempt for $vertexName"
  }
}
