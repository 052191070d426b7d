/*
 * Outcome of a container run handed to ContainerResultHandler: an exit status plus an optional
 * cause and message.
 */
package com.pelbevex.mr3.worker

case class ContainerResult(exitStatus: WorkerExitStatus.Value,
    throwable: Option[Throwable], errorMsg: Option[String])
