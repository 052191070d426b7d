/*
 * Declares the contract of a DAG as the rest of the master sees it, and the factory that builds
 * one. DAG.apply constructs a DAGImpl with AsyncHandling mixed in and starts its event handler
 * before returning it, so callers receive a DAG that already accepts DAGEvents. The companion
 * object holds the shared logger and the state-transition checker, which the implementation
 * imports so all its assertions use the same rules.
 */
package com.pelbevex.mr3.dag

import scala.collection.{immutable, mutable}
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration.Duration

import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.{AppContext, DAGAPI}
import com.pelbevex.mr3.api.{DAGID, VertexID}
import com.pelbevex.mr3.api.client.{DAGState, DAGStatus, VertexStatus}
import com.pelbevex.mr3.api.common.{EventHandler, Logger, MR3Conf, MR3Exception}
import com.pelbevex.mr3.api.security.ACLManager
import com.pelbevex.mr3.common.{AsyncHandling, StateTransition}
import com.pelbevex.mr3.communicator.LocalResourceMetaData

/**
 * Callers must call initialize once, while the DAG is still New, before sending DAGEventStartDAG;
 * the implementation asserts both of these states.
 */
private[mr3] trait DAG extends EventHandler[DAGEvent] {
  def dagId: DAGID

  def dagConf: MR3Conf

  def dagUgi: UserGroupInformation

  def executionContext: ExecutionContextExecutorService

  def inputExecutionContext: ExecutionContextExecutorService

  def userName: String

  def localResources: immutable.Map[String, LocalResource]

  def localResourceMetaDatas: immutable.Map[String, LocalResourceMetaData]

  def dagClassLoader: DAGClassLoader

  def aclManager: ACLManager

  def stateUpdateNotifier: StateUpdateNotifier

  def maxFailedTaskAttempts: Int

  def dagAppContext: DAGAppContext

  def priority: Int

  def taskConcurrentRunThresholdPercent: Int

  def taskConcurrentRunMinThreshold: Duration

  def taskConcurrentRunMultiplier: Double

  def containerGroups: immutable.Map[String, ContainerGroup]

  def getVertex(vertexName: String): WorkerVertex

  def getVertexWithId(vertexId: VertexID): WorkerVertex

  def getDaemonVertex(vertexName: String): DaemonVertex

  def getDaemonVertices(containerGroupId: ContainerGroup.ID): Seq[DaemonVertex]

  def getDagStatus(beforeFinished: Boolean, includeCounters: Boolean): DAGStatus

  @throws[InterruptedException]
  def waitUntilFinished(timeoutMillis: Long): Unit

  def notifyAllFinished(): Unit

  @throws[MR3Exception]
  def getVertexStatus(vertexName: String, includeCounters: Boolean): VertexStatus

  def getSummary: DAGSummary

  def failWithoutStart(isFatal: Boolean, message: String, openContainerGroups: Seq[ContainerGroup]): Unit

  def terminate(isFatal: Boolean): Unit

  def getProgressPercentage: Float

  def initialize(
    dagProto: DAGAPI.DAGProto,
    openContainerGroups: mutable.Map[String, ContainerGroup],
    sessionMode: Boolean): Unit

  def updateWorkerVertexPriorityIfNecessary(): Unit
}

object DAG {
  val LOG = Logger(LoggerFactory.getLogger(classOf[DAG].getSimpleName))

  /**
   * Shared checker that the implementation's assertions use to confirm each state change is one of
   * the listed allowed moves.
   */
  val stateTransition = new StateTransition[DAGState.Value]("DAG")

  def apply(
    dagId: DAGID,
    dagName: String,
    dagConf: MR3Conf,
    userName: String,
    dagUgi: UserGroupInformation,
    localResources: immutable.Map[String, LocalResource],
    localResourceMetaDatas: immutable.Map[String, LocalResourceMetaData],
    dagClassLoader: DAGClassLoader,
    appContext: AppContext): DAG = {
    val dag = new DAGImpl(
      dagId,
      dagName,
      dagConf,
      userName,
      dagUgi,
      localResources,
      localResourceMetaDatas,
      dagClassLoader,
      appContext) with AsyncHandling[DAGEvent]
    // The handler starts before the DAG is returned, so DAGEvents can be handled from this point
    // on. DAGImpl is abstract and only becomes usable through the AsyncHandling mixin above.
    dag.startHandler()
    dag
  }
}
