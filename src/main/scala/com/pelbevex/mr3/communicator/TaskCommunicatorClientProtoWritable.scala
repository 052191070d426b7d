/*
 * Sends task communicator calls over Hadoop's Writable RPC engine by serializing protobuf request
 * messages into byte-array Writables and parsing the reply bytes back into protobuf responses. The
 * proxy is built once, when the object is constructed, under the supplied user's credentials, and
 * all four calls share it. Each call encodes its arguments into a request proto, sends the bytes,
 * then decodes the reply into the caller's type. canCommit and notifyTaskLaunchFailed get a
 * Boolean straight back from the proxy. stop() releases the proxy.
 */
package com.pelbevex.mr3.communicator

import java.io.IOException
import java.net.InetSocketAddress
import java.security.PrivilegedExceptionAction

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.api.common.MR3Exception
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.ipc.{RPC, WritableRpcEngine}
import org.apache.hadoop.security.UserGroupInformation
import com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufRPC.{GetContainerCommandResponseProto, HandleHeartbeatResponseProto}

private[mr3] class TaskCommunicatorClientProtoWritable(
    val ugi: UserGroupInformation,
    conf: Configuration,
    host: String,
    port: Int) extends TaskCommunicatorClient {

  /**
   * Built eagerly, so a failure surfaces from the constructor. Only InterruptedException and
   * IOException are wrapped in MR3Exception; any other exception escapes unwrapped.
   */
  private[this] val proxy: TaskCommunicatorProtocolProtoWritable = try {
    ugi.doAs(new PrivilegedExceptionAction[TaskCommunicatorProtocolProtoWritable]() {
      override def run(): TaskCommunicatorProtocolProtoWritable = {
        // Must run before getProxy, which looks up the engine for this protocol class in conf.
        // Without this entry Hadoop would use its default engine for the protocol.
        RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolProtoWritable], classOf[WritableRpcEngine])

        RPC.getProxy(
          classOf[TaskCommunicatorProtocolProtoWritable],
          0L,
          new InetSocketAddress(host, port),
          conf).asInstanceOf[TaskCommunicatorProtocolProtoWritable]
      }
    })
  } catch {
    case ex @ (_: InterruptedException | _: IOException) =>
      throw new MR3Exception(s"TaskCommunicatorClientProtoWritable.proxy", ex)
  }

  /**
   * Releases the proxy created at construction; later calls would go through a stopped proxy.
   */
  def stop(): Unit = {
    RPC.stopProxy(proxy)
  }

  def getContainerCommand(
      containerIdStr: String,
      requestId: Long,
      idleTimeout: Boolean,
      needMoreTask: Boolean,
      stopNewTaskKillWaitingTask: Boolean,
      sleepTaskMemoryMb: Int): ContainerCommand = {
    try {
      val requestProto = GetContainerCommand.Request.encode(
          containerIdStr,
          requestId,
          idleTimeout,
          needMoreTask,
          stopNewTaskKillWaitingTask,
          sleepTaskMemoryMb)
      // The proto is flattened to bytes and wrapped so the Writable engine can carry it as an
      // ordinary Writable argument.
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray)
      val responseBytes: ByteArrayWritable = proxy.getContainerCommand(requestBytes)
      // The reply is also raw bytes, so it must be parsed with the matching response proto before
      // decode turns it into a ContainerCommand.
      val responseProto = GetContainerCommandResponseProto.parseFrom(responseBytes.getBytes)
      GetContainerCommand.Response.decode(responseProto)
    } catch {
      // Any Throwable is rethrown as an MR3Exception named after the method. This covers encoding
      // and parse failures as well as RPC errors.
      case ex: Throwable =>
        throw new MR3Exception("getContainerCommand()", ex)
    }
  }

  def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      val requestProto = CanCommit.Request.encode(containerIdStr, taskAttemptId)
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray)
      // The Boolean reply needs no proto parsing, unlike getContainerCommand and handleHeartbeat.
      val response: Boolean = proxy.canCommit(requestBytes)
      response
    } catch {
      case ex: Throwable =>
        // Failures here are rethrown as IOException, not MR3Exception, so callers must handle that
        // type for canCommit.
        throw new IOException("canCommit()", ex)
    }
  }

  def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      val requestProto = NotifyTaskLaunchFailed.Request.encode(containerIdStr, taskAttemptId)
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray)
      val response: Boolean = proxy.notifyTaskLaunchFailed(requestBytes)
      response
    } catch {
      case ex: Throwable =>
        throw new MR3Exception("notifyTaskLaunchFailed()", ex)
    }
  }

  def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    try {
      val requestProto = HandleHeartbeat.Request.encode(containerIdStr, heartbeat)
      val requestBytes = new ByteArrayWritable(requestProto.toByteArray)
      val responseBytes = proxy.handleHeartbeat(requestBytes)
      // This is the same byte round trip as getContainerCommand, with HandleHeartbeatResponseProto
      // as the reply type.
      val responseProto = HandleHeartbeatResponseProto.parseFrom(responseBytes.getBytes)
      HandleHeartbeat.Response.decode(responseProto)
    } catch {
      case ex: Throwable =>
        throw new MR3Exception("handleHeartbeat()", ex)
    }
  }

}
