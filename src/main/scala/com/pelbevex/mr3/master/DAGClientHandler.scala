/*
 * Serves client requests about DAGs by delegating each one to the shared AppContext. Incoming DAG
 * ID strings are parsed into DAGIDs, and an absent ID selects the default DAG. Empty Option
 * results from AppContext become MR3Exception. Lookups that miss for an explicit ID go through
 * tryClearCacheWithDagId, which reports the ID as retired or unknown. The trait below lists the
 * operations the handler exposes, and appContext is the handler's only state.
 */
package com.pelbevex.mr3.master

import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.client.{DAGStatus, SessionStatus, VertexStatus}
import com.pelbevex.mr3.api.common.{Logger, MR3Exception}
import com.pelbevex.mr3.dag.DAGEventKillDAG
import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.AppContext
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory

private[master] object DAGClientHandler {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[DAGClientHandler].getSimpleName))
}

private[master] class DAGClientHandler(val appContext: AppContext) extends DAGClientHandlerInterface {
  import DAGClientHandler.LOG

  /**
   * Always throws. If dagId still belongs to an open ContainerGroup creator, it is reported as
   * retired; otherwise its cached DAGID is cleared and it is reported as unknown.
   */
  @throws[MR3Exception]
  private def tryClearCacheWithDagId(dagId: DAGID, msg: String) = {
    // The open-creator check runs before any cache clearing, so a DAGID that an open
    // ContainerGroup creator still holds keeps its cached entry.
    if (appContext.getOpenContainerGroupCreatorDagIds.contains(dagId)) {
      throw new MR3Exception(s"DAGID already retired: $dagId")
    } else {
      com.pelbevex.mr3.common.DAGID.clearCacheWithDagId(dagId)
      // The message shows the caller's msg rather than dagId, so a vertex lookup reports the
      // combined text "$dagIdStr/$vertexName".
      throw new MR3Exception(s"Unknown DAGID: $msg")
    }
  }

  @throws[MR3Exception]
  override def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus = {
    if (dagIdStr.isDefined) {
      val dagId = com.pelbevex.mr3.common.DAGID.fromString(dagIdStr.get)
      val dagStatus = appContext.getDagStatus(dagId, includeCounters)
      if (dagStatus.isEmpty) {
        tryClearCacheWithDagId(dagId, dagIdStr.get)
      } else {
        dagStatus.get
      }
    } else {
      val dagStatus = appContext.getDefaultDagStatus(includeCounters)
      if (dagStatus.isEmpty) {
        throw new MR3Exception(s"No known DAG")
      } else {
        dagStatus.get
      }
    }
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  override def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long)
    : DAGStatus =
  {
    // An ID is required here; an empty result from appContext.getDagStatusWait is handled like an
    // unknown ID.
    val dagId = com.pelbevex.mr3.common.DAGID.fromString(dagIdStr)
    val dagStatus = appContext.getDagStatusWait(dagId, includeCounters, timeoutMillis)
    if (dagStatus.nonEmpty) {
      dagStatus.get
    } else {
      tryClearCacheWithDagId(dagId, dagIdStr)
    }
  }

  @throws[MR3Exception]
  override def getVertexStatus(
      dagIdStr: Option[String],
      vertexName: String,
      includeCounters: Boolean): VertexStatus =
  {
    // Some(id) resolves against that DAG, whether running or finished; None resolves against the
    // default DAG.
    val vertexStatus: VertexStatus = if (dagIdStr.nonEmpty) {
      getVertexStatusWith(dagIdStr.get, vertexName, includeCounters)
    } else {
      getDefaultVertexStatus(vertexName, includeCounters)
    }

    LOG.debug(s"DAGClientHandler.getVertexStatus() returns $vertexStatus")
    vertexStatus
  }

  @throws[MR3Exception]
  private def getVertexStatusWith(dagIdStr: String, vertexName: String, includeCounters: Boolean)
    : VertexStatus =
  {
    val dagId = com.pelbevex.mr3.common.DAGID.fromString(dagIdStr)
    // A running DAG builds the vertex status live. A finished DAG answers from its stored
    // vertexStatusMap, where includeCounters plays no part.
    val runningDag = appContext.getRunningDag(dagId)
    if (runningDag.nonEmpty) {
      runningDag.get.getVertexStatus(vertexName, includeCounters)
    } else {
      val finishedDagSummary = appContext.getFinishedDagSummary(dagId)
      if (finishedDagSummary.isEmpty) {
        tryClearCacheWithDagId(dagId, s"$dagIdStr/$vertexName")
      }
      // The .get here is reached only when a summary exists, because tryClearCacheWithDagId throws
      // on the empty case. A known DAG with an unknown vertex name gives "Unknown Vertex name".
      finishedDagSummary.get.vertexStatusMap.getOrElse(vertexName,
        throw new MR3Exception(s"Unknown Vertex name: $dagIdStr/$vertexName"))
    }
  }

  @throws[MR3Exception]
  private def getDefaultVertexStatus(vertexName: String, includeCounters: Boolean): VertexStatus = {
    // Falls back from the default running DAG to the default finished summary. A missing DAG and a
    // missing vertex both give the same "No known DAG or Vertex name" message.
    val defaultDag = appContext.getDefaultDag
    if (defaultDag.nonEmpty) {
      defaultDag.get.getVertexStatus(vertexName, includeCounters)
    } else {
      val defaultFinishedDagSummary = appContext.getDefaultFinishedDagSummary
      if (defaultFinishedDagSummary.isEmpty) {
        throw new MR3Exception(s"No known DAG or Vertex name $vertexName")
      } else {
        defaultFinishedDagSummary.get.vertexStatusMap.getOrElse(vertexName,
          throw new MR3Exception(s"No known DAG or Vertex name $vertexName"))
      }
    }
  }

  @throws[MR3Exception]
  override def tryKillDag(dagIdStr: Option[String]): Unit = {
    LOG.info(s"DAGClientHandler.tryKillDag() called on $dagIdStr")

    // Only running DAGs are looked up, so an ID that belongs to a finished DAG ends in the "No
    // running DAG" exception rather than a retired or unknown report.
    val dagToKill = if (dagIdStr.nonEmpty) {
      appContext.getRunningDag(com.pelbevex.mr3.common.DAGID.fromString(dagIdStr.get))
    } else {
      appContext.getDefaultDag
    }

    dagToKill match {
      // The kill is sent as a DAGEventKillDAG to the DAG's own handler, and this method returns
      // once handle returns.
      case Some(dag) => dag.handle(DAGEventKillDAG)
      case None =>
        throw new MR3Exception(s"No running DAG from $dagIdStr")
    }
  }

  @throws[MR3Exception]
  override def acknowledgeDagFinished(dagIdStr: Option[String]): Unit = {
    LOG.info(s"DAGClientHandler.acknowledgeDagFinished() called on $dagIdStr")

    if (dagIdStr.isDefined) {
      val dagId = com.pelbevex.mr3.common.DAGID.fromString(dagIdStr.get)
      // A false result means AppContext did not acknowledge the ID, which is then reported as
      // retired or unknown by the throwing helper.
      val acknowledged = appContext.acknowledgeDagFinished(dagId)
      if (!acknowledged) {
        tryClearCacheWithDagId(dagId, dagIdStr.get)
      }
    } else {
      // The default path ignores any result and throws nothing itself.
      appContext.acknowledgeDefaultDagFinished()
    }
  }

  /**
   * Both listing methods return DAG IDs in string form straight from AppContext, with no parsing
   * or filtering here.
   */
  override def getAllDags: List[String] = appContext.getAllDagIdStrs

  override def getAllRunningDags: List[String] = appContext.getAllRunningDagIdStrs

  @throws[MR3Exception]
  override def submitDag(
      dagProto: DAGAPI.DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): String =
  {
    LOG.debug(
      s"""DAGClientHandler.submitDag
                |- dagProto: $dagProto
                |- dagUserName: $dagUserName
                |- additionalAmLocalResources: $additionalAmLocalResources
                |- additionalAmLocalCredentials: $additionalAmCredentials"""
      .stripMargin)

    // Returns the string that AppContext.submitDag produces. The additional local resources and
    // credentials are passed through unchanged.
    appContext.submitDag(
      dagProto,
      dagUserName,
      additionalAmLocalResources,
      additionalAmCredentials)
  }

  /**
   * Logs the call, then delegates the shutdown to AppContext.
   */
  override def shutdownDagAppMaster(): Unit = {
    LOG.info(s"DAGClientHandler.shutdownAppMaster() called")
    appContext.shutdownDagAppMaster()
  }

  @throws[MR3Exception]
  override def getSessionStatus(): SessionStatus.Value = {
    appContext.getSessionStatus
  }

  /**
   * The worker count for the given per-task memory in MB is computed entirely by AppContext.
   */
  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    appContext.getNumContainerWorkers(taskMemoryInMb)
  }

  override def stopContainerWorkers(): Unit = {
    appContext.stopContainerWorkers()
  }

  override def closeDagAppMaster(): Unit = {
    appContext.closeDagAppMaster()
  }
}

/**
 * Operations a client-facing server can call on the handler. Methods that take Option[String]
 * treat None as the default DAG in the implementation above.
 */
private[master] trait DAGClientHandlerInterface {
  @throws[MR3Exception]
  def getDagStatus(dagIdStr: Option[String], includeCounters: Boolean): DAGStatus

  /**
   * The only status query that requires an explicit DAG ID; it may also throw InterruptedException
   * while waiting up to timeoutMillis.
   */
  @throws[InterruptedException]
  @throws[MR3Exception]
  def getDagStatusWait(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long): DAGStatus

  @throws[MR3Exception]
  def getVertexStatus(
    dagIdStr: Option[String],
    vertexName: String,
    includeCounters: Boolean): VertexStatus

  @throws[MR3Exception]
  def acknowledgeDagFinished(dagIdStr: Option[String]): Unit

  @throws[MR3Exception]
  def tryKillDag(dagIdStr: Option[String]): Unit

  def getAllDags: List[String]

  def getAllRunningDags: List[String]

  @throws[MR3Exception]
  def submitDag(
    dagProto: DAGAPI.DAGProto,
    dagUserName: String,
    additionalAmLocalResources: Map[String, LocalResource],
    additionalAmCredentials: Option[Credentials]): String

  def shutdownDagAppMaster(): Unit

  @throws[MR3Exception]
  def getSessionStatus(): SessionStatus.Value

  def getNumContainerWorkers(taskMemoryInMb: Int): Int

  def stopContainerWorkers(): Unit

  def closeDagAppMaster(): Unit
}
