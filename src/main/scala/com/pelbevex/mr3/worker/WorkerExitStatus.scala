/*
 * Container exit status: Success when containerResult succeeded, Error when it failed.
 */
package com.pelbevex.mr3.worker

object WorkerExitStatus extends Enumeration {
  val Success, Error = Value
}
