/*
 * Runs once all DAG retirements of a StayIdle command are done, whatever their outcome, and
 * deletes the local directories of each DAG the command lists.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.communicator.ContainerCommandStayIdle

import scala.util.Try

class StayIdleDagCleanup(outer: ContainerWorker, stayIdle: ContainerCommandStayIdle)
  extends (Try[List[Unit]] => Unit) {

  override def apply(x: Try[List[Unit]]): Unit = {
    stayIdle.dagsToDeleteLocalDir.foreach { d =>
      outer.deleteDagLocalDir(d.dagIdStr, d.userName, d.credentials)
    }
  }
}
