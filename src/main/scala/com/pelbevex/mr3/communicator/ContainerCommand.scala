/*
 * Defines the commands sent to a container and their two wire forms. encode and decode build and
 * read protobuf messages. EncodeWritable is a Hadoop Writable that writes an integer kind and, for
 * the run-task and stay-idle kinds, the bytes of the matching protobuf message. A command produces
 * its Writable through toEncodeWritable. The receiving side calls readFields on an empty
 * EncodeWritable, then toContainerCommand to get the command back. The two kill commands carry no
 * data, so only their kind or type tag is sent.
 */
package com.pelbevex.mr3.communicator

import java.io.{DataInput, DataOutput}
import java.net.{URI, URISyntaxException}

import com.pelbevex.mr3.common.{DAGID => JDAGID, TaskAttemptID => JTaskAttemptID, Utils}
import com.pelbevex.mr3.api.common.{MR3Exception, MR3UncheckedException}
import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.worker.TaskSpec
import com.pelbevex.mr3.communicator.ContainerCommand.EncodeWritable
import com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufRPC.ContainerCommandProto.ContainerCommandType
import org.apache.hadoop.io.Writable
import org.apache.hadoop.security.Credentials

import scala.collection.JavaConverters._

/**
 * Command types implement this to produce the Writable that pairs their Kind number with the
 * command when it carries a payload.
 */
private[mr3] trait ContainerCommand {
  def toEncodeWritable: EncodeWritable
}

private[mr3] object ContainerCommand {

  /**
   * Integer tags written first by EncodeWritable.write; readFields and toContainerCommand branch
   * on them, so both ends of the connection must use the same values.
   */
  object Kind {
    val ContainerCommandRunTask = 0
    val ContainerCommandStayIdle = 1
    val ContainerCommandKillWhenFinished = 2
    val ContainerCommandKill = 3
  }

  /**
   * Fields are vars so readFields can fill in an instance made by the no-argument constructor;
   * command is Some only for the run-task and stay-idle kinds.
   */
  private[mr3] class EncodeWritable(var kind: Int, var command: Option[ContainerCommand])
    extends Writable {

    // for Writable
    def this() = this(0, null)

    /**
     * Rebuilds the command after readFields: payload kinds return the decoded command, while kill
     * kinds return their singleton objects and ignore command.
     */
    def toContainerCommand: ContainerCommand = {
      kind match {
        case Kind.ContainerCommandRunTask |
             Kind.ContainerCommandStayIdle =>
          assert(command.isDefined)
          command.get
        case Kind.ContainerCommandKillWhenFinished =>
          ContainerCommandKillWhenFinished
        case Kind.ContainerCommandKill =>
          ContainerCommandKill
      }
    }

    /**
     * Writes the kind, then for payload kinds the specific message (ContainerCommandRunTaskProto
     * or ContainerCommandStayIdleProto, not the wrapping ContainerCommandProto) through
     * Utils.writeBytes; kill kinds write only the four-byte kind.
     */
    override def write(out: DataOutput): Unit = {
      out.writeInt(kind)

      if (kind == Kind.ContainerCommandRunTask ||
          kind == Kind.ContainerCommandStayIdle) {
        assert(command.isDefined)
        val proto =
          if (kind == Kind.ContainerCommandRunTask) {
            // The cast selects the private encode overload for the concrete type, so a kind that
            // does not match the command's class fails here with a ClassCastException.
            encode(command.get.asInstanceOf[ContainerCommandRunTask])
          } else {
            encode(command.get.asInstanceOf[ContainerCommandStayIdle])
          }
        val bytes = proto.toByteArray
        Utils.writeBytes(out, bytes)
      }
    }

    /**
     * Mirror of write: the kind just read selects which message parser reads the following bytes,
     * and kill kinds read nothing more and leave command as None.
     */
    override def readFields(in: DataInput): Unit = {
      import TaskCommunicatorProtocolProtobufRPC._

      this.kind = in.readInt()
      this.command =
        if (kind == Kind.ContainerCommandRunTask) {
          val bytes = Utils.readBytes(in)
          val proto = ContainerCommandRunTaskProto.parseFrom(bytes)
          Some(decode(proto))
        } else if (kind == Kind.ContainerCommandStayIdle) {
          val bytes = Utils.readBytes(in)
          val proto = ContainerCommandStayIdleProto.parseFrom(bytes)
          Some(decode(proto))
        } else {
          None
        }
    }
  }

  /**
   * Wraps a command in ContainerCommandProto: the type tag names which nested message is set, and
   * the kill commands set only the tag.
   */
  def encode(containerCommand: ContainerCommand)
  : TaskCommunicatorProtocolProtobufRPC.ContainerCommandProto = {
    import TaskCommunicatorProtocolProtobufRPC._

    val builder = ContainerCommandProto.newBuilder()

    containerCommand match {
      case cmd: ContainerCommandStayIdle =>
        builder
          .setContainerCommandType(ContainerCommandType.CONTAINER_COMMAND_STAY_IDLE)
          .setContainerCommandStayIdle(encode(cmd))

      case cmd: ContainerCommandRunTask =>
        builder
          .setContainerCommandType(ContainerCommandType.CONTAINER_COMMAND_RUN_TASK)
          .setContainerCommandRunTask(encode(cmd))

      case ContainerCommandKillWhenFinished =>
        builder
          .setContainerCommandType(ContainerCommandType.CONTAINER_COMMAND_KILL_WHEN_FINISHED)

      case ContainerCommandKill =>
        builder
          .setContainerCommandType(ContainerCommandType.CONTAINER_COMMAND_KILL)
    }

    builder.build()
  }

  /**
   * Inverse of the public encode; the type tag alone chooses which nested message is read.
   */
  def decode(proto: TaskCommunicatorProtocolProtobufRPC.ContainerCommandProto)
  : ContainerCommand = {
    val containerCommandType = proto.getContainerCommandType

    containerCommandType match {
      case ContainerCommandType.CONTAINER_COMMAND_STAY_IDLE =>
        decode(proto.getContainerCommandStayIdle)
      case ContainerCommandType.CONTAINER_COMMAND_RUN_TASK =>
        decode(proto.getContainerCommandRunTask)
      case ContainerCommandType.CONTAINER_COMMAND_KILL_WHEN_FINISHED =>
        ContainerCommandKillWhenFinished
      case ContainerCommandType.CONTAINER_COMMAND_KILL =>
        ContainerCommandKill
    }
  }

  private def encode(cmd: ContainerCommandStayIdle)
  : TaskCommunicatorProtocolProtobufRPC.ContainerCommandStayIdleProto = {
    import TaskCommunicatorProtocolProtobufRPC._

    val builder = ContainerCommandStayIdleProto.newBuilder()

    // DAG IDs travel as strings and are parsed back with JDAGID.fromString on decode.
    cmd.dagsDeparted.foreach(dagId => builder.addDagsDeparted(dagId.toString))

    // Each directory entry carries its own serialized Credentials, separate from the command-level
    // credentials set below.
    for (dir <- cmd.dagsToDeleteLocalDir) {
      val deleteBuilder = DeleteLocalDirProto.newBuilder()
      deleteBuilder.setDagId(dir.dagIdStr)
      deleteBuilder.setUserName(dir.userName)
      deleteBuilder.setCredentials(Utils.writableToByteString(dir.credentials))
      builder.addDagsDeleteLocalDir(deleteBuilder)
    }

    // Both vertex lists hold (DAG id number, vertex id number) pairs, written as repeated messages
    // in list order.
    for ((dagId, vertexId) <- cmd.vertexIdsFinished) {
      val finishedBuilder = VertexIDFinishedProto.newBuilder()
      finishedBuilder.setDagIdId(dagId)
      finishedBuilder.setVertexIdId(vertexId)
      builder.addVertexIdsFinished(finishedBuilder)
    }

    for ((dagId, vertexId) <- cmd.vertexIdsDestComplete) {
      val destCompleteBuilder = VertexIDDestCompleteProto.newBuilder()
      destCompleteBuilder.setDagIdId(dagId)
      destCompleteBuilder.setVertexIdId(vertexId)
      builder.addVertexIdsDestComplete(destCompleteBuilder)
    }

    // Credentials are set only when present, so decode can use hasCredentials to restore None.
    cmd.credentials.foreach(credentials => builder.setCredentials(
      Utils.writableToByteString(credentials)))

    builder.build()
  }

  private def encode(cmd: ContainerCommandRunTask)
  : TaskCommunicatorProtocolProtobufRPC.ContainerCommandRunTaskProto = {
    import TaskCommunicatorProtocolProtobufRPC._

    val builder = ContainerCommandRunTaskProto.newBuilder()

    // Only the second element of taskSpec, the RuntimeEnv.TaskSpec, is serialized; decode rebuilds
    // the first element from it with TaskSpec.decode.
    builder.setTaskSpec(cmd.taskSpec._2)

    builder.setTaskAttemptId(JTaskAttemptID.encode(cmd.taskAttemptId))

    for ((resourceName, metaData) <- cmd.localResources) {
      builder.addLocalResources(toMetaDataProto(resourceName, metaData))
    }

    builder.setCredentials(Utils.writableToByteString(cmd.credentials))
    builder.setTaskMemory(cmd.taskMemoryMb)
    builder.setIsDaemonTask(cmd.isDaemonTask)
    builder.setUserName(cmd.userName)

    builder.build()
  }

  /**
   * The URI is sent in string form; toLocalResourceMetaData parses it back and rejects malformed
   * text.
   */
  private def toMetaDataProto(resourceName: String, metaData: LocalResourceMetaData)
  : TaskCommunicatorProtocolProtobufRPC.LocalResourceMetaDataProto = {
    import TaskCommunicatorProtocolProtobufRPC._

    LocalResourceMetaDataProto.newBuilder()
      .setResourceName(resourceName)
      .setUri(metaData.uri.toString)
      .setSize(metaData.size)
      .setTimestamp(metaData.timestamp)
      .build()
  }

  private def decode(proto: TaskCommunicatorProtocolProtobufRPC.ContainerCommandStayIdleProto)
  : ContainerCommandStayIdle = {
    val dagsDeparted =
      try {
        // Parsing is all or nothing: if any one ID fails, the catch drops the whole list. For
        // example, one valid and one malformed ID give an empty list, and the raw strings are
        // logged.
        proto.getDagsDepartedList.asScala.toList.map(JDAGID.fromString)
      } catch {
        case e: MR3Exception =>
          val wrongDagIds = proto.getDagsDepartedList.asScala
          TaskCommunicatorServerClient.LOG.error(
            s"Ignoring invalid DAGIDs in dagsDeparted: $wrongDagIds", e)
          List.empty[DAGID]
      }

    // Each entry's credentials are read into a fresh Credentials object.
    val dagsToDeleteLocalDir = proto.getDagsDeleteLocalDirList.asScala.toList.map { p =>
      DeleteLocalDir(p.getDagId, p.getUserName,
        Utils.readFieldsFromByteString(new Credentials, p.getCredentials))
    }

    val vertexIdsFinished: List[(Int, Int)] = proto.getVertexIdsFinishedList.asScala.toList.map { p =>
      (p.getDagIdId, p.getVertexIdId)
    }

    val vertexIdsDestComplete: List[(Int, Int)] =
      proto.getVertexIdsDestCompleteList.asScala.toList.map { p =>
        (p.getDagIdId, p.getVertexIdId)
      }

    val credentials =
      // An absent field means encode found no credentials, which gives None.
      if (proto.hasCredentials) {
        Some(Utils.readFieldsFromByteString(new Credentials, proto.getCredentials))
      } else {
        None
      }

    ContainerCommandStayIdle(
      dagsDeparted,
      dagsToDeleteLocalDir,
      vertexIdsFinished,
      vertexIdsDestComplete,
      credentials)
  }

  private def decode(proto: TaskCommunicatorProtocolProtobufRPC.ContainerCommandRunTaskProto)
  : ContainerCommandRunTask = {

    val taskSpec = TaskSpec.decode(proto.getTaskSpec)

    val taskAttemptId = JTaskAttemptID.decode(proto.getTaskAttemptId)

    // The resource name becomes the map key; when names repeat, toMap keeps the last entry.
    val localResources = proto.getLocalResourcesList.asScala.map(toLocalResourceMetaData).toMap

    val credentials =
      Utils.readFieldsFromByteString(new Credentials, proto.getCredentials)

    val taskMemory = proto.getTaskMemory

    val isDaemonTask = proto.getIsDaemonTask

    val userName = proto.getUserName

    // the proto form of the task spec is not kept on the decoding side
    ContainerCommandRunTask(
      (taskSpec, null),
      taskAttemptId,
      localResources,
      credentials,
      taskMemory,
      isDaemonTask,
      userName)
  }

  /**
   * Turns one resource message back into a (name, metadata) pair. A URI string that java.net.URI
   * rejects is rethrown as MR3UncheckedException, which aborts decoding of the whole run-task
   * command.
   */
  private def toLocalResourceMetaData(
    resourceProto: TaskCommunicatorProtocolProtobufRPC.LocalResourceMetaDataProto)
  : (String, LocalResourceMetaData) = {
    val uri =
      try {
        new URI(resourceProto.getUri)
      } catch {
        case e: URISyntaxException =>
          throw new MR3UncheckedException("ContainerCommand.toLocalResourceMetaData()", e)
      }
    (resourceProto.getResourceName, LocalResourceMetaData(
      uri,
      resourceProto.getSize,
      resourceProto.getTimestamp))
  }
}

/**
 * Kill commands carry no payload, so their Writable holds only the kind and None.
 */
case object ContainerCommandKillWhenFinished extends ContainerCommand {
  override def toEncodeWritable: ContainerCommand.EncodeWritable =
    new ContainerCommand.EncodeWritable(ContainerCommand.Kind.ContainerCommandKillWhenFinished, None)
}

case object ContainerCommandKill extends ContainerCommand {
  override def toEncodeWritable: ContainerCommand.EncodeWritable =
    new ContainerCommand.EncodeWritable(ContainerCommand.Kind.ContainerCommandKill, None)
}
