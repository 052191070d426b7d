/*
 * Abstract service that handles ContainerLauncherEvent; start and stop delegate to the event
 * handler, and subclasses define deleting all workers.
 */
package com.pelbevex.mr3.container

import com.pelbevex.mr3.api.common.EventHandler
import com.pelbevex.mr3.master.Service

private[mr3] abstract class ContainerLauncher(name: String)
  extends Service(name) with EventHandler[ContainerLauncherEvent] {

  override def start(): Unit = startHandler()

  override def stop(): Unit = stopHandler()

  def stopThenDeleteAllContainerWorkers(): Unit
}
