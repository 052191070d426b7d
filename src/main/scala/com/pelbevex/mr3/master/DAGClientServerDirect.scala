/*
 * Serves the DAG client calls in-process by forwarding each one straight to a DAGClientHandler,
 * with a Semaphore limiting how many run at once. The semaphore is created with
 * getAmClientThreadCount permits, start() drains them to zero, and setClientAmSecretKey() releases
 * the full count again, so calls made between those two steps block. Each forwarded call goes
 * through callDagClientHandler, which acquires one permit, runs the handler call and then gives
 * the permit back. close() drains the available permits again, so new calls wait.
 */
package com.pelbevex.mr3.master

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

import com.pelbevex.mr3.DAGAPI.DAGProto
import com.pelbevex.mr3.api.client.{DAGStatus, SessionStatus, VertexStatus}
import com.pelbevex.mr3.api.common.{MR3Conf, Logger, MR3Exception}
import com.pelbevex.mr3.client.RemoteDAGClientHandler
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationAttemptId, LocalResource}
import org.slf4j.LoggerFactory

/** DAGClient server that calls DAGClientHandler directly, allowing at most
  * getAmClientThreadCount calls at a time. No calls are accepted until setClientAmSecretKey().
  */
@coop.plausible.nx.UncheckedExceptions
private[mr3] class DAGClientServerDirect(
  appAttemptId: ApplicationAttemptId,
  dagClientHandler: DAGClientHandler,
  mr3Conf: MR3Conf)
  extends Service(classOf[DAGClientServerDirect].getSimpleName)
  with DAGClientServer with RemoteDAGClientHandler {

  /**
   * The permit count is the concurrency limit, and getNumActiveRpcs works out busy calls from how
   * many permits are left.
   */
  private[this] val semaphore = new Semaphore(mr3Conf.getAmClientThreadCount)
  DAGClientServerDirect.LOG.info(s"Created DAGClientServerDirect for $appAttemptId with capacity " +
    s"${mr3Conf.getAmClientThreadCount}")

  override def initialize(): Unit = {
  }

  override def start(): Unit = {
    // Removes the permits granted at construction, so that calls stay blocked until
    // setClientAmSecretKey releases them.
    semaphore.drainPermits()
  }

  override def stop(): Unit = {
  }

  /**
   * Capacity minus free permits, e.g. capacity 4 with 1 free gives 3. While permits are drained
   * before the key is set, this reports the full capacity.
   */
  override def getNumActiveRpcs: Int = mr3Conf.getAmClientThreadCount - semaphore.availablePermits()

  /**
   * Only returns an address with port 0; nothing in this class binds it.
   */
  override def bindAddress: InetSocketAddress = new InetSocketAddress("localhost", 0)

  override def setClientAmSecretKey(key: ByteBuffer): Unit = {
    // The key's contents are not read; this only hands out the full capacity of permits, which
    // wakes any waiting callers.
    semaphore.release(mr3Conf.getAmClientThreadCount)
    DAGClientServerDirect.LOG.info("Started DAGClientServerDirect: " +
      s"${semaphore.availablePermits()}")
  }

  override def setupProxy(): Unit = {}

  override def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus = {
    callDagClientHandler(dagClientHandler.getDagStatus(dagIdStr, includeCounters))
  }

  override def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long)
    : DAGStatus = {
    callDagClientHandler(
      dagClientHandler.getDagStatusWait(dagIdStr, includeCounters, timeoutMillis))
  }

  override def getVertexStatus(
      dagIdStr: Option[String],
      vertexName: String,
      includeCounters: Boolean) :VertexStatus = {
    callDagClientHandler(dagClientHandler.getVertexStatus(dagIdStr, vertexName, includeCounters))
  }

  override def acknowledgeDagFinished(dagIdStr: Option[String]): Unit = {
    callDagClientHandler(dagClientHandler.acknowledgeDagFinished(dagIdStr))
  }

  override def tryKillDag(dagIdStr: Option[String]): Unit = {
    callDagClientHandler(dagClientHandler.tryKillDag(dagIdStr))
  }

  override def getAllDags(): List[String] = {
    callDagClientHandler(dagClientHandler.getAllDags)
  }

  override def getAllRunningDags(): List[String] = {
    callDagClientHandler(dagClientHandler.getAllRunningDags)
  }

  override def submitDag(
      dagProto: DAGProto,
      dagUserName: String,
      amLocalResources: Map[String, LocalResource],
      amCredentials: Option[Credentials])
    : String = {
    callDagClientHandler(
      dagClientHandler.submitDag(dagProto, dagUserName, amLocalResources, amCredentials))
  }

  override def shutdownAppMasterToTerminateApplication(): Unit = {
    // The client's terminate request maps to shutdownDagAppMaster on the handler.
    callDagClientHandler(dagClientHandler.shutdownDagAppMaster())
  }

  override def getSessionStatus(): SessionStatus.Value = {
    callDagClientHandler(dagClientHandler.getSessionStatus())
  }

  override def close(): Unit = {
    semaphore.drainPermits()
  }

  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    callDagClientHandler(dagClientHandler.getNumContainerWorkers(taskMemoryInMb))
  }

  override def stopContainerWorkers(): Unit = {
    callDagClientHandler(dagClientHandler.stopContainerWorkers())
  }

  override def closeDagAppMaster(): Unit = {
    callDagClientHandler(dagClientHandler.closeDagAppMaster())
  }

  /**
   * action is by-name, so the handler runs only after a permit is held. An interrupt while waiting
   * becomes MR3Exception before the inner try is entered, so nothing is released.
   */
  @throws[MR3Exception]
  private def callDagClientHandler[T](action: => T): T = {
    try {
      semaphore.acquire()
    } catch {
      case e1: InterruptedException =>
        throw new MR3Exception("DAGClientHandler interrupted", e1)
    }
    try {
      action
    } finally {
      // Returns the permit even if the handler throws, keeping the count balanced.
      semaphore.release()
    }
  }
}

private[master] object DAGClientServerDirect {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[DAGClientServerDirect].getSimpleName))
}
