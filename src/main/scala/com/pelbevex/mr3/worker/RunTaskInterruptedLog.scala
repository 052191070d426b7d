/*
 * Builds the warning for a RunTask command interrupted while its runner was being set up.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.communicator.ContainerCommandRunTask

class RunTaskInterruptedLog(runTask: ContainerCommandRunTask)
  extends (() => String) {

  override def apply(): String = {
    s"ContainerCommand for ${runTask.taskAttemptId}, but interrupted"
  }
}
