/*
 * Sends the generated protobuf messages directly through Hadoop's ProtobufRpcEngine, so nothing is
 * wrapped in byte arrays. A blocking stub is created once at construction under the supplied user
 * and is shared by every call. Each call encodes a request message, makes a synchronous call on
 * the stub, and decodes the response message. The Boolean results of canCommit and
 * notifyTaskLaunchFailed also go through a decode step.
 */
package com.pelbevex.mr3.communicator

import java.io.IOException
import java.net.InetSocketAddress
import java.security.PrivilegedExceptionAction

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.api.common.MR3Exception
import com.google.protobuf.ServiceException
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.ipc.{ProtobufRpcEngine, RPC}
import org.apache.hadoop.security.UserGroupInformation

/**
 * Task communicator client using Protobuf.
 */
private[mr3] class TaskCommunicatorClientProtobuf(
    val ugi: UserGroupInformation,
    conf: Configuration,
    host: String,
    port: Int) extends TaskCommunicatorClient {

  /**
   * Created at construction. InterruptedException and IOException from doAs or getProxy become
   * MR3Exception, and any other exception passes through unchanged.
   */
  private[this] val proxy: TaskCommunicatorProtocolProtobufBlocking = try {
    ugi.doAs(new PrivilegedExceptionAction[TaskCommunicatorProtocolProtobufBlocking]() {
      override def run(): TaskCommunicatorProtocolProtobufBlocking = {
        // Must precede getProxy, which chooses the RPC engine for this protocol class from this
        // conf entry.
        RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolProtobufBlocking], classOf[ProtobufRpcEngine])

        RPC.getProxy(
          classOf[TaskCommunicatorProtocolProtobufBlocking],
          0L,
          new InetSocketAddress(host, port),
          conf).asInstanceOf[TaskCommunicatorProtocolProtobufBlocking]
      }
    })
  } catch {
    case ex @ (_: InterruptedException | _: IOException) =>
      throw new MR3Exception(s"TaskCommunicatorClient.proxy", ex)
  }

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
      val request = GetContainerCommand.Request.encode(
        containerIdStr, requestId, idleTimeout, needMoreTask, stopNewTaskKillWaitingTask, sleepTaskMemoryMb)
      // No RpcController is supplied. The stub reports remote and transport failures as
      // ServiceException.
      val response = proxy.getContainerCommand(null, request)
      GetContainerCommand.Response.decode(response)
    } catch {
      // Only ServiceException is wrapped. Runtime exceptions from encode or decode propagate as
      // they are, whereas the Writable clients wrap every Throwable.
      case ex: ServiceException =>
        throw new MR3Exception("getContainerCommand()", ex)
    }
  }

  def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      val request = CanCommit.Request.encode(containerIdStr, taskAttemptId)
      val response = proxy.canCommit(null, request)
      // The stub returns a response message rather than a Boolean, so decode extracts the result.
      CanCommit.Response.decode(response)
    } catch {
      case ex: ServiceException =>
        // canCommit reports failures as IOException, while the other calls use MR3Exception.
        throw new IOException("TaskCommunicator.canCommit()", ex)
    }
  }

  def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      val request = NotifyTaskLaunchFailed.Request.encode(containerIdStr, taskAttemptId)
      val response = proxy.notifyTaskLaunchFailed(null, request)
      NotifyTaskLaunchFailed.Response.decode(response)
    } catch {
      case ex: ServiceException =>
        throw new MR3Exception("notifyTaskLaunchFailed()", ex)
    }
  }

  def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    try {
      val request = HandleHeartbeat.Request.encode(containerIdStr, heartbeat)
      val response = proxy.handleHeartbeat(null, request)
      // The response message is decoded into a HeartbeatReply here, inside the try block. Decode
      // errors are not ServiceExceptions, so they escape unwrapped.
      HandleHeartbeat.Response.decode(response)
    } catch {
      case ex: ServiceException =>
        throw new MR3Exception("handleHeartbeat()", ex)
    }
  }
}
