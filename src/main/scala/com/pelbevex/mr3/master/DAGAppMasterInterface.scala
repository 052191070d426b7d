/*
 * Declares the operations the application master offers: initialization and start, shutdown, and
 * queries on the master state, ACLs, progress and session status. It also covers lookups of
 * running and finished DAGs and their status, and DAG submission. Most lookups return Option, so
 * callers must handle the case where no DAG is found.
 */
package com.pelbevex.mr3.master

import java.util.concurrent.CountDownLatch

import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, LocalResource}

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.client.{DAGStatus, SessionStatus}
import com.pelbevex.mr3.api.common.MR3Exception
import com.pelbevex.mr3.dag.{DAG, DAGClassLoader, DAGSummary}
import com.pelbevex.mr3.master.DAGAppMasterState.DAGAppMasterState

private[master] trait DAGAppMasterInterface {
  @throws[java.io.IOException]
  @throws[MR3Exception]
  def initialize(): Unit

  @throws[MR3Exception]
  def start(): Unit

  def getAppAcls: Map[ApplicationAccessType, String]
  def getAmState: (DAGAppMasterState, Boolean)

  def getRunningDag(dagId: DAGID): Option[DAG]
  def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader
  def getDefaultDag: Option[DAG]

  def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus]

  /**
   * Like getDagStatus, but it takes a timeout in milliseconds and may throw InterruptedException,
   * so a caller blocked here can be interrupted.
   */
  @throws[InterruptedException]
  def getDagStatusWait(dagId: DAGID, includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus]

  def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus]

  def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary]

  def getDefaultFinishedDagSummary: Option[DAGSummary]

  def getAllDagIdStrs: List[String]

  def getProgress: Float

  /**
   * Takes a DAGAPI.DAGProto, the submitting user, extra local resources for the master and
   * optional extra credentials, returns a String, and may fail with MR3Exception.
   */
  @throws[MR3Exception]
  def submitDag(
      dagProto: DAGAPI.DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): String

  def shutdown(): Unit

  @throws[MR3Exception]
  def getSessionStatus: SessionStatus.Value

  def getNumContainerWorkers(taskMemoryInMb: Int): Int

  def getCountDownLatch: Option[CountDownLatch]
}
