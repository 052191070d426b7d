/*
 * Terminates a daemon runner's RuntimeTask as non-fatal and returns whether termination succeeded.
 */
package com.pelbevex.mr3.worker

class DaemonTaskRunnerTerminator()
  extends (TaskRunner => Boolean) {

  override def apply(taskRunner: TaskRunner): Boolean = {
    taskRunner.terminateRuntimeTask(isFatal = false)
  }
}
