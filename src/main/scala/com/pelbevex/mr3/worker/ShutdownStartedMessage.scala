/*
 * Builds the log line that opens shutdown(), counting worker and daemon runners together.
 */
package com.pelbevex.mr3.worker

class ShutdownStartedMessage(outer: ContainerWorker, numTaskRunners: Int)
  extends (() => String) {

  override def apply(): String = {
    s"ContainerWorker ${outer.containerIdStr} shutting down with $numTaskRunners TaskRunner(s)"
  }
}
