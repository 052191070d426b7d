/*
 * Reacts to a container's cancel future on the callback thread. When the future succeeds, the
 * worker logs, raises both cancel flags, wakes its reporter and shuts the pools of every task
 * batch.
 */
package com.pelbevex.mr3.worker

import scala.concurrent.{ExecutionContextExecutorService, Future}

class ContainerCancelHandler(
  outer: ContainerWorker, callbackExecutionContext: ExecutionContextExecutorService)
  extends (Future[Unit] => Unit) {

  override def apply(cnl: Future[Unit]): Unit = {
    import outer._

    cnl.foreach { _ =>
      ContainerWorker.LOG.warn(s"ContainerWorker cancelled: ${containerIdStr}")
      cancelContainerTaskReporter()
      shutdownAllTaskExecutionContexts()
    }(callbackExecutionContext)

    // A failed cancel future is expected only after the container result is complete, so
    // isComplete must already be set by then.
    cnl.failed.foreach { _ =>
      assert(isComplete.get)
    }(callbackExecutionContext)
  }
}
