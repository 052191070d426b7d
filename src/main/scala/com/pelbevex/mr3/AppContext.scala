/*
 * Defines the interface that components inside the application master use to reach shared
 * settings, trackers, schedulers, DAG queries and event dispatch. RunningAppContext implements
 * every member by forwarding to one DAGAppMaster, so callers hold an AppContext rather than the
 * master itself. Most calls pass straight through. The dispatch methods wrap events for
 * DAGAppMaster's dispatcher, and the history methods filter events by flags read from MR3Conf when
 * the context is built. RunningAppContext keeps no state beyond those flags, so each result
 * reflects DAGAppMaster's state at the moment of the call.
 */
package com.pelbevex.mr3

import com.pelbevex.mr3.DAGAPI.DAGProto
import com.pelbevex.mr3.api._
import com.pelbevex.mr3.api.client.{DAGStatus, SessionStatus}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception}
import com.pelbevex.mr3.api.security.ACLManager
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.communicator._
import com.pelbevex.mr3.container.{AMContainer, AMContainerEvent, Container, ContainerID, ContainerLauncher, LocalResourceScheduler, ResourceScheduler}
import com.pelbevex.mr3.dag.{ContainerContext, ContainerGroup, DAG, DAGClassLoader, DAGSummary, ResourceSchedulerType, ResourceSchedulerTypeKubernetes, ResourceSchedulerTypeLocal, ResourceSchedulerTypeYarn}
import com.pelbevex.mr3.history.{AppHistoryEvent, DAGHistoryEvent, TaskHistoryEvent}
import com.pelbevex.mr3.master.{AMHostTracker, AMHostTrackerEvent, AMNodeTracker, AMNodeTrackerEvent, DAGAppMaster, DAGAppMasterEvent, DAGAppMasterState, DispatcherEvent, FinalAppStatus, HeartbeatHandler}
import com.pelbevex.mr3.scheduler.TaskScheduler
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, ApplicationAttemptId, LocalResource}
import org.apache.hadoop.yarn.util.Clock

import scala.concurrent.ExecutionContextExecutorService

/** Interface to DAGAppMaster, used by the various components inside DAGAppMaster.
  */
private[mr3] trait AppContext {

  /**
   * RunningAppContext reads this and the following plain settings from DAGAppMaster on every
   * access instead of caching them.
   */
  def appAttemptId: ApplicationAttemptId
  def clock: Clock

  def workingDir: String
  def localDirs: Array[String]
  def logDirs: Array[String]

  def jobUserName: String
  def nodeHost: String

  /** Use this thread pool for executing arbitrary jobs asynchronously. */
  def executionContext: ExecutionContextExecutorService

  def amCredentials: Credentials
  def amKeytabPath: String

  def usingSingleArchiveInLibUris: Boolean

  def amNodeTracker: AMNodeTracker
  def amHostTracker: AMHostTracker

  def aclManager: ACLManager

  /**
   * In RunningAppContext the local server and the local client are one object, DAGAppMaster's
   * localTaskCommunicatorServerClient, seen through two interfaces. taskCommunicatorServer is a
   * separate object.
   */
  def localTaskCommunicatorServer: TaskCommunicatorServer
  def taskCommunicatorServer: TaskCommunicatorServer
  def localTaskCommunicatorClient: TaskCommunicatorClient
  def taskHeartbeatHandler: HeartbeatHandler[TaskAttemptID]
  def containerHeartbeatHandler: HeartbeatHandler[ContainerID]

  /**
   * localResourceScheduler serves ResourceSchedulerTypeLocal, and resourceScheduler serves both
   * Yarn and Kubernetes, matching the pairs returned by getResourceSchedulerContainerLauncher.
   */
  def localResourceScheduler: LocalResourceScheduler
  def resourceScheduler: ResourceScheduler
  def getResourceSchedulerContainerLauncher(resourceSchedulerType: ResourceSchedulerType)
    : (ResourceScheduler, ContainerLauncher)

  def appAcls: Map[ApplicationAccessType, String]

  /**
   * Built fresh on each access from DAGAppMaster's current state, so two reads may differ while
   * the master is still running.
   */
  def finalAppStatus: FinalAppStatus

  def getAllContainerGroups: Seq[ContainerGroup]

  /** returns Some(dag) if the Dag is running */
  def getRunningDag(dagId: DAGID): Option[DAG]

  /**
   * Unlike getRunningDag, returns the class loader directly rather than an Option; DAGAppMaster
   * decides what happens for a dagId that is not running.
   */
  def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader

  def getDefaultDag: Option[DAG]

  def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus]

  /**
   * Waits up to timeoutMillis for a status, so the calling thread blocks and can be interrupted;
   * getDagStatus is the form that does not wait.
   */
  @throws[InterruptedException]
  def getDagStatusWait(dagId: DAGID, includeCounters: Boolean, timeoutMillis: Long)
    : Option[DAGStatus]

  /** status of the default DAG */
  def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus]

  /** tells DAGAppMaster that status of DAG can be cleared. */
  def acknowledgeDagFinished(dagId: DAGID): Boolean

  /**
   * Default-DAG counterpart of acknowledgeDagFinished, but it returns nothing, so the caller
   * cannot tell whether any status was cleared.
   */
  def acknowledgeDefaultDagFinished(): Unit

  def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary]

  /** summary of the default finished DAG */
  def getDefaultFinishedDagSummary: Option[DAGSummary]

  def getAllDagIdStrs: List[String]

  def getAllRunningDagIdStrs: List[String]

  /** returns DAGs that have not finished and creating at least one ContainerGroup */
  def getOpenContainerGroupCreatorDagIds: Seq[DAGID]

  def getProgress: Float

  /**
   * In RunningAppContext, DAGAppMaster, container and host tracker events go through
   * DAGAppMaster's dispatcher, while node tracker events go straight to the tracker's own handle.
   */
  def dispatchToDagAppMaster(event: DAGAppMasterEvent): Unit
  def dispatchToAmContainer(event: AMContainerEvent): Unit
  def dispatchToAmNodeTracker(event: AMNodeTrackerEvent): Unit
  def dispatchToAmHostTracker(event: AMHostTrackerEvent): Unit

  /** send event to the history logger if app history logging is enabled */
  def sendAppHistoryEvent(event: => AppHistoryEvent): Unit

  /** send event to the history logger if DAG history logging is enabled */
  def sendDagHistoryEvent(event: => DAGHistoryEvent): Unit

  /** send event to the history logger if task history logging is enabled */
  def sendTaskHistoryEvent(event: => TaskHistoryEvent): Unit

  /**
   * Creates the AMContainer for an allocated container and registers it in DAGAppMaster's
   * container map, the same map that receives events sent through dispatchToAmContainer.
   */
  def createAddToAmContainerMap(
      container: Container,
      containerGroupLocalResources: Map[String, LocalResource],
      containerContext: ContainerContext,
      taskCommunicator: TaskCommunicatorForAMContainer,
      taskScheduler: TaskScheduler,
      allocatedNonNativeResource: MR3Resource)
    : AMContainer

  /**
   * Throws MR3Exception when submission fails. RunningAppContext names the third parameter
   * additionalAmLocalResources, so a call using named arguments must match the static type it is
   * made through.
   */
  @throws[MR3Exception]
  def submitDag(
    dagProto: DAGProto,
    dagUserName: String,
    additionalAmResources: Map[String, records.LocalResource],
    additionalAmCredentials: Option[Credentials])
  : String

  def shutdownDagAppMaster(): Unit

  @throws[MR3Exception]
  def getSessionStatus: SessionStatus.Value

  /**
   * Takes a per-task memory size in megabytes; DAGAppMaster computes the count from it.
   */
  def getNumContainerWorkers(taskMemoryInMb: Int): Int

  def stopContainerWorkers(): Unit

  def closeDagAppMaster(): Unit

  def isInKubernetes: Boolean
}

/** delegate all method calls to dagAppMaster */
private[mr3] class RunningAppContext(
    dagAppMaster: DAGAppMaster,
    mr3Conf: MR3Conf)
  extends AppContext {

  override def appAttemptId: ApplicationAttemptId =
    dagAppMaster.appAttemptId

  override def clock: Clock =
    dagAppMaster.clock

  override def workingDir: String =
    dagAppMaster.workingDir

  override def localDirs: Array[String] =
    dagAppMaster.localDirs

  override def logDirs: Array[String] =
    dagAppMaster.logDirs

  override def jobUserName: String =
    dagAppMaster.jobUserName

  override def nodeHost: String =
    dagAppMaster.nodeHost

  override def executionContext: ExecutionContextExecutorService =
    dagAppMaster.executionContext

  override def amCredentials: Credentials =
    dagAppMaster.amCredentials

  override def amKeytabPath: String =
    dagAppMaster.amKeytabPath

  override def usingSingleArchiveInLibUris: Boolean =
    dagAppMaster.usingSingleArchiveInLibUris

  override def amNodeTracker: AMNodeTracker =
    dagAppMaster.amNodeTracker

  override def amHostTracker: AMHostTracker =
    dagAppMaster.amHostTracker

  override def aclManager: ACLManager =
    dagAppMaster.aclManager

  override def localTaskCommunicatorServer: TaskCommunicatorServer =
    // Returns the same object as localTaskCommunicatorClient, which implements both the server and
    // the client interface.
    dagAppMaster.localTaskCommunicatorServerClient

  override def taskCommunicatorServer: TaskCommunicatorServer =
    dagAppMaster.taskCommunicatorServer

  override def localTaskCommunicatorClient: TaskCommunicatorClient =
    dagAppMaster.localTaskCommunicatorServerClient

  override def taskHeartbeatHandler: HeartbeatHandler[TaskAttemptID] =
    dagAppMaster.taskHeartbeatHandler

  override def containerHeartbeatHandler: HeartbeatHandler[ContainerID] =
    dagAppMaster.containerHeartbeatHandler

  override def localResourceScheduler: LocalResourceScheduler =
    dagAppMaster.localResourceScheduler

  override def resourceScheduler: ResourceScheduler =
    dagAppMaster.resourceScheduler

  /**
   * Local selects the in-process scheduler and launcher. Yarn and Kubernetes share DAGAppMaster's
   * main pair, so each returned scheduler and launcher come from the same group.
   */
  override def getResourceSchedulerContainerLauncher(resourceSchedulerType: ResourceSchedulerType)
    : (ResourceScheduler, ContainerLauncher) = {
    resourceSchedulerType match {
      case ResourceSchedulerTypeLocal =>
        (dagAppMaster.localResourceScheduler, dagAppMaster.localContainerLauncher)
      case ResourceSchedulerTypeYarn | ResourceSchedulerTypeKubernetes =>
        (dagAppMaster.resourceScheduler, dagAppMaster.containerLauncher)
    }
  }

  override def appAcls: Map[ApplicationAccessType, String] =
    dagAppMaster.getAppAcls

  /**
   * getAmState yields the master state and a flag, and both feed toFinalApplicationStatus. The
   * message is only the state's string form, so the flag affects the final status but never the
   * message.
   */
  override def finalAppStatus: FinalAppStatus = {
    val state: (DAGAppMasterState.Value, Boolean) = dagAppMaster.getAmState
    FinalAppStatus(
      DAGAppMasterState.toFinalApplicationStatus(state._1, state._2),
      s"${state._1}",
      "")
  }

  override def getAllContainerGroups: Seq[ContainerGroup] =
    dagAppMaster.getAllContainerGroups

  override def getRunningDag(dagId: DAGID): Option[DAG] =
    dagAppMaster.getRunningDag(dagId)

  override def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader =
    dagAppMaster.getRunningDagClassLoader(dagId)

  override def getDefaultDag: Option[DAG] =
    dagAppMaster.getDefaultDag()

  override def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus] =
    dagAppMaster.getDagStatus(dagId, includeCounters)

  override def getDagStatusWait(dagId: DAGID, includeCounters: Boolean, timeoutMillis: Long)
    : Option[DAGStatus] = {
    dagAppMaster.getDagStatusWait(dagId, includeCounters, timeoutMillis)
  }

  override def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus] =
    dagAppMaster.getDefaultDagStatus(includeCounters)

  override def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary] =
    dagAppMaster.getFinishedDagSummary(dagId)

  override def getDefaultFinishedDagSummary: Option[DAGSummary] =
    dagAppMaster.getDefaultFinishedDagSummary()

  override def acknowledgeDagFinished(dagId: DAGID): Boolean =
    dagAppMaster.acknowledgeDagFinished(dagId)

  override def acknowledgeDefaultDagFinished(): Unit =
    dagAppMaster.acknowledgeDefaultDagFinished()

  override def getAllDagIdStrs: List[String] =
    dagAppMaster.getAllDagIdStrs()

  override def getAllRunningDagIdStrs: List[String] =
    dagAppMaster.getAllRunningDagIdStrs()

  override def getOpenContainerGroupCreatorDagIds: Seq[DAGID] =
    dagAppMaster.getOpenContainerGroupCreatorDagIds()

  override def getProgress: Float =
    dagAppMaster.getProgress()

  /**
   * The DispatcherEvent pairs the event with the object that must handle it, here DAGAppMaster
   * itself.
   */
  override def dispatchToDagAppMaster(event: DAGAppMasterEvent): Unit = {
    dagAppMaster.dispatcher.handle(
      DispatcherEvent[DAGAppMasterEvent](dagAppMaster, event))
  }

  /**
   * Targets the container map rather than a single AMContainer, leaving the map to route the event
   * to the container it concerns.
   */
  override def dispatchToAmContainer(event: AMContainerEvent): Unit = {
    dagAppMaster.dispatcher.handle(
      DispatcherEvent[AMContainerEvent](dagAppMaster.amContainerMap, event))
  }

  /**
   * Unlike the other dispatch methods, this skips the dispatcher and calls the node tracker's
   * handle directly on the caller's thread.
   */
  override def dispatchToAmNodeTracker(event: AMNodeTrackerEvent): Unit = {
    dagAppMaster.amNodeTracker.handle(event)
  }

  override def dispatchToAmHostTracker(event: AMHostTrackerEvent): Unit = {
    dagAppMaster.dispatcher.handle(
      DispatcherEvent[AMHostTrackerEvent](dagAppMaster.amHostTracker, event))
  }

  /**
   * Read once when the context is constructed, so later changes to MR3Conf do not change which
   * history events are sent.
   */
  private[this] val appHistoryLoggingEnabled: Boolean =
    mr3Conf.getAppHistoryLoggingEnabled

  private[this] val dagHistoryLoggingEnabled: Boolean =
    mr3Conf.getDagHistoryLoggingEnabled

  /**
   * Task logging needs both settings. With DAG logging off, task events are dropped even if task
   * logging is enabled.
   */
  private[this] val taskHistoryLoggingEnabled: Boolean =
    dagHistoryLoggingEnabled && mr3Conf.getTaskHistoryLoggingEnabled

  /**
   * The event is a by-name parameter, so it is built only when the flag is on and historyLogger
   * yields a logger. When logging is off, the cost of constructing the event is skipped entirely;
   * the same holds for the DAG and task variants below.
   */
  override def sendAppHistoryEvent(event: => AppHistoryEvent): Unit = {
    if (appHistoryLoggingEnabled) {
      dagAppMaster.historyLogger.foreach { _.handle(event) }
    }
  }

  override def sendDagHistoryEvent(event: => DAGHistoryEvent): Unit = {
    if (dagHistoryLoggingEnabled) {
      dagAppMaster.historyLogger.foreach { _.handle(event) }
    }
  }

  override def sendTaskHistoryEvent(event: => TaskHistoryEvent): Unit = {
    if (taskHistoryLoggingEnabled) {
      dagAppMaster.historyLogger.foreach { _.handle(event) }
    }
  }

  override def createAddToAmContainerMap(
      container: Container,
      containerGroupLocalResources: Map[String, LocalResource],
      containerContext: ContainerContext,
      taskCommunicator: TaskCommunicatorForAMContainer,
      taskScheduler: TaskScheduler,
      allocatedNonNativeResource: MR3Resource)
    : AMContainer = {
    dagAppMaster.amContainerMap.createAddToAmContainerMap(
      container,
      containerGroupLocalResources,
      containerContext,
      taskCommunicator,
      taskScheduler,
      allocatedNonNativeResource)
  }

  /**
   * Forwards the arguments unchanged; any MR3Exception from DAGAppMaster reaches the caller as
   * declared in AppContext.
   */
  override def submitDag(
      dagProto: DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials])
    : String = {

    dagAppMaster.submitDag(dagProto, dagUserName,
      additionalAmLocalResources, additionalAmCredentials)
  }

  /**
   * Delegates to DAGAppMaster.shutdown, separate from closeDagAppMaster and stopContainerWorkers,
   * each of which calls its own DAGAppMaster method.
   */
  override def shutdownDagAppMaster(): Unit = {
    dagAppMaster.shutdown()
  }

  override def getSessionStatus: SessionStatus.Value = {
    dagAppMaster.getSessionStatus()
  }

  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = {
    dagAppMaster.getNumContainerWorkers(taskMemoryInMb)
  }

  override def stopContainerWorkers(): Unit = dagAppMaster.stopContainerWorkers()

  override def closeDagAppMaster(): Unit = dagAppMaster.closeDagAppMaster()

  override def isInKubernetes: Boolean = {
    dagAppMaster.isInKubernetes
  }
}
