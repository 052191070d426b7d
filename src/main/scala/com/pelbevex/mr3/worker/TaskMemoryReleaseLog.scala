/*
 * Logs at error level the worker's task memory total right after a failed task's memory was
 * subtracted, and returns the message.
 */
package com.pelbevex.mr3.worker

class TaskMemoryReleaseLog(outer: ContainerWorker)
  extends (() => String) {

  override def apply(): String = {
    import outer._
    val msg = s"TaskRunner.terminateRuntimeTask() $totalTaskMemoryBytes"
    ContainerWorker.LOG.error(msg)
    msg
  }
}
