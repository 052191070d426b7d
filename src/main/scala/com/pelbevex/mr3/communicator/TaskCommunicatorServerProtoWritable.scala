/*
 * Runs a Hadoop RPC server that receives task-communicator calls as serialized protobuf messages
 * wrapped in ByteArrayWritable. Each call parses the bytes into a request proto, decodes it, and
 * picks a task communicator from the container id through getTaskCommunicator. It then passes the
 * call on and returns the encoded response as bytes or as a Boolean. start must finish before
 * getAddress is called, and stop does nothing if start never built the server.
 */
package com.pelbevex.mr3.communicator

import java.net.InetSocketAddress

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception}
import com.pelbevex.mr3.common.security.{JobTokenSecretManager, JobTokenSelector}
import com.pelbevex.mr3.MR3PolicyProvider

import org.apache.hadoop.ipc.{ProtocolInfo, RPC, WritableRpcEngine}
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.security.token.TokenInfo

/**
 * A TaskCommunicator Server that can use Protocol Buffers RPC with Writable interface.
 *
 * @param jobTokenSecretManager Secret manager for JobToken.
 */
private[mr3]
class TaskCommunicatorServerProtoWritable(
    jobTokenSecretManager: JobTokenSecretManager,
    mr3Conf: MR3Conf)
  extends TaskCommunicatorServer(classOf[TaskCommunicatorServerProtoWritable].getSimpleName)
  with TaskCommunicatorProtocolProtoWritable {

  import TaskCommunicatorServerClient.LOG

  /**
   * Both stay null until start succeeds; stop and getAddress depend on that.
   */
  private[this] var server: RPC.Server = null
  private[this] var address: InetSocketAddress = null

  def initialize(): Unit = {}

  def start(): Unit = {
    try {
      val numHandlers = mr3Conf.getTaskCommunicatorThreadCount

      val conf = mr3Conf.toHadoopConf

      // Binds the protocol interface to WritableRpcEngine so that its ByteArrayWritable arguments
      // and results are serialized as Writables.
      RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolProtoWritable],
        classOf[WritableRpcEngine])

      // Port 0 lets the OS pick a free port, so the real address is known only after start and
      // must be read from the server.
      server =
        new RPC.Builder(conf)
        .setProtocol(classOf[TaskCommunicatorProtocolProtoWritable])
        .setInstance(this)
        .setBindAddress("0.0.0.0")
        .setPort(0)
        .setNumHandlers(numHandlers)
        .setSecretManager(jobTokenSecretManager)
        .build()

      // Add protocol using Protocol Buffers
      server.addProtocol(RPC.RpcKind.RPC_PROTOCOL_BUFFER,
        classOf[TaskCommunicatorProtocolProtoWritable], this)

      // Service ACLs are loaded only when Hadoop security authorization is enabled; otherwise no
      // per-protocol access check is installed.
      if (conf.getBoolean(
          org.apache.hadoop.fs.CommonConfigurationKeysPublic.HADOOP_SECURITY_AUTHORIZATION,
          false)) {
        server.refreshServiceAcl(conf, new MR3PolicyProvider())
      }

      server.start()

      address = NetUtils.getConnectAddress(server)

      LOG.info(s"Instantiated TaskCommunicatorServerProtoWritable at $address")
    } catch {
      // Any startup failure, such as a bind or ACL error, is logged and rethrown as MR3Exception.
      case e: Exception =>
        LOG.error("Failed to start TaskCommunicatorServerProtoWritable", e)
        throw new MR3Exception("Failed to start TaskCommunicatorServerProtoWritable", e)
    }
  }

  def stop(): Unit = {
    if (server != null) server.stop()
  }

  def getAddress: InetSocketAddress = {
    // Fails if start has not completed successfully.
    assert(address != null)
    address
  }

  override def getContainerCommand(requestBytes: ByteArrayWritable): ByteArrayWritable = {
    try {
      val requestProto =
        TaskCommunicatorProtocolProtobufRPC.GetContainerCommandRequestProto
        .parseFrom(requestBytes.getBytes)
      val request = GetContainerCommand.Request.decode(requestProto)
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
      val response = taskCommunicator.getContainerCommand(requestContainerId, request)
      new ByteArrayWritable(GetContainerCommand.Response.encode(response).toByteArray)
    } catch {
      // An MR3Exception raised while decoding, looking up the communicator or serving the call
      // becomes a reply telling the container to kill itself rather than an RPC error; other
      // exceptions still reach the caller.
      case e: MR3Exception =>
        new ByteArrayWritable(GetContainerCommand.Response.encode(ContainerCommandKill).toByteArray)
    }
  }

  /**
   * Unlike getContainerCommand, nothing is caught here, so an MR3Exception from the lookup reaches
   * the caller as an RPC failure.
   */
  override def canCommit(requestBytes: ByteArrayWritable): Boolean = {
      val requestProto =
        TaskCommunicatorProtocolProtobufRPC.CanCommitRequestProto
        .parseFrom(requestBytes.getBytes)
      val (requestContainerIdStr, taskAttemptId) = CanCommit.Request.decode(requestProto)
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
      taskCommunicator.canCommit(requestContainerId, taskAttemptId)
  }

  override def notifyTaskLaunchFailed(requestBytes: ByteArrayWritable): Boolean = {
      val requestProto =
        TaskCommunicatorProtocolProtobufRPC.NotifyTaskLaunchFailedRequestProto
        .parseFrom(requestBytes.getBytes)
      val (requestContainerIdStr, taskAttemptId) = NotifyTaskLaunchFailed.Request.decode(requestProto)
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
      taskCommunicator.notifyTaskLaunchFailed(requestContainerId, taskAttemptId)
  }

  /**
   * Same decode, look-up and delegate path as the other calls, with the heartbeat response
   * re-encoded to bytes; errors are not caught.
   */
  override def handleHeartbeat(requestBytes: ByteArrayWritable): ByteArrayWritable = {

      val requestProto =
        TaskCommunicatorProtocolProtobufRPC.HandleHeartbeatRequestProto
        .parseFrom(requestBytes.getBytes)
      val (requestContainerIdStr, heartbeat) = HandleHeartbeat.Request.decode(requestProto)
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
      val response = taskCommunicator.handleHeartbeat(requestContainerId, heartbeat)
      new ByteArrayWritable(HandleHeartbeat.Response.encode(response).toByteArray)
  }
}

/**
 * JobTokenSelector picks the job token used for SASL authentication, and clients must use this
 * exact protocol name and version 1.
 */
@TokenInfo(classOf[JobTokenSelector])
@ProtocolInfo(protocolName = "com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtoWritable", protocolVersion = 1L)
private[mr3] trait TaskCommunicatorProtocolProtoWritable {
  @throws[Throwable]
  def getContainerCommand(requestBytes: ByteArrayWritable): ByteArrayWritable

  @throws[Throwable]
  def canCommit(requestBytes: ByteArrayWritable): Boolean

  @throws[Throwable]
  def notifyTaskLaunchFailed(requestBytes: ByteArrayWritable): Boolean

  @throws[Throwable]
  def handleHeartbeat(requestBytes: ByteArrayWritable): ByteArrayWritable
}
