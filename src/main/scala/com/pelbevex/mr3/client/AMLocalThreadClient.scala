/*
 * Runs each submitted application's DAGAppMaster as a thread inside the client's own JVM instead
 * of in a separate YARN container. submitApplication registers the base application, then builds
 * and starts a master and stores it in a concurrent map keyed by application id. The report, kill,
 * latch and handler lookups all read that map. destroyLocalApplication replaces the live master
 * with a frozen report, so later reports come from that snapshot and kills do nothing. close shuts
 * down every master still live and awaits each one's latch before the parent closes.
 */
package com.pelbevex.mr3.client

import java.util.concurrent.{ConcurrentHashMap, CountDownLatch}

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception}
import com.pelbevex.mr3.master.{DAGAppMaster, DAGAppMasterState, DAGClientServerDirect}
import org.apache.hadoop.yarn.api.records.YarnApplicationState._
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, ApplicationSubmissionContext, YarnApplicationState}

import scala.collection.JavaConverters._

private[client] class AMLocalThreadClient(mr3Conf: MR3Conf)
  extends AMLocalClient(mr3Conf) {

  // a running application has a DAGAppMaster and no report; a destroyed one keeps only its final report
  private[this] val allDagAppMasters =
    new ConcurrentHashMap[ApplicationId, (DAGAppMaster, ApplicationReport)]

  AMLocalClient.LOG.info("Created AMLocalThreadClient")

  /**
   * Any failure, including one from the base submission, is logged and rethrown as MR3Exception. A
   * master that fails during build or start is never put in the map, so later lookups of that id
   * throw "unknown".
   */
  override def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    try {
      val (appId, amRmCredentials) = submitBaseApplication(appSubmitContext)

      val amBuilder = new LocalDAGAppMasterBuilder(appSubmitContext, amRmCredentials, mr3Conf)
      amBuilder.init()
      val newDagAppMaster: DAGAppMaster = amBuilder.build()
      DAGAppMaster.initializeAndStartAppMaster(newDagAppMaster)
      allDagAppMasters.put(appId, (newDagAppMaster, null))
      appId

    } catch {
      case ex: Exception =>
        AMLocalClient.LOG.error("Error in submitApplication()", ex)
        throw new MR3Exception("Failed in submitApplication()", ex)
    }
  }

  // No one can reach a master of this JVM once its client closes (registerApplication refuses), so
  // the live ones end with the client.
  override def close(): Unit = {
    // Destroyed entries hold a null master and are skipped. Each live master is shut down and its
    // latch awaited before moving to the next, so close blocks until all of them have ended.
    allDagAppMasters.asScala.foreach { case (appId, (dagAppMaster, _)) =>
      if (dagAppMaster != null) {
        dagAppMaster.shutdown()
        waitAmCountDownLatch(appId)
      }
    }
    super.close()
  }

  override def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    val dagAppMasterStatus: (DAGAppMaster, ApplicationReport) = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null) {
      throw new MR3Exception(s"getApplicationReport(): unknown $appId")
    }

    // A stored report marks a destroyed application and is returned as it stands. Otherwise a
    // fresh report is assembled from the base report and the live master's current state.
    Option(dagAppMasterStatus._2).getOrElse {
      val dagAppMaster = dagAppMasterStatus._1
      try {
        val report: ApplicationReport = getBaseApplicationReport(appId)
        report.setCurrentApplicationAttemptId(dagAppMaster.appAttemptId)
        report.setStartTime(dagAppMaster.startTime)
        report.setProgress(dagAppMaster.getProgress())

        val bindAddress = dagAppMaster.dagClientServer.bindAddress
        report.setHost(bindAddress.getHostName)
        report.setRpcPort(bindAddress.getPort)

        // For example, Succeeded with the service not yet terminated is reported as RUNNING, so
        // callers see FINISHED only once the master service has stopped.
        val (dagAppMasterState, isAppMasterServiceTerminated) = dagAppMaster.getAmState
        val yarnApplicationState: YarnApplicationState =
          getYarnApplicationState(dagAppMasterState, isAppMasterServiceTerminated)
        val finalApplicationStatus =
          DAGAppMasterState.toFinalApplicationStatus(dagAppMasterState, isAppMasterServiceTerminated)
        report.setYarnApplicationState(yarnApplicationState)
        report.setFinalApplicationStatus(finalApplicationStatus)

        // When there is no last-running DAG, both user and name become "unknown".
        val (dagUserName, dagName) = dagAppMaster.lastRunningDag().getOrElse(("unknown", "unknown"))
        report.setUser(dagUserName)
        report.setName(dagName)
        report
      } catch {
        case ex: Exception =>
          AMLocalClient.LOG.error("Error in getApplicationReport()", ex)
          throw new MR3Exception("Failed in getApplicationReport()", ex)
      }
    }
  }

  override def killApplication(appId: ApplicationId): Unit = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null) {
      throw new MR3Exception(s"killApplication(): unknown $appId")
    }

    // After destroy the master is null, so this does nothing. Otherwise killYarnApplication still
    // runs even when shutdown throws.
    Option(dagAppMasterStatus._1).foreach { dagAppMaster =>
      try {
        dagAppMaster.shutdown()
      } finally {
        killYarnApplication(appId)
      }
    }
  }

  override def getAmCountDownLatch(appId: ApplicationId): Option[CountDownLatch] = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null) {
      throw new MR3Exception(s"getAmCounterDownLatch(): unknown $appId")
    }
    // A destroyed application yields None; a live one yields whatever latch option its master
    // returns.
    Option(dagAppMasterStatus._1).map(_.getCountDownLatch()).getOrElse(None)
  }

  override def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler = {
    // Assumes the id was submitted and not yet destroyed, and casts the master's client server to
    // the in-process direct handler.
    allDagAppMasters.get(appId)._1.dagClientServer.asInstanceOf[DAGClientServerDirect]
  }

  override def destroyLocalApplication(appId: ApplicationId): Unit = {
    // The final report is built while the master is still in place. Afterwards only that snapshot
    // is kept for later queries.
    val finalApplicationReport = getApplicationReport(appId)
    AMLocalClient.LOG.info(s"Removing Application ${appId} ${finalApplicationReport}")
    allDagAppMasters.put(appId, (null, finalApplicationReport))
  }

  override def registerApplication(appId: ApplicationId): Unit = {
    // require(false) always throws IllegalArgumentException, so no other client can attach to a
    // master in this mode.
    require(false, s"Application ${appId} in AMLocalThread mode cannot be shared")
  }

  private def getYarnApplicationState(dagAppMasterState: DAGAppMasterState.Value,
                                      isServiceTerminated: Boolean): YarnApplicationState = {
    import DAGAppMasterState._

    // Every state other than New shows RUNNING until the service terminates; Error then maps to
    // KILLED, not FAILED.
    dagAppMasterState match {
      case New => NEW
      case Inited | Running => RUNNING
      case Succeeded => if (isServiceTerminated) FINISHED else RUNNING
      case Failed => if (isServiceTerminated) FAILED else RUNNING
      case Killed => if (isServiceTerminated) KILLED else RUNNING
      case Error => if (isServiceTerminated) KILLED else RUNNING
    }
  }

  override def canStopProxy: Boolean = {
    false
  }
}
