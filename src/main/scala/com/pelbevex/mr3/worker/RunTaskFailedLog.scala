/*
 * Builds the error line for a RunTask command whose runner failed to start; the caller then
 * reports the launch failure.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.communicator.ContainerCommandRunTask

class RunTaskFailedLog(runTask: ContainerCommandRunTask)
  extends (() => String) {

  override def apply(): String = {
    s"ContainerCommand for ${runTask.taskAttemptId}, but failed to run TaskRunner"
  }
}
