/*
 * Terminates a worker runner's RuntimeTask as non-fatal and returns whether termination succeeded.
 */
package com.pelbevex.mr3.worker

class TaskRunnerTerminator()
  extends (TaskRunner => Boolean) {

  override def apply(taskRunner: TaskRunner): Boolean = {
    taskRunner.terminateRuntimeTask(isFatal = false)
  }
}
