/*
 * Location hints for tasks: either host and rack lists with an any-host flag, or a pointer to a
 * task of another vertex, grouped per vertex. Protobuf hints are decoded by resolving each host
 * name and interning the strings.
 */
package com.pelbevex.mr3.api.dag

import java.net.InetAddress

import com.pelbevex.mr3.DAGAPI
import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.util.StringInterner

import scala.util.Try

case class TaskLocationHintHostRack(
  hosts: Seq[String],
  racks: Seq[String],
  anyHost: Boolean)
  extends TaskLocationHint {

  // Every hint must name a host or rack or allow any host, so construction fails when all three
  // are empty or false.
  assert(hosts.nonEmpty || racks.nonEmpty || anyHost)

  /**
   * Concatenation keeps duplicates, and the result allows any host if either side does.
   */
  def + (that: TaskLocationHintHostRack): TaskLocationHintHostRack = {
    TaskLocationHintHostRack(
      hosts ++ that.hosts,
      racks ++ that.racks,
      anyHost || that.anyHost)
  }

  def containsHost(host: String): Boolean = hosts.contains(host)

  def containsRack(rack: String): Boolean = racks.contains(rack)
}

case class TaskLocationHintTask(vertexName: String, taskIndex: Int) extends TaskLocationHint

case class VertexLocationHint(taskLocationHints: Array[TaskLocationHint]) {
  override def toString = s"VertexLocationHint[${taskLocationHints.mkString(",")}]"
}

case class TaskWithLocationHint(taskIndex: Int, taskLocationHint: Option[TaskLocationHint])

sealed trait TaskLocationHint

private[mr3] object TaskLocationHint {

  def decode(proto: DAGAPI.TaskLocationHintProto): TaskLocationHintHostRack = {
    import scala.collection.JavaConverters._
    // hosts that cannot be resolved are dropped; anyHost defaults to true when unset
    TaskLocationHintHostRack(
      proto.getHostsList.asScala.flatMap(getHostName),
      proto.getRacksList.asScala.map(StringInterner.weakIntern(_)),
      if (proto.hasAnyHost) proto.getAnyHost else true)
  }

  @UncheckedExceptions
  private def getHostName(host: String): Option[String] = {
    // Any failure in lookup or interning becomes None, which decode's flatMap then drops.
    Try(StringInterner.weakIntern(InetAddress.getByName(host).getHostName)).toOption
  }

  /**
   * Empty lists with anyHost true, so it still passes the constructor assertion.
   */
  val unknown = TaskLocationHintHostRack(Seq.empty, Seq.empty, true)
}
