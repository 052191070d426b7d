/*
 * Final handling of a container's result, run on the callback thread. It settles the cancel
 * promise, checks that a successful result left no runners and raises task cancellation on error.
 * It then shuts the worker down and always calls finalShutdown last.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.common.MR3Exception

import scala.concurrent.Promise

class ContainerResultHandler(
    outer: ContainerWorker, containerId: Option[String], cancel: Option[Promise[Unit]], finalShutdown: () => Unit)
  extends (ContainerResult => Unit) {

  import outer._

  import ContainerWorker._

  def apply(cresult: ContainerResult): Unit = {
    cancel.foreach { cnl =>
      // tryFailure succeeds only if nobody cancelled first. It also fails any cancel future built
      // on this promise, which triggers that future's failure callbacks.
      if (cnl.tryFailure(new Exception)) {
        cresult.exitStatus match {
          case WorkerExitStatus.Success =>
            LOG.info(s"Container completed successfully: ${containerId.get}")
          case WorkerExitStatus.Error =>
            LOG.warn(s"Container completed unsuccessfully with ${containerId.get}" +
              List(cresult.throwable.map(_.getMessage), cresult.errorMsg).flatten.mkString(", "))
        }
      } else {
        LOG.warn(s"Container completed, but cancelled: ${containerId.get}")
      }
    }

    assert(cresult.exitStatus != WorkerExitStatus.Success || {
      taskLock.synchronized(taskRunners.isEmpty && daemonTaskRunners.isEmpty)
    })

    if (cresult.exitStatus == WorkerExitStatus.Error) {
      // On error, the task cancel flag shared with TaskReporter is raised before shutdown starts.
      taskCancelRequested.set(true)
    }

    try {
      shutdown()
    } catch {
      case ex: InterruptedException =>
        throw new MR3Exception("shutdown() interrupted", ex)
    } finally {
      finalShutdown()
    }
  }
}
