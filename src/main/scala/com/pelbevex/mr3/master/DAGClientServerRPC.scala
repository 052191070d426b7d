/*
 * Runs the Hadoop IPC server through which DAG clients reach the master, serving the protobuf
 * DAGClientHandlerProtocol through a DAGClientHandlerProtocolServer built around the given
 * handler. start builds, configures and starts the server, then records the address clients should
 * use. bindAddress and getNumActiveRpcs rely on state that start sets. The token secret manager is
 * shared with the server, so a key given to setClientAmSecretKey applies to client connections.
 * Active RPCs are counted by reading non-public Server state by reflection.
 */
package com.pelbevex.mr3.master

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

import com.google.protobuf.BlockingService
import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.ipc.ProtobufRpcEngine
import org.apache.hadoop.ipc.RPC
import org.apache.hadoop.ipc.Server
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId
import org.apache.hadoop.yarn.security.client.ClientToAMTokenSecretManager
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.common.MR3Exception
import com.pelbevex.mr3.{AppContext, MR3PolicyProvider}
import com.pelbevex.mr3.api.common.{Logger, MR3Conf}
import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC

@UncheckedExceptions
private[mr3] class DAGClientServerRPC(
    appContext: AppContext,
    appAttemptId: ApplicationAttemptId,
    dagClientHandler: DAGClientHandler,
    dagClientServerPort: Int,
    mr3Conf: MR3Conf)
  extends Service(classOf[DAGClientServerRPC].getSimpleName) with DAGClientServer {

  /**
   * This same instance is handed to the RPC server in start, which is how a master key set later
   * reaches connection checks.
   */
  private[this] val secretManager = new ClientToAMTokenSecretManager(appAttemptId, null)

  /**
   * Both stay null until start succeeds; stop checks server for null so it can run even if start
   * never did.
   */
  private[this] var server: RPC.Server = null
  private[this] var bindAddr: InetSocketAddress = null

  // Server.getConnections() and Connection.rpcCount are not public, so they are accessed by reflection
  private[this] val getConnectionsMethod = classOf[Server].getDeclaredMethod("getConnections")
  // The lookups happen once at construction, so if Server lacks these members the constructor
  // throws rather than start.
  getConnectionsMethod.setAccessible(true)
  private[this] val rpcCountField = classOf[Server#Connection].getDeclaredField("rpcCount")
  rpcCountField.setAccessible(true)

  override def initialize(): Unit = {
  }

  @throws[MR3Exception]
  override def start(): Unit = {
    try {
      DAGClientServerRPC.LOG.info("Trying to create DAGClientServer: port " + dagClientServerPort)
      // The address uses the wildcard host, and port 0 lets the OS choose a free port.
      val initAddr = new InetSocketAddress(dagClientServerPort)
      val service: DAGClientHandlerProtocolBlocking = new DAGClientHandlerProtocolServer(appContext, dagClientHandler)
      val blockingService: BlockingService =
        DAGClientHandlerProtocolRPC.DAGClientHandlerProtocol.newReflectiveBlockingService(service)

      val numHandlers = mr3Conf.getAmClientThreadCount
      // The builder reads the allowed port range from conf under this key.
      val portRange = MR3Conf.MR3_AM_CLIENT_PORT_RANGE
      val conf: Configuration = mr3Conf.toHadoopConf

      // This must come before build, since the server picks its RPC engine for the protocol from
      // conf.
      RPC.setProtocolEngine(conf,
        classOf[DAGClientHandlerProtocolBlocking],
        classOf[ProtobufRpcEngine])
      server = new RPC.Builder(conf)
        .setProtocol(classOf[DAGClientHandlerProtocolBlocking])
        .setInstance(blockingService)
        .setBindAddress(initAddr.getHostName)
        .setPort(initAddr.getPort)
        .setNumHandlers(numHandlers)
        .setVerbose(false)
        .setPortRangeConfig(portRange)
        .setSecretManager(secretManager).build

      server.addProtocol(RPC.RpcKind.RPC_PROTOCOL_BUFFER,
        classOf[DAGClientHandlerProtocolBlocking],
        blockingService)

      // Service-level ACLs are loaded only when Hadoop authorization is turned on; otherwise no
      // ACL is applied.
      if (conf.getBoolean("hadoop.security.authorization", false)) {
        server.refreshServiceAcl(conf, new MR3PolicyProvider())
      }

      server.start()

      // a fixed port must be the port to which the server has actually been bound
      val connectAddr = NetUtils.getConnectAddress(server)
      // With port 0, any chosen port such as 43211 is accepted; with 8080, the server must report
      // 8080. A mismatch throws here, and the catch below wraps it again.
      if (dagClientServerPort == 0 || dagClientServerPort == connectAddr.getPort) {
        bindAddr = NetUtils.createSocketAddrForHost(
          connectAddr.getAddress().getCanonicalHostName(),
          connectAddr.getPort())
        DAGClientServerRPC.LOG.info("Instantiated DAGClientHandlerProtocolServer at " + bindAddress)
      } else {
        throw new MR3Exception("Failed to open on port " + dagClientServerPort)
      }
    } catch {
      case e: Exception =>
        throw new MR3Exception("Failed to start DAGClientHandlerProtocolServer", e)
    }
  }

  override def stop(): Unit = {
    if (server != null) {
      server.stop()
    }
  }

  @UncheckedExceptions
  def getNumActiveRpcs: Int = {
    // Sums rpcCount over all open connections at this moment; server must already be built, or the
    // reflective call fails.
    val connections = getConnectionsMethod.invoke(server).asInstanceOf[Array[Server#Connection]]
    val activeRpcCount = connections.map { connection =>
      // rpcCount may be an AtomicInteger or an Integer
      val rpcCount = rpcCountField.get(connection)
      // The field may hold an AtomicInteger or a boxed Integer, so the cast is tried and the other
      // type used on failure.
      try {
        rpcCount.asInstanceOf[AtomicInteger].get
      } catch {
        case _: ClassCastException =>
          DAGClientServerRPC.LOG.error("Connection.rpcCount is not AtomicInteger, trying Integer")
          rpcCount.asInstanceOf[Int]
      }
    }.sum
    activeRpcCount
  }

  override def bindAddress: InetSocketAddress = {
    // Fails if start has not succeeded, since bindAddr is set only after the port check.
    assert(bindAddr != null)
    bindAddr
  }

  override def setClientAmSecretKey(key: ByteBuffer): Unit = {
    // A null or empty buffer leaves the key as it was and only logs a warning.
    if (key != null && key.hasRemaining) {
      DAGClientServerRPC.LOG.info("Set master key: " + key.remaining + " bytes")
      secretManager.setMasterKey(key.array())
    } else {
      DAGClientServerRPC.LOG.warn("Failed to set master key")
    }
  }
}

private[master] object DAGClientServerRPC {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[DAGClientServerRPC].getSimpleName))
}
