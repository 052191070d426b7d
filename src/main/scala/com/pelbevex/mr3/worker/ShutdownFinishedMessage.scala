/*
 * Builds the log line for shutdown() once every batch has been shut down and cleared.
 */
package com.pelbevex.mr3.worker

class ShutdownFinishedMessage(outer: ContainerWorker)
  extends (() => String) {

  override def apply(): String = {
    s"ContainerWorker ${outer.containerIdStr} finished shutting down all TaskRunners"
  }
}
