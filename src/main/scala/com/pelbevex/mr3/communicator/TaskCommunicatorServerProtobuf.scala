/*
 * Runs a Hadoop RPC server using ProtobufRpcEngine, where this object implements the generated
 * blocking protobuf interface and receives request protos directly. Each handler decodes its
 * request and uses getTaskCommunicator to resolve the container id string to a communicator and
 * container id. It then delegates the call and encodes the result back into a response proto. Call
 * start before getAddress; stop does nothing if the server was never built.
 */
package com.pelbevex.mr3.communicator

import java.net.InetSocketAddress

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception}
import com.pelbevex.mr3.common.security.{JobTokenSecretManager, JobTokenSelector}
import com.pelbevex.mr3.MR3PolicyProvider
import com.google.protobuf.RpcController
import org.apache.hadoop.ipc.{ProtocolInfo, RPC}
import org.apache.hadoop.ipc.ProtobufRpcEngine
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.security.token.TokenInfo

import coop.plausible.nx.UncheckedExceptions

/**
 * A TaskCommunicator Server that can use (Hadoop) Protocol Buffers RPC.
 *
 * @param jobTokenSecretManager Secret manager for JobToken.
 */
private[mr3]
class TaskCommunicatorServerProtobuf(
    jobTokenSecretManager: JobTokenSecretManager,
    mr3Conf: MR3Conf)
  extends TaskCommunicatorServer(classOf[TaskCommunicatorServerProtobuf].getSimpleName)
  with TaskCommunicatorProtocolProtobufBlocking {

  import TaskCommunicatorProtocolProtobufRPC._
  import TaskCommunicatorServerClient.LOG

  /**
   * Both stay null until start succeeds.
   */
  private[this] var server: RPC.Server = null
  private[this] var address: InetSocketAddress = null

  def initialize(): Unit = {}

  def start(): Unit = {
    try {
      // Wraps this object in a reflective service so that ProtobufRpcEngine can dispatch incoming
      // calls to the overridden methods by name.
      val blockingService =
        TaskCommunicatorProtocolProtobuf.newReflectiveBlockingService(this)

      val numHandlers = mr3Conf.getTaskCommunicatorThreadCount

      val conf = mr3Conf.toHadoopConf

      // Registers ProtobufRpcEngine for the blocking interface so the builder below serves it with
      // protobuf serialization.
      RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolProtobufBlocking],
        classOf[ProtobufRpcEngine])

      // Port 0 makes the OS choose a free port, so the bound address is read only after start.
      server =
        new RPC.Builder(conf)
        .setProtocol(classOf[TaskCommunicatorProtocolProtobufBlocking])
        .setInstance(blockingService)
        .setBindAddress("0.0.0.0")
        .setPort(0)
        .setNumHandlers(numHandlers)
        .setSecretManager(jobTokenSecretManager)
        .build()

      // Add protocol using Protocol Buffers
      server.addProtocol(RPC.RpcKind.RPC_PROTOCOL_BUFFER,
        classOf[TaskCommunicatorProtocolProtobufBlocking], blockingService)

      // ACLs from MR3PolicyProvider are applied only when Hadoop service authorization is switched
      // on.
      if (conf.getBoolean(
          org.apache.hadoop.fs.CommonConfigurationKeysPublic.HADOOP_SECURITY_AUTHORIZATION,
          false)) {
        server.refreshServiceAcl(conf, new MR3PolicyProvider())
      }

      server.start()

      address = NetUtils.getConnectAddress(server)

      LOG.info(s"Instantiated TaskCommunicatorServerProtobuf at $address")
    } catch {
      // Wraps any startup exception in MR3Exception after logging it, so callers handle one
      // failure type.
      case e: Exception =>
        LOG.error("Failed to start TaskCommunicatorServerProtobuf", e)
        throw new MR3Exception("Failed to start TaskCommunicatorServerProtobuf", e)
    }
  }

  def stop(): Unit = {
    if (server != null) server.stop()
  }

  /**
   * Asserts that start has already published the address.
   */
  def getAddress: InetSocketAddress = {
    assert(address != null)
    address
  }

  /**
   * NOTE: This method is called by protocol buffers handler threads.
   */
  @UncheckedExceptions
  override def getContainerCommand(
      controller: RpcController,
      requestProto: GetContainerCommandRequestProto)
      : GetContainerCommandResponseProto = {

    // An MR3Exception anywhere in decode, lookup or delegation makes the response a kill command
    // for the container, not an RPC error.
    try {
      val request = GetContainerCommand.Request.decode(requestProto)
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
      val response = taskCommunicator.getContainerCommand(requestContainerId, request)
      GetContainerCommand.Response.encode(response)
    } catch {
      case e: MR3Exception =>
        GetContainerCommand.Response.encode(ContainerCommandKill)
    }
  }

  /**
   * NOTE: This method is called by protocol buffers handler threads.
   */
  @UncheckedExceptions
  override def canCommit(
      controller: RpcController,
      requestProto: CanCommitRequestProto)
      : CanCommitResponseProto = {

    // No catch here, so an MR3Exception from decoding or the lookup becomes an RPC error for the
    // caller.
    val (requestContainerIdStr, taskAttemptId) = CanCommit.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    val response = taskCommunicator.canCommit(requestContainerId, taskAttemptId)
    CanCommit.Response.encode(response)
  }

  /**
   * NOTE: This method is called by protocol buffers handler threads.
   */
  @UncheckedExceptions
  override def notifyTaskLaunchFailed(
      controller: RpcController,
      requestProto: NotifyTaskLaunchFailedRequestProto)
      : NotifyTaskLaunchFailedResponseProto = {

    // Same path as canCommit, so lookup failures likewise propagate to the caller.
    val (requestContainerIdStr, taskAttemptId) = NotifyTaskLaunchFailed.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    val response = taskCommunicator.notifyTaskLaunchFailed(requestContainerId, taskAttemptId)
    NotifyTaskLaunchFailed.Response.encode(response)
  }

  /**
   * NOTE: This method is called by protocol buffers handler threads.
   */
  @UncheckedExceptions
  override def handleHeartbeat(
      controller: RpcController,
      requestProto: HandleHeartbeatRequestProto)
      : HandleHeartbeatResponseProto = {

    // Heartbeat failures propagate unhandled, unlike getContainerCommand, which turns MR3Exception
    // into a kill command.
    val (requestContainerIdStr, heartbeat) = HandleHeartbeat.Request.decode(requestProto)
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(requestContainerIdStr)
    val response = taskCommunicator.handleHeartbeat(requestContainerId, heartbeat)
    HandleHeartbeat.Response.encode(response)
  }
}

/**
 * Marker interface for the generated BlockingInterface, carrying the token selector and the
 * protocol name and version 1 that clients must match.
 */
@TokenInfo(classOf[JobTokenSelector])
@ProtocolInfo(protocolName = "com.pelbevex.mr3.communicator.TaskCommunicatorProtocolProtobufBlocking", protocolVersion = 1L)
private[mr3] trait TaskCommunicatorProtocolProtobufBlocking
  extends TaskCommunicatorProtocolProtobufRPC.TaskCommunicatorProtocolProtobuf.BlockingInterface
