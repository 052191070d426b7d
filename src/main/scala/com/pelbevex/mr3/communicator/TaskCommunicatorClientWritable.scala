/*
 * Calls the task communicator server through Hadoop's Writable RPC engine using request classes
 * passed directly as RPC arguments, so no protobuf conversion happens. The proxy is created once
 * at construction under the given user and released by stop(). canCommit and
 * notifyTaskLaunchFailed share one request class and take their Boolean straight from the proxy.
 * getContainerCommand converts an encoded reply, and heartbeat replies are returned as received.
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

private[mr3] class TaskCommunicatorClientWritable(
    val ugi: UserGroupInformation,
    conf: Configuration,
    host: String,
    port: Int) extends TaskCommunicatorClient {

  /**
   * Construction fails with MR3Exception if doAs or getProxy throws InterruptedException or
   * IOException. Other exceptions are not wrapped.
   */
  private[this] val proxy: TaskCommunicatorProtocolWritable = try {
    ugi.doAs(new PrivilegedExceptionAction[TaskCommunicatorProtocolWritable]() {
      override def run(): TaskCommunicatorProtocolWritable = {
        // getProxy reads this conf entry to pick the engine, so the registration must come first.
        RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolWritable], classOf[WritableRpcEngine])

        RPC.getProxy(
          classOf[TaskCommunicatorProtocolWritable],
          0L,
          new InetSocketAddress(host, port),
          conf).asInstanceOf[TaskCommunicatorProtocolWritable]
      }
    })
  } catch {
    case ex @ (_: InterruptedException | _: IOException) =>
      throw new MR3Exception(s"TaskCommunicatorClientWritable.proxy", ex)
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
      val request = new GetContainerCommand.Request(
        containerIdStr,
        requestId,
        idleTimeout,
        needMoreTask,
        stopNewTaskKillWaitingTask,
        sleepTaskMemoryMb)

      // The reply arrives in its encoded Writable form. Converting it inside the try block means
      // conversion errors are wrapped like RPC errors.
      val response: ContainerCommand.EncodeWritable = proxy.getContainerCommand(request)
      response.toContainerCommand
    } catch {
      // Every Throwable becomes an MR3Exception, whether it comes from the network, from
      // serialization or from conversion.
      case ex: Throwable =>
        throw new MR3Exception("getContainerCommand()", ex)
    }
  }

  def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      // One request class serves both canCommit and notifyTaskLaunchFailed, since each sends only
      // a container id string and a task attempt id.
      val request = new CanCommitNotifyTaskLaunchFailedRequest(containerIdStr, taskAttemptId)

      val response: Boolean = proxy.canCommit(request)
      response
    } catch {
      case ex: Throwable =>
        // Failures here surface as IOException rather than MR3Exception.
        throw new IOException("canCommit()", ex)
    }
  }

  def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      val request = new CanCommitNotifyTaskLaunchFailedRequest(containerIdStr, taskAttemptId)

      val response: Boolean = proxy.notifyTaskLaunchFailed(request)
      response
    } catch {
      case ex: Throwable =>
        throw new MR3Exception("notifyTaskLaunchFailed()", ex)
    }
  }

  def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    try {
      val request = new HandleHeartbeat.Request(containerIdStr, heartbeat)

      // The proxy already returns a HeartbeatReply, so no conversion step follows.
      val response: HeartbeatReply = proxy.handleHeartbeat(request)
      response
    } catch {
      case ex: Throwable =>
        throw new MR3Exception("handleHeartbeat()", ex)
    }
  }
}
