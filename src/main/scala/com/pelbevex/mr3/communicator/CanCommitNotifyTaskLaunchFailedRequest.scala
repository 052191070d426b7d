/*
 * Writable request with a container id string and a task attempt id, used by both the can-commit
 * and launch-failure calls; readFields reads in exactly the order write emits.
 */
package com.pelbevex.mr3.communicator

import java.io.{DataInput, DataOutput}

import com.pelbevex.mr3.MessageAPI.IDProto
import com.pelbevex.mr3.api.{TaskAttemptID => ApiTaskAttemptID}
import com.pelbevex.mr3.common.Utils
import org.apache.hadoop.io.Writable

class CanCommitNotifyTaskLaunchFailedRequest(
    var containerIdStr: String,
    var taskAttemptId: ApiTaskAttemptID)
  extends Writable {

  /**
   * Empty instance for readFields to fill.
   */
  def this() = this(null, null)

  def write(out: DataOutput): Unit = {
    out.writeUTF(containerIdStr)
    // The attempt id is written as protobuf bytes through Utils.writeBytes, which readFields
    // undoes with Utils.readBytes and IDProto.parseFrom.
    val idProto: IDProto = com.pelbevex.mr3.common.TaskAttemptID.encode(taskAttemptId)
    val bytes = idProto.toByteArray
    Utils.writeBytes(out, bytes)
  }

  def readFields(in: DataInput): Unit = {
    containerIdStr = in.readUTF()
    val bytes = Utils.readBytes(in)
    val idProto = IDProto.parseFrom(bytes)
    this.taskAttemptId = com.pelbevex.mr3.common.TaskAttemptID.decode(idProto)
  }
}
