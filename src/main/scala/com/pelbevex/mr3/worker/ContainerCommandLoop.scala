/*
 * Fetches the next ContainerCommand and dispatches it to the worker, over and over, until a
 * command ends the loop. RunTask and StayIdle always continue, KillWhenFinished continues while
 * runners remain, and Kill always ends the loop.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.communicator._

import scala.concurrent.Promise

class ContainerCommandLoop(outer: ContainerWorker, containerResult: Promise[Unit])
  extends (() => Unit) {

  override def apply(): Unit = {
    import outer._

    var stop = false
    while (!stop) {
      val command = try {
        tryGetContainerCommand(0)
      } catch {
        case ex: InterruptedException =>
          ContainerWorker.LOG.error(s"ContainerWorker interrupted, executing ContainerCommandKill", ex)
          ContainerCommandKill
      }

      val toContinue: Boolean = command match {
        case cmd: ContainerCommandRunTask        => containerCommandRunTask(containerResult, cmd); true
        case cmd: ContainerCommandStayIdle       => containerCommandStayIdle(containerResult, cmd); true
        case ContainerCommandKillWhenFinished    => containerCommandKillWhenFinished(containerResult)
        case ContainerCommandKill                => containerCommandKill(containerResult); false
      }

      if (!toContinue) {
        stop = true
      }
    }
  }
}
