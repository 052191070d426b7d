/*
 * Client-side RPC handle to a running DAG master: each operation encodes a request, sends it over
 * a lazily created Hadoop protobuf RPC proxy, and decodes the reply. setupProxy must run first to
 * capture the current user and a copy of the configuration. The proxy is built on the first call,
 * and only once the application report shows RUNNING, from the host, port and optional
 * client-to-AM token in that report. The shared proxy field is guarded by the object's monitor,
 * and a ServiceException can clear it so the next call reconnects. Shutdown falls back to killing
 * the application through the framework client when the RPC fails.
 */
package com.pelbevex.mr3.client

import java.io.IOException

import com.pelbevex.mr3.DAGAPI.DAGProto
import com.pelbevex.mr3.api.client.{DAGStatus, SessionStatus, VertexStatus}
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Exception}
import com.pelbevex.mr3.master.{AcknowledgeDagFinished, CloseDagAppMaster, DAGClientHandlerProtocolBlocking, GetAllDags, GetDagStatus, GetDagStatusWait, GetNumContainerWorkers, GetSessionStatus, GetVertexStatus, ShutdownDagAppMaster, StopContainerWorkers, SubmitDag, TryKillDag}
import com.google.protobuf.ServiceException
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.ipc.{ProtobufRpcEngine, RPC}
import org.apache.hadoop.net.NetUtils
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, LocalResource, YarnApplicationState}
import org.apache.hadoop.yarn.exceptions.YarnException
import org.apache.hadoop.yarn.security.client.ClientToAMTokenIdentifier
import org.apache.hadoop.yarn.util.ConverterUtils
import org.slf4j.LoggerFactory

private[client] object DAGClientRPC {
  /**
   * Logger name is "client." plus the class's simple name, so entries appear under
   * client.DAGClientRPC.
   */
  val LOG = Logger(LoggerFactory.getLogger("client." + classOf[DAGClientRPC].getSimpleName))
}

/**
 * Operations a client runs against a remote DAG master; every method except close is declared to
 * throw MR3Exception.
 */
private[mr3] trait RemoteDAGClientHandler {

  @throws[MR3Exception]
  def setupProxy(): Unit

  @throws[MR3Exception]
  def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus

  @throws[MR3Exception]
  def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long): DAGStatus

  @throws[MR3Exception]
  def getVertexStatus(dagIdStr: Option[String], vertexName: String, includeCounters: Boolean)
    : VertexStatus

  @throws[MR3Exception]
  def acknowledgeDagFinished(dagIdStr: Option[String]): Unit

  @throws[MR3Exception]
  def tryKillDag(dagIdStr: Option[String]): Unit

  @throws[MR3Exception]
  def getAllDags(): List[String]

  @throws[MR3Exception]
  def getAllRunningDags(): List[String]

  @throws[MR3Exception]
  def submitDag(
      dagProto: DAGProto,
      dagUserName: String,
      amLocalResources: Map[String, LocalResource],
      amCredentials: Option[Credentials])
    : String

  @throws[MR3Exception]
  def shutdownAppMasterToTerminateApplication(): Unit

  @throws[MR3Exception]
  def getSessionStatus(): SessionStatus.Value

  def close(): Unit

  @throws[MR3Exception]
  def getNumContainerWorkers(taskMemoryInMb: Int): Int

  @throws[MR3Exception]
  def stopContainerWorkers(): Unit

  @throws[MR3Exception]
  def closeDagAppMaster(): Unit
}

private[client] class DAGClientRPC(
    appId: ApplicationId,
    mr3Conf: MR3Conf,
    frameworkClient: FrameworkClient)
  extends RemoteDAGClientHandler {

  import DAGClientRPC.LOG

  LOG.info(s"CreatedDAGClientRPC for ${appId}")

  /**
   * Set by setupProxy; the identity the proxy connects as, and the holder that receives the
   * client-to-AM token in createProxy.
   */
  private[this] var proxyUgi: UserGroupInformation = null
  /**
   * Copy of the MR3 configuration in Hadoop form; createProxy registers the protobuf engine on
   * this copy, not on mr3Conf.
   */
  private[this] var proxyConf: Configuration = null
  /**
   * Null until the first rpc call, and null again after stopProxy or close, which makes the next
   * call reconnect; read and written only inside synchronized methods.
   */
  private[this] var proxy: DAGClientHandlerProtocolBlocking = null

  /**
   * Must be called before any RPC, because createProxy uses proxyUgi and proxyConf without a null
   * check. Calling it again replaces both but keeps any existing proxy.
   */
  override def setupProxy(): Unit = synchronized {
    try {
      proxyUgi = UserGroupInformation.getCurrentUser
      proxyConf = new Configuration(mr3Conf.toHadoopConf)
    } catch {
      case e: IOException =>
        // The IOException is wrapped so callers only need to handle MR3Exception.
        throw new MR3Exception("Cannot get UserGroupInformation for DAGClientRPC", e)
    }

    LOG.info(s"DAGClientRPC running under user ${proxyUgi.getUserName}")
  }

  override def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus = {
    // Every wrapper below follows this pattern: encode a request, pass null as the RpcController,
    // decode the response, and let rpc translate failures.
    rpc[DAGStatus] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = GetDagStatus.Request.encode(dagIdStr, includeCounters)
      val response = proxy.getDagStatus(null, request)
      GetDagStatus.Response.decode(response)
    }
  }

  override def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long)
    : DAGStatus = {
    rpc[DAGStatus] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = GetDagStatusWait.Request.encode(dagIdStr, includeCounters, timeoutMillis)
      val response = proxy.getDagStatusWait(null, request)
      GetDagStatusWait.Response.decode(response)
    }
  }

  override def getVertexStatus(
      dagIdStr: Option[String],
      vertexName: String,
      includeCounters: Boolean)
    : VertexStatus = {
    rpc[VertexStatus] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = GetVertexStatus.Request.encode(dagIdStr, vertexName, includeCounters)
      val response = proxy.getVertexStatus(null, request)
      GetVertexStatus.Response.decode(response)
    }
  }

  override def acknowledgeDagFinished(dagIdStr: Option[String]) : Unit = {
    rpc[Unit] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = AcknowledgeDagFinished.Request.encode(dagIdStr)
      val response = proxy.acknowledgeDagFinished(null, request)
      AcknowledgeDagFinished.Response.decode(response)
    }
  }

  override def tryKillDag(dagIdStr: Option[String]): Unit = {
    rpc[Unit] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = TryKillDag.Request.encode(dagIdStr)
      val response = proxy.tryKillDag(null, request)
      TryKillDag.Response.decode(response)
    }
  }

  override def getAllDags(): List[String] = {
    rpc[List[String]] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = GetAllDags.Request.encode()
      val response = proxy.getAllDags(null, request)
      GetAllDags.Response.decode(response)
    }
  }

  override def getAllRunningDags(): List[String] = {
    // Reuses the GetAllDags request and response codecs; only the remote method called differs
    // from getAllDags.
    rpc[List[String]] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = GetAllDags.Request.encode()
      val response = proxy.getAllRunningDags(null, request)
      GetAllDags.Response.decode(response)
    }
  }

  override def submitDag(
      dagProto: DAGProto,
      dagUserName: String,
      amLocalResources: Map[String, LocalResource],
      amCredentials: Option[Credentials])
    : String = {
    // Submission needs session mode; otherwise this fails with an AssertionError rather than
    // MR3Exception.
    assert(mr3Conf.getAmSessionMode)

    rpc[String] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = SubmitDag.Request.encode(dagProto, dagUserName, amLocalResources, amCredentials)
      val response = proxy.submitDag(null, request)
      SubmitDag.Response.decode(response)
    }
  }

  override def shutdownAppMasterToTerminateApplication(): Unit = {
    try {
      LOG.info(s"Closing ApplicationID ${appId} via DAGClientRPC")
      // Any MR3Exception here, including a master that is not RUNNING or a failed proxy creation,
      // falls through to killing the application directly.
      rpc[Unit] { proxy: DAGClientHandlerProtocolBlocking =>
        val request = ShutdownDagAppMaster.Request.encode()
        val response = proxy.shutdownDagAppMaster(null, request)
        ShutdownDagAppMaster.Response.decode(response)
      }
    } catch {
      case e: MR3Exception =>
        LOG.error(s"Trying to close ApplicationID ${appId} via FrameworkClient", e)
        // Exceptions from killApplication are not caught and propagate to the caller.
        frameworkClient.killApplication(appId)
    }
  }

  override def getSessionStatus(): SessionStatus.Value = {
    rpc[SessionStatus.Value] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = GetSessionStatus.Request.encode()
      val response = proxy.getSessionStatus(null, request)
      GetSessionStatus.Response.decode(response)
    }
  }

  /**
   * Only the proxy is dropped; proxyUgi and proxyConf stay set, so a later call would quietly
   * reconnect.
   */
  override def close(): Unit = {
    stopProxyIfNotNull()
  }

  @throws[MR3Exception]
  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    rpc[Int] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = GetNumContainerWorkers.Request.encode(taskMemoryInMb)
      val response = proxy.getNumContainerWorkers(null, request)
      GetNumContainerWorkers.Response.decode(response)
    }
  }

  @throws[MR3Exception]
  override def stopContainerWorkers(): Unit = {
    rpc[Unit] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = StopContainerWorkers.Request.encode()
      val response = proxy.stopContainerWorkers(null, request)
      StopContainerWorkers.Response.decode(response)
    }
  }

  @throws[MR3Exception]
  override def closeDagAppMaster(): Unit = {
    rpc[Unit] { proxy: DAGClientHandlerProtocolBlocking =>
      val request = CloseDagAppMaster.Request.encode()
      val response = proxy.closeDagAppMaster(null, request)
      CloseDagAppMaster.Response.decode(response)
    }
  }

  @throws[MR3Exception]
  private def rpc[T](action: DAGClientHandlerProtocolBlocking => T): T = {
    var this_proxy: DAGClientHandlerProtocolBlocking = null
    try {
      this_proxy = setProxyIfNecessary()
      val result: T = action(this_proxy)
      result
    } catch {
      case e: ServiceException =>
        // Unwraps the remote error: a ServiceException wrapping an IOException reports the
        // IOException; one with no cause reports itself.
        val cause: Throwable = Option(e.getCause).getOrElse(e)
        if (frameworkClient.canStopProxy()) {
          LOG.warn(s"Trying to stop Proxy because of RPC failure", cause)
          // Stops the proxy this call used, so the next rpc builds a fresh one. stopProxy ignores
          // it if another thread already replaced it.
          stopProxy(this_proxy)
        }
        throw new MR3Exception("DAGClientRPC failure", cause)
    }
  }

  @throws[MR3Exception]
  private def setProxyIfNecessary(): DAGClientHandlerProtocolBlocking = synchronized {
    if (proxy == null) {
      proxy = getProxy()
    }
    proxy
  }

  @throws[MR3Exception]
  private def getProxy(): DAGClientHandlerProtocolBlocking = {
    try {
      val appReport = frameworkClient.getApplicationReport(appId)
      val appState: YarnApplicationState = appReport.getYarnApplicationState
      // Only RUNNING is accepted; a state such as ACCEPTED or FINISHED throws with the state in
      // the message. Nothing is cached, so the next call checks the report again.
      if (appState == null || appState != YarnApplicationState.RUNNING) {
        val msg = s"getProxy(): DAGAppMaster in state $appState"
        LOG.info(msg)
        throw new MR3Exception(msg)
      }
      createProxy(appReport)

    } catch {
      // Checked exceptions from the report lookup and proxy creation are all converted to
      // MR3Exception with a distinguishing message.
      case e: InterruptedException =>
        throw new MR3Exception("getProxy(): interrupted", e)

      case e: IOException =>
        throw new MR3Exception("getProxy(): connection failed", e)

      case e: YarnException =>
        throw new MR3Exception("getProxy(): error in Yarn", e)
    }
  }

  @throws[InterruptedException]
  @throws[IOException]
  private def createProxy(appReport: ApplicationReport): DAGClientHandlerProtocolBlocking = {
    val amHost: String = appReport.getHost
    val amRpcPort: Int = appReport.getRpcPort
    val clientToAmToken: Option[org.apache.hadoop.yarn.api.records.Token] =
      Option(appReport.getClientToAMToken)

    // The same address serves both as the RPC target and as the service the token is bound to
    // below.
    val serverAddr = NetUtils.createSocketAddrForHost(amHost, amRpcPort)

    LOG.info(s"Creating Proxy: ${appReport.getHost} ${appReport.getRpcPort}")

    // Without a token in the report the proxy is built without one. With a token, it is converted
    // for serverAddr and added to proxyUgi, the user the proxy connects as. Only the password
    // length is logged.
    if (clientToAmToken.isEmpty) {
      LOG.warn("Skip setting clientToAmToken")
    } else {
      val token: Token[ClientToAMTokenIdentifier]
      = ConverterUtils.convertFromYarn(clientToAmToken.get, serverAddr)
      proxyUgi.addToken(token)
      LOG.info(s"Set clientToAmToken: ${token.getPassword.size} bytes")
    }

    // Registering ProtobufRpcEngine on proxyConf before RPC.getProxy makes this protocol use the
    // protobuf engine for this connection.
    RPC.setProtocolEngine(proxyConf, classOf[DAGClientHandlerProtocolBlocking], classOf[ProtobufRpcEngine])
    val proxy: DAGClientHandlerProtocolBlocking =
      RPC.getProxy(classOf[DAGClientHandlerProtocolBlocking],
        0, // clientVersion
        serverAddr,
        proxyUgi,
        proxyConf,
        NetUtils.getDefaultSocketFactory(proxyConf)).asInstanceOf[DAGClientHandlerProtocolBlocking]
    proxy
  }

  private def stopProxy(proxyToStop: DAGClientHandlerProtocolBlocking): Unit = synchronized {
    // Identity check: a proxy that has already been replaced is neither stopped nor allowed to
    // clear the newer one.
    if (proxyToStop eq this.proxy) {
      RPC.stopProxy(proxyToStop)
      this.proxy = null
    }
  }

  /**
   * Unlike stopProxy, stops whatever proxy is current, without comparing to a caller's copy; close
   * relies on this.
   */
  private def stopProxyIfNotNull(): Unit = synchronized {
    if (this.proxy != null) {
      RPC.stopProxy(this.proxy)
      this.proxy = null
    }
  }

}
