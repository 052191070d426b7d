/*
 * A command that keeps a container idle while passing on departed DAGs, local directories to
 * delete, finished and destination-complete vertex pairs, and optional new credentials.
 */
package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.communicator.ContainerCommand.EncodeWritable
import org.apache.hadoop.security.Credentials

case class ContainerCommandStayIdle(
  dagsDeparted: List[DAGID],
  dagsToDeleteLocalDir: List[DeleteLocalDir],
  vertexIdsFinished: List[(Int, Int)],
  vertexIdsDestComplete: List[(Int, Int)],
  credentials: Option[Credentials]) extends ContainerCommand {

  override def toEncodeWritable: EncodeWritable = new EncodeWritable(
    ContainerCommand.Kind.ContainerCommandStayIdle, Some(this))
}
