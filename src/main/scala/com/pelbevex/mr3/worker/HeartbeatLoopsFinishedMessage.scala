/*
 * Builds the log line for shutdown() once all heartbeat loops of the worker have ended.
 */
package com.pelbevex.mr3.worker

class HeartbeatLoopsFinishedMessage(outer: ContainerWorker)
  extends (() => String) {

  override def apply(): String = {
    s"ContainerWorker ${outer.containerIdStr} finished all HeartbeatLoops"
  }
}
