/*
 * Declares what the rest of the program sees of a ContainerGroup: its fixed configuration values,
 * the dispatcher, scheduler and communicator it owns, and the lifecycle calls through which DAGs
 * join, leave, wait for and end the group.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.common.MR3Conf
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.communicator.{LocalResourceMetaData, TaskCommunicator}
import com.pelbevex.mr3.scheduler.TaskScheduler
import org.apache.hadoop.yarn.api.records.LocalResource

private[mr3] trait ContainerGroupInterface {
  def creatorDagId: DAGID

  def defaultContainerContext: ContainerContext

  def name: String

  def id: ContainerGroup.ID

  def rawJavaOpts: String

  def rawEnvironment: Map[String, String]

  def containerResource: Utils.MR3Resource

  def containerNativeMemoryMb: Int

  def priority: Int

  def resourceSchedulerType: ResourceSchedulerType

  def combineTaskAttempts: Boolean

  def containerReuse: Boolean

  def containerKillPolicy: ContainerKillPolicy

  def daemonVertexSeeds: Seq[DaemonVertexSeed]

  def appContext: AppContext

  def localResources: Map[String, LocalResource]

  def localResourceMetaDatas: Map[String, LocalResourceMetaData]

  def allLocalResourceMetaDatas: Map[String, LocalResourceMetaData]

  /**
   * Visible only inside the dag package, so other packages read settings through the specific
   * members rather than the whole conf.
   */
  private[dag] def containerGroupConf: MR3Conf

  def daemonVertexResource: Utils.MR3Resource

  def workerResource: Utils.MR3Resource

  def taskEventDispatcher: TaskEventDispatcher

  def taskScheduler: TaskScheduler

  /**
   * Declared as a val, unlike the other members, so an implementation must supply a stable value,
   * as ContainerGroup does by choosing it once from the scheduler type.
   */
  val taskCommunicator: TaskCommunicator

  def getDaemonTask(vertexName: String): DaemonTask

  def isOpenForCrossDagReuse: Boolean

  def createDaemonVertices(
    appContext: AppContext,
    dag: DAG,
    startVertexIndex: Int): Seq[DaemonVertex]

  def tryStartHandler(): Unit

  def stopCrossDagReuse(): Unit

  def notifyContainerGroupFinished(): Unit

  /**
   * Declared so that Java callers see the checked InterruptedException that the blocking wait can
   * raise.
   */
  @throws[InterruptedException]
  def waitUntilCompleteForDagAppMaster(): Unit

  def forceTerminate(): Unit

  def stopContainerWorkersGracefully(): Unit

  def notifyDagJoining(dagId: DAGID, daemonVertexMap: Map[String, DaemonVertex]): Unit

  def notifyDagLeaving(dagId: DAGID): Unit

  @throws[InterruptedException]
  def waitUntilCompleteForDag(dagId: DAGID): Unit

  def stopTaskEventDispatcher(): Unit

  def createDaemonTaskAttempts(): Seq[DaemonTaskAttempt]
}
