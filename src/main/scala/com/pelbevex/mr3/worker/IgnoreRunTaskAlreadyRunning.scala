/*
 * Builds the warning for a RunTask command whose attempt ID already has a registered worker or
 * daemon runner.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.communicator.ContainerCommandRunTask

class IgnoreRunTaskAlreadyRunning(runTask: ContainerCommandRunTask)
  extends (() => String) {

  override def apply(): String = {
    s"Ignoring ContainerCommandRunTask: already running ${runTask.taskAttemptId}"
  }
}
