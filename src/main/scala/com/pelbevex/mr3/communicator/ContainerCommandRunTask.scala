/*
 * A command telling a container to run one task attempt. It carries the task spec in decoded and
 * serialized form, plus resources, credentials, memory size and user, and its Writable is tagged
 * with the run-task kind.
 */
package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.api.worker.TaskSpec
import com.pelbevex.mr3.communicator.ContainerCommand.EncodeWritable
import com.pelbevex.mr3.api.{RuntimeEnv, TaskAttemptID}
import com.pelbevex.mr3.common.OptionUtils
import org.apache.hadoop.security.Credentials

case class ContainerCommandRunTask(
  taskSpec: (TaskSpec, RuntimeEnv.TaskSpec),
  taskAttemptId: TaskAttemptID,
  localResources: Map[String, LocalResourceMetaData],
  credentials: Credentials,
  taskMemoryMb: Int,
  isDaemonTask: Boolean,
  userName: String) extends ContainerCommand {

  /**
   * Converts megabytes to bytes by shifting left 20; widening to Long first keeps, for example,
   * 4096 MB from overflowing Int, giving 4294967296.
   */
  def taskMemoryBytes: Long = {
    taskMemoryMb.toLong << 20
  }

  def taskHeapMemoryBytes(heapFraction: Double): Long = {
    OptionUtils.getFractionHeapMemoryBytes(taskMemoryMb, heapFraction).toLong
  }

  override def toEncodeWritable: EncodeWritable = new EncodeWritable(
    ContainerCommand.Kind.ContainerCommandRunTask, Some(this))

  override def toString(): String = taskAttemptId.toString
}
