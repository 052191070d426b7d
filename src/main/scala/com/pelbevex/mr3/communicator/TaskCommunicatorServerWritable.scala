/*
 * Exposes the task communicator calls to containers over Hadoop RPC, with Writable serialization
 * and job-token checks. TaskCommunicatorProtocolWritable declares four remote calls, each taking a
 * request that carries a container id string. TaskCommunicatorServerWritable implements each call
 * by resolving that string with getTaskCommunicator and delegating to the returned communicator.
 * start builds the RPC server, starts it and records its connect address. getAddress asserts on
 * that address, so start must succeed first, while stop shuts the server down only if one was
 * built.
 */
package com.pelbevex.mr3.communicator

import java.net.InetSocketAddress

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception}
import com.pelbevex.mr3.common.security.{JobTokenSecretManager, JobTokenSelector}
import com.pelbevex.mr3.MR3PolicyProvider
import com.pelbevex.mr3.communicator.TaskCommunicatorServerClient.LOG
import org.apache.hadoop.ipc.{ProtocolInfo, RPC, WritableRpcEngine}
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.security.token.TokenInfo

/**
 * The selector named here is how the RPC layer picks the job token for this protocol, and the name
 * and version identify it on the wire.
 */
@TokenInfo(classOf[JobTokenSelector])
@ProtocolInfo(protocolName = "com.pelbevex.mr3.communicator.TaskCommunicatorProtocolWritable", protocolVersion = 1L)
private[mr3] trait TaskCommunicatorProtocolWritable {
  @throws[Throwable]
  def getContainerCommand(request: GetContainerCommand.Request): ContainerCommand.EncodeWritable

  @throws[Throwable]
  def canCommit(request: CanCommit.Request): Boolean

  @throws[Throwable]
  def notifyTaskLaunchFailed(request: NotifyTaskLaunchFailed.Request): Boolean

  @throws[Throwable]
  def handleHeartbeat(request: HandleHeartbeat.Request): HeartbeatReply
}

/**
 * [[TaskCommunicatorServerWritable]] creates a Hadoop RPC server
 * for [[TaskCommunicatorProtocolWritable]].
 *
 * @see [[TaskCommunicatorProtocolWritable]]
 * @param jobTokenSecretManager secret manager used by the RPC server to check tokens
 */
private[mr3]
class TaskCommunicatorServerWritable(jobTokenSecretManager: JobTokenSecretManager, mr3Conf: MR3Conf)
  extends TaskCommunicatorServer(classOf[TaskCommunicatorServerWritable].getSimpleName)
  with TaskCommunicatorProtocolWritable {

  /**
   * Both fields stay null until start runs, and stop and getAddress rely on that.
   */
  private[this] var server: RPC.Server = _
  private[this] var address: InetSocketAddress = _

  override def initialize(): Unit = {}

  override def start(): Unit = {
    try {
      val numHandlers = mr3Conf.getTaskCommunicatorThreadCount

      val conf = mr3Conf.toHadoopConf

      // Sets the Writable engine for this protocol in conf before the builder reads it.
      RPC.setProtocolEngine(conf, classOf[TaskCommunicatorProtocolWritable], classOf[WritableRpcEngine])

      // Binds all interfaces on port 0, so the real port is known only after start, through
      // getConnectAddress.
      server = new RPC.Builder(conf)
        .setProtocol(classOf[TaskCommunicatorProtocolWritable])
        .setInstance(this)
        .setBindAddress("0.0.0.0")
        .setPort(0)
        .setNumHandlers(numHandlers)
        .setSecretManager(jobTokenSecretManager)
        .build()

      // also register the protocol under RPC_PROTOCOL_BUFFER
      server.addProtocol(RPC.RpcKind.RPC_PROTOCOL_BUFFER, classOf[TaskCommunicatorProtocolWritable], this);

      // ACLs from MR3PolicyProvider are applied only when Hadoop authorization is enabled, which
      // defaults to false.
      if (conf.getBoolean("hadoop.security.authorization", false)) {
        server.refreshServiceAcl(conf, new MR3PolicyProvider)
      }

      server.start()

      address = NetUtils.getConnectAddress(server)

      LOG.info(s"Instantiated TaskCommunicatorServerWritable at $address")
    } catch {
      // Any failure while building or starting the server is logged and rethrown as an
      // MR3Exception, and address stays null.
      case ex: Exception =>
        LOG.error("Failed to start TaskCommunicatorServerWritable", ex)
        throw new MR3Exception("Failed to start TaskCommunicatorServerWritable", ex)
    }
  }

  override def stop(): Unit = {
    // This guards against stop being called before start, or after building the server failed.
    if (server != null) {
      server.stop()
    }
  }

  override def getAddress: InetSocketAddress = {
    assert(address != null)    // address must be set before this method is called
    address
  }

  override def getContainerCommand(request: GetContainerCommand.Request): ContainerCommand.EncodeWritable = {
    try {
      val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
      val response = taskCommunicator.getContainerCommand(requestContainerId, request)
      response.toEncodeWritable
    } catch {
      // An MR3Exception is answered with a kill command, encoded as a Writable for the RPC reply.
      case ex: MR3Exception =>
        ContainerCommandKill.toEncodeWritable
    }
  }

  override def canCommit(request: CanCommit.Request): Boolean = {
    // Exceptions are not caught here, so they travel back through RPC to the calling container.
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
    taskCommunicator.canCommit(requestContainerId, request.taskAttemptId)
  }

  override def notifyTaskLaunchFailed(request: NotifyTaskLaunchFailed.Request): Boolean = {
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
    taskCommunicator.notifyTaskLaunchFailed(requestContainerId, request.taskAttemptId)
  }

  override def handleHeartbeat(request: HandleHeartbeat.Request): HeartbeatReply = {
    val (taskCommunicator, requestContainerId) = getTaskCommunicator(request.containerIdStr)
    taskCommunicator.handleHeartbeat(requestContainerId, request.heartbeat)
  }
}
