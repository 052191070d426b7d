/*
 * Checks, after a task terminates, whether its completion was handled, and escalates to a
 * container shutdown when it was not. It waits up to the termination checker timeout for
 * closeTaskRunner to start.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.TaskAttemptID

class TaskTerminationCheck(outer: ContainerWorker, taskRunner: TaskRunner,
    isFatal: Boolean, taskAttemptId: TaskAttemptID)
  extends (() => Unit) {

  override def apply(): Unit = {
    try {
      if (outer.checkTaskResultCallbackStarted(taskRunner)) {
        ContainerWorker.LOG.info(s"RuntimeTask is terminating normally: $taskAttemptId")
        // A normal end that carries a fatal error shuts the container down only when
        // terminateOnFatalError is set.
        if (isFatal && outer.terminateOnFatalError) {
          ContainerWorker.LOG.warn("Initiating shutdown because of a fatal error")
          outer.initiateContainerShutdown()
        }
      } else if (taskRunner.taskResult.isCompleted) {
        ContainerWorker.LOG.error(s"Callback thread is not created, detaching ContainerWorker from DAGAppMaster: $taskAttemptId")
        outer.containerKillRequested.set(true)
        outer.initiateContainerShutdown()
        outer.removeTaskRunnerNotToBlockShutdown(taskRunner)
      } else {
        ContainerWorker.LOG.warn(s"RuntimeTask has not terminated normally: $taskAttemptId")
        outer.initiateContainerShutdown()
      }
    } catch {
      // An interrupt while waiting ends the check without any action.
      case ex: InterruptedException =>
        // do nothing
    }
  }
}
