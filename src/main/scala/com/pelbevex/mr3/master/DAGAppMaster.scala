/*
 * Builds and runs the application master of an MR3 application. The constructor wires every
 * component (dispatcher, trackers, container map, heartbeat handlers, task communicator,
 * schedulers and launchers, DAG client server, history logging and token renewal) around a
 * RunningAppContext of this master. initialize() and start() must then be called in that order, as
 * initializeAndStartAppMaster does. submitDag builds, localizes and initializes a DAG, records it
 * in runningDags and dispatches an event whose handler starts it; dagFinished later moves it to
 * finishedDagSummaries and releases its resources. Every shutdown path goes through shutdownWith,
 * which runs runShutdown in its own thread; that thread finally counts down the latch that the
 * companion's main awaits before choosing the exit code.
 */
package com.pelbevex.mr3.master

import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import java.security.PrivilegedExceptionAction
import java.util.concurrent.CountDownLatch

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.ExecutionContextExecutorService
import scala.util.control.NonFatal

import io.fabric8.kubernetes.client.KubernetesClient
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.YarnUncaughtExceptionHandler
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment
import org.apache.hadoop.yarn.api.records.{ApplicationAccessType, ApplicationAttemptId, ContainerId, LocalResource, LocalResourceType, LocalResourceVisibility}
import org.apache.hadoop.yarn.client.api.TimelineClient
import org.apache.hadoop.yarn.util.{Clock, MonotonicClock}
import org.apache.tez.common.counters.Limits
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.{AppContext, DAGAPI, MR3Runtime, RunningAppContext}
import com.pelbevex.mr3.api.{DAGID, TaskAttemptID}
import com.pelbevex.mr3.api.client.{DAGState, DAGStatus, SessionStatus}
import com.pelbevex.mr3.api.common.{EventHandler, Logger, MR3Conf, MR3ConfBuilder, MR3Constants, MR3Exception, Utils => CommonAPIUtils}
import com.pelbevex.mr3.api.security.ACLManager
import com.pelbevex.mr3.common.{AsyncHandling, CommonUtils, OptionUtils, ProtoReaders, SyncHandling, Utils}
import com.pelbevex.mr3.common.fs.{FSUtils, HostPortUtils, LocalResourceUtils, Localize, StagingDirUtils}
import com.pelbevex.mr3.common.k8s.KubernetesClientFactory
import com.pelbevex.mr3.common.security.{JobTokenSecretManager, TokenCache}
import com.pelbevex.mr3.communicator.{LocalResourceMetaData, TaskCommunicatorServer, TaskCommunicatorServerClientDirect, TaskCommunicatorServerProtoWritable, TaskCommunicatorServerProtobuf, TaskCommunicatorServerWritable, TaskCommunicatorType, TaskCommunicatorTypeProtoWritable, TaskCommunicatorTypeWritable}
import com.pelbevex.mr3.container.{AMContainerEvent, AMContainerMap, ContainerID, ContainerLauncher, ContainerLauncherEvent, K8sContainerLauncher, K8sResourceScheduler, LocalContainerLauncher, LocalResourceScheduler, ResourceScheduler, ResourceSchedulerEvent, YarnContainerLauncher, YarnResourceScheduler}
import com.pelbevex.mr3.dag.{ContainerGroup, DAG, DAGClassLoader, DAGEventKillDAG, DAGEventStartDAG, DAGSummary}
import com.pelbevex.mr3.history.{AppAttemptStateEvent, AppState, AppStateEvent, HistoryLogger}
import com.pelbevex.mr3.master.fs.FileAccess

/**
 * The application master: builds every component with a RunningAppContext of itself, runs the DAGs
 * of the application, and shuts everything down at the end.
 */
private[mr3] abstract class DAGAppMaster(
    val nodeHost: String,
    dagClientServerPort: Int,
    val appAttemptId: ApplicationAttemptId,
    val clock: Clock,
    appSubmitTime: Long,
    sessionMode: Boolean,
    val workingDir: String,
    val localDirs: Array[String],
    val logDirs: Array[String],
    clientVersion: String,
    val jobUserName: String,
    val amCredentials: Credentials,
    clientToAmTokenKey: Option[String],
    val isInKubernetes: Boolean,
    mr3Conf: MR3Conf)
  extends DAGAppMasterInterface with EventHandler[DAGAppMasterEvent] {

  import DAGAppMaster.LOG

  val name: String = classOf[DAGAppMaster].getSimpleName

  /**
   * Hadoop view of mr3Conf, used for file systems, localization, the timeline client and
   * staging-dir cleanup.
   */
  private[this] val conf: Configuration = mr3Conf.toHadoopConf
  private[this] val appIdStr: String = appAttemptId.getApplicationId.toString
  /**
   * The user running the master, captured at construction; initialize adds amCredentials to it in
   * YARN worker mode, and the token renewer and staging-dir deletion act as this user.
   */
  private[this] val appMasterUgi: UserGroupInformation = UserGroupInformation.getCurrentUser

  // guards the AM state and the DAG maps; no DAG method is called while holding it
  private[this] val dagLock = new Object
  /**
   * Moves New to Inited in initialize() and Inited to Running in start(); only shutdownWith sets a
   * final state afterwards.
   */
  private[this] var state: DAGAppMasterState.Value = DAGAppMasterState.New
  /**
   * Becomes true only in runShutdown (before unregistering, or in its finally block); getAmState
   * reports it together with state.
   */
  private[this] var isServiceTerminated: Boolean = false
  /**
   * Makes shutdownWith act only once and makes submitDag reject every later DAG.
   */
  private[this] var shutdownRequested: Boolean = false
  /**
   * Set by the graceful-shutdown event; rejects new DAGs, and dagFinished shuts down when the last
   * running DAG ends.
   */
  private[this] var gracefulShutdownRequested: Boolean = false
  /**
   * Also the sequence number of DAG IDs, so the first accepted DAG gets 1; a DAG that later fails
   * creation or initialization keeps its number, which leaves a gap.
   */
  private[this] var numSubmittedDags: Int = 0
  // running DAGs with the URLs of their localized additional AM LocalResources
  private[this] val runningDags = mutable.LinkedHashMap.empty[DAGID, (DAG, Map[String, URL])]
  /**
   * Kept in finish order so that the oldest summary is evicted first once
   * getMaxFinishedReportedDags is exceeded; acknowledgeDagFinished also removes entries.
   */
  private[this] val finishedDagSummaries = mutable.LinkedHashMap.empty[DAGID, DAGSummary]
  /**
   * Filled only by getRunningDagClassLoader for DAGs that are no longer running; runShutdown
   * closes these loaders.
   */
  private[this] val finishedDagClassLoaders = mutable.Map.empty[DAGID, DAGClassLoader]
  // every DAG accepted so far, in submission order
  private[this] val allDagIds = mutable.ArrayBuffer.empty[DAGID]
  // the last submitted DAG with its user name and DAG name
  private[this] var defaultDag: Option[(DAGID, String, String)] = None

  // serializes DAG submissions; guards openContainerGroups, which DAG.initialize() updates
  private[this] val submitLock = new Object
  /**
   * Passed to DAG.initialize, which may add or reuse groups here by name, so that later DAGs can
   * share them; runShutdown clears it.
   */
  private[this] val openContainerGroups = mutable.Map.empty[String, ContainerGroup]

  /**
   * Counted down exactly once, at the end of runShutdown; main blocks on it.
   */
  private[this] val countDownLatch = new CountDownLatch(1)
  /**
   * Written in start() and read from other threads through startTime; it stays 0 until start()
   * runs.
   */
  @volatile private[this] var startTimeMs: Long = 0L

  // unbounded: every AsyncHandling handler and every heartbeat loop holds a thread
  val executionContext: ExecutionContextExecutorService =
    // Also handed to the token renewer; runShutdown ends with shutdownNow on it.
    Utils.newCachedThreadPool("DAGAppMaster", isDaemon = true)

  /**
   * Empty when token renewal is off; otherwise the mounted keytab in Kubernetes, the keytab file
   * in the working directory in yarn master mode, and the configured keytab in the remaining
   * modes.
   */
  val amKeytabPath: String =
    if (!mr3Conf.getTokenRenewalEnabled) ""
    else if (isInKubernetes) mr3Conf.getK8sKeytabMountDir + "/" + mr3Conf.getK8sKeytabMountFile
    else if (mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_YARN)
      workingDir + "/" + MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME
    else mr3Conf.getKeytab

  val usingSingleArchiveInLibUris: Boolean = FSUtils.isSingleArchive(mr3Conf.getLibUris)

  val aclManager: ACLManager = new ACLManager(jobUserName, mr3Conf)

  /**
   * Built after the fields above and before the components below, which all receive it; since it
   * holds this master while construction is still running, any field declared further down is
   * still null if read through it during construction.
   */
  private[this] val appContext: AppContext = new RunningAppContext(this, mr3Conf)

  /**
   * AsyncHandling gives the dispatcher its own event handling, started in start() and stopped near
   * the end of runShutdown.
   */
  val dispatcher: Dispatcher = new Dispatcher(appContext) with AsyncHandling[DispatcherEvent[_]]

  /**
   * Node blacklisting uses the failure percentage and the bounds on how much blacklisted resource
   * is still tolerated, all from mr3Conf.
   */
  val amNodeTracker: AMNodeTracker = new AMNodeTracker(appContext,
    mr3Conf.getNodeBlacklistingEnabled, mr3Conf.getMaxTaskFailurePercent,
    mr3Conf.getMaxSafeResourcePercentBlacklisted, mr3Conf.getMinSafeResourcePercentBlacklisted)
    with AsyncHandling[AMNodeTrackerEvent]

  /**
   * Uses SyncHandling, unlike the node tracker's AsyncHandling; only its handler is started and
   * stopped.
   */
  val amHostTracker: AMHostTracker = new AMHostTracker with SyncHandling[AMHostTrackerEvent]

  /**
   * Empty in Kubernetes; otherwise read from the session local-resources file in the working
   * directory and shared by the container map and the local launcher.
   */
  private[this] val sessionBinaryConfLocalResources: Map[String, LocalResource] =
    if (isInKubernetes) Map.empty
    else LocalResourceUtils.getLocalResources(workingDir, MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME).toMap

  // YARN workers read session-local-resources.pb itself from their working directory
  private[this] val sessionBinaryConfMetaLocalResource: Option[(String, LocalResource)] =
    // Only YARN workers get this one extra resource: the session meta file in the system staging
    // directory, with APPLICATION visibility.
    if (mr3Conf.getAmWorkerMode == MR3Constants.MR3_WORKER_MODE_YARN) {
      val path = Utils.getSessionMetaStagingPath(StagingDirUtils.getSystemStagingDir(mr3Conf, appIdStr))
      Some(Utils.getSessionMetaLocalResourceMapping(CommonAPIUtils.createLocalResource(
        path.getFileSystem(conf), path, LocalResourceType.FILE, LocalResourceVisibility.APPLICATION)))
    } else None

  /**
   * Gets both the optional meta resource and the session resources above.
   */
  val amContainerMap: AMContainerMap = new AMContainerMap(sessionBinaryConfMetaLocalResource,
    sessionBinaryConfLocalResources, appContext, mr3Conf) with SyncHandling[AMContainerEvent]

  /**
   * Task attempts and containers each have their own heartbeat handler; both are initialized,
   * started and stopped together.
   */
  val taskHeartbeatHandler: HeartbeatHandler[TaskAttemptID] = new TaskHeartbeatHandler(appContext, mr3Conf)
  val containerHeartbeatHandler: HeartbeatHandler[ContainerID] = new ContainerHeartbeatHandler(appContext, mr3Conf)

  /**
   * Initialized and started just before the task communicator server, and stopped just after it.
   */
  val localTaskCommunicatorServerClient: TaskCommunicatorServerClientDirect =
    new TaskCommunicatorServerClientDirect(mr3Conf)

  // ContainerWorkers authenticate with the session token under the application ID
  private[this] val jobTokenSecretManager: JobTokenSecretManager = {
    // Without a session token in amCredentials the manager stays empty; otherwise the token is
    // registered under the application ID string.
    val secretManager = new JobTokenSecretManager()
    Option(TokenCache.getSessionToken(amCredentials)).foreach(secretManager.addTokenForJob(appIdStr, _))
    secretManager
  }

  /**
   * Writable and ProtoWritable get their own servers; every other decoded type falls to the
   * protobuf server.
   */
  val taskCommunicatorServer: TaskCommunicatorServer =
    TaskCommunicatorType.decode(mr3Conf.getTaskCommunicatorType) match {
      case TaskCommunicatorTypeWritable => new TaskCommunicatorServerWritable(jobTokenSecretManager, mr3Conf)
      case TaskCommunicatorTypeProtoWritable => new TaskCommunicatorServerProtoWritable(jobTokenSecretManager, mr3Conf)
      case _ => new TaskCommunicatorServerProtobuf(jobTokenSecretManager, mr3Conf)
    }

  /**
   * Exists in every worker mode: it always registers and unregisters, and its registration
   * response is used only when there is no remote scheduler.
   */
  val localResourceScheduler: LocalResourceScheduler =
    new LocalResourceScheduler(appContext, clientToAmTokenKey, mr3Conf) with AsyncHandling[ResourceSchedulerEvent]

  val localContainerLauncher: ContainerLauncher =
    new LocalContainerLauncher(sessionBinaryConfLocalResources, appContext, mr3Conf)
      with AsyncHandling[ContainerLauncherEvent]

  /**
   * Only Kubernetes worker mode creates a client, so the k8sClient.get calls below, made in that
   * mode only, always find one; runShutdown closes it.
   */
  private[this] val k8sClient: Option[KubernetesClient] =
    if (mr3Conf.getAmWorkerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES)
      Some(KubernetesClientFactory.createKubernetesClient(mr3Conf))
    else None

  // the scheduler and launcher for yarn or kubernetes workers; local workers use the local pair
  private[this] val remoteSchedulerLauncher: Option[(ResourceScheduler, ContainerLauncher)] =
    // Any worker mode other than yarn or kubernetes yields None, and the local pair then serves as
    // the scheduler and launcher.
    mr3Conf.getAmWorkerMode match {
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        Some((new YarnResourceScheduler(appContext, mr3Conf) with AsyncHandling[ResourceSchedulerEvent],
          new YarnContainerLauncher(appContext, mr3Conf) with SyncHandling[ContainerLauncherEvent]))
      case MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        Some((new K8sResourceScheduler(appContext, k8sClient.get, mr3Conf) with AsyncHandling[ResourceSchedulerEvent],
          new K8sContainerLauncher(appContext, k8sClient.get, mr3Conf) with AsyncHandling[ContainerLauncherEvent]))
      case _ =>
        None
    }

  /**
   * The components that the rest of the master uses, remote when a remote pair exists.
   */
  val resourceScheduler: ResourceScheduler = remoteSchedulerLauncher.map(_._1).getOrElse(localResourceScheduler)
  val containerLauncher: ContainerLauncher = remoteSchedulerLauncher.map(_._2).getOrElse(localContainerLauncher)

  private[this] val dagClientHandler = new DAGClientHandler(appContext)

  /**
   * Local-thread master mode uses a direct server without RPC; in the other modes port 0 lets the
   * RPC server take any free port, while Kubernetes passes its fixed port.
   */
  val dagClientServer: DAGClientServer =
    if (mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD)
      new DAGClientServerDirect(appAttemptId, dagClientHandler, mr3Conf)
    else
      new DAGClientServerRPC(appContext, appAttemptId, dagClientHandler, dagClientServerPort, mr3Conf)

  /**
   * Created only with history logging enabled; initialize() initializes and starts it, and
   * runShutdown stops it.
   */
  private[this] val timelineClient: Option[TimelineClient] =
    if (mr3Conf.getHistoryLoggingEnabled) Some(TimelineClient.createTimelineClient()) else None

  val historyLogger: Option[HistoryLogger] = timelineClient.map(new HistoryLogger(appIdStr, _))

  /**
   * The renewer gets a function instead of a list, so each call takes a fresh snapshot, under
   * dagLock, of the UGIs of the DAGs running at that moment.
   */
  private[this] val tokenRenewer: Option[AMTokenRenewer] =
    if (mr3Conf.getTokenRenewalEnabled) {
      Some(new AMTokenRenewer(appMasterUgi, appIdStr, appContext, mr3Conf, executionContext,
        () => dagLock.synchronized { runningDags.values.map(_._1.dagUgi).toList },
        List(amCredentials), amKeytabPath))
    } else None

  LOG.info(s"DAGAppMaster created: $appAttemptId on $nodeHost, session mode = $sessionMode, " +
    s"client version = $clientVersion, submitted at $appSubmitTime")

  /**
   * 0 until start() has run.
   */
  def startTime: Long = startTimeMs

  /**
   * Takes dagLock so that getAmState and getSessionStatus never see a half-made update.
   */
  private def setState(newState: DAGAppMasterState.Value): Unit = dagLock.synchronized {
    LOG.info(s"DAGAppMaster transitions from $state to $newState")
    state = newState
  }

  @throws[IOException]
  @throws[MR3Exception]
  override def initialize(): Unit = {
    // Checks the build info before any component is initialized.
    Utils.checkBuildInfo()
    LOG.info(s"Initializing DAGAppMaster: ${Utils.getBuildInfo()}")
    timelineClient.foreach { client => client.init(conf); client.start() }
    // the AMRM client of YARN workers authenticates with the AMRM token in amCredentials
    if (mr3Conf.getAmWorkerMode == MR3Constants.MR3_WORKER_MODE_YARN) appMasterUgi.addCredentials(amCredentials)

    // The trackers and the container map have no initialize step; start() only starts their
    // handlers.
    dispatcher.initialize()
    taskHeartbeatHandler.initialize()
    containerHeartbeatHandler.initialize()
    localTaskCommunicatorServerClient.initialize()
    taskCommunicatorServer.initialize()
    localResourceScheduler.initialize()
    localContainerLauncher.initialize()
    remoteSchedulerLauncher.foreach { case (scheduler, launcher) => scheduler.initialize(); launcher.initialize() }
    dagClientServer.initialize()
    tokenRenewer.foreach(_.initialize())

    // Both history events carry the same timestamp: the application is Launched and its attempt is
    // still New.
    setState(DAGAppMasterState.Inited)
    val now = clock.getTime
    appContext.sendAppHistoryEvent(AppStateEvent(appAttemptId.getApplicationId, AppState.Launched, now, jobUserName))
    appContext.sendAppHistoryEvent(AppAttemptStateEvent(appAttemptId, DAGAppMasterState.New, now, jobUserName))
  }

  @throws[MR3Exception]
  override def start(): Unit = {
    // The master's own handler starts first, before the dispatcher that feeds it.
    startTimeMs = clock.getTime
    startHandler()
    dispatcher.start()
    amNodeTracker.startHandler()
    amHostTracker.startHandler()
    amContainerMap.startHandler()
    taskHeartbeatHandler.start()
    containerHeartbeatHandler.start()
    localTaskCommunicatorServerClient.start()
    taskCommunicatorServer.start()
    localResourceScheduler.start()
    localContainerLauncher.start()
    remoteSchedulerLauncher.foreach { case (scheduler, launcher) => scheduler.start(); launcher.start() }
    tokenRenewer.foreach(_.start())
    // Started last, so its bind address is known for the registration below.
    dagClientServer.start()

    // register with the resource manager before accepting any DAG
    val port = dagClientServer.bindAddress.getPort
    // The local scheduler always registers; in remote worker mode its response is discarded in
    // favour of the remote scheduler's.
    val localResponse = localResourceScheduler.registerAppMaster(nodeHost, port, "")
    val response = remoteSchedulerLauncher.map(_._1.registerAppMaster(nodeHost, port, "")).getOrElse(localResponse)
    // the client signs its client-to-AM token with clientToAmTokenKey when it has one
    dagClientServer.setClientAmSecretKey(
      clientToAmTokenKey.map(key => ByteBuffer.wrap(key.getBytes)).getOrElse(response.getClientToAMTokenMasterKey))

    // Running is set only after registration and after the secret key is in place, so submitDag
    // rejects DAGs until then.
    setState(DAGAppMasterState.Running)
    appContext.sendAppHistoryEvent(
      AppAttemptStateEvent(appAttemptId, DAGAppMasterState.Running, clock.getTime, jobUserName))
    LOG.info(s"DAGAppMaster started: ${dagClientServer.bindAddress}")

    // Without a session the single DAG comes from the working directory together with the AM
    // local-resources file; if submission fails, the master shuts down as Failed.
    if (!sessionMode) {
      try {
        val amLocalResources =
          LocalResourceUtils.getLocalResources(workingDir, MR3Constants.MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME).toMap
        submitDag(FileAccess.readDagProto(workingDir), jobUserName, amLocalResources, None)
      } catch {
        case NonFatal(e) =>
          LOG.error("Failed to submit the DAG in non-session mode", e)
          shutdownWith(DAGAppMasterState.Failed)
      }
    }
  }

  override def handle(event: DAGAppMasterEvent): Unit = event match {
    // Looks the DAG up under dagLock but starts it outside the lock; a DAG already removed is
    // skipped, and the start event carries the URLs of its localized additional resources.
    case DAGAppMasterEventNewDAGSubmitted(dagId) =>
      dagLock.synchronized { runningDags.get(dagId) }.foreach { case (dag, urls) =>
        dag.handle(DAGEventStartDAG(urls.values.toList))
      }
    case DAGAppMasterEventDAGFinished(dagId, userName, credentials) =>
      dagFinished(dagId, userName, credentials)
    case DAGAppMasterEventGracefulShutdown =>
      // Sets the flag and checks for running DAGs in one locked step; if DAGs are still running,
      // dagFinished completes the shutdown later.
      val noRunningDag = dagLock.synchronized { gracefulShutdownRequested = true; runningDags.isEmpty }
      if (noRunningDag) shutdownWith(DAGAppMasterState.Succeeded)
    case DAGAppMasterEventShutdownRequest =>
      // A shutdown request ends as Killed and a scheduler error ends as Error; shutdownWith
      // ignores both if a shutdown is already under way.
      shutdownWith(DAGAppMasterState.Killed)
    case DAGAppMasterEventResourceSchedulerError =>
      shutdownWith(DAGAppMasterState.Error)
  }

  /**
   * A DAG ID that is unknown or already removed does nothing, so a duplicate finish event has no
   * effect.
   */
  private def dagFinished(dagId: DAGID, userName: String, credentials: Credentials): Unit = {
    dagLock.synchronized { runningDags.get(dagId) }.foreach { case (dag, urls) =>
      // Taken outside dagLock, since no DAG method is called while the lock is held.
      val summary = dag.getSummary
      val (noRunningDag, graceful) = dagLock.synchronized {
        runningDags.remove(dagId)
        finishedDagSummaries.put(dagId, summary)
        // With a limit of 2 and summaries for DAGs 1 and 2, the finish of DAG 3 evicts DAG 1; with
        // a limit of 0 the new summary is removed at once.
        while (finishedDagSummaries.size > mr3Conf.getMaxFinishedReportedDags) {
          finishedDagSummaries.remove(finishedDagSummaries.head._1)
        }
        (runningDags.isEmpty, gracefulShutdownRequested)
      }
      // Called after the DAG has left runningDags and its summary is stored, so a waiter in
      // getDagStatusWait that wakes now finds the summary.
      dag.notifyAllFinished()
      LOG.info(s"DAG finished: $dagId ${dag.name} ${summary.finalState}")

      // Resources are released in this order: terminate the DAG, close its class loader, delete
      // its localized AM resources, then ask the node tracker to delete its local directory.
      dag.terminate(isFatal = false)
      DAGClassLoader.close(dag.dagClassLoader)
      removeDagLocalResources(dagId, urls)
      appContext.dispatchToAmNodeTracker(AMNodeTrackerEventDeleteDAGLocalDir(dagId, userName, credentials))

      // Without a session the DAG's state becomes the final state: Succeeded and Killed map
      // directly, and any other state becomes Failed.
      if (!sessionMode) {
        shutdownWith(summary.finalState match {
          case DAGState.Succeeded => DAGAppMasterState.Succeeded
          case DAGState.Killed => DAGAppMasterState.Killed
          case _ => DAGAppMasterState.Failed
        })
      } else if (graceful && noRunningDag) {
        shutdownWith(DAGAppMasterState.Succeeded)
      }
    }
  }

  /**
   * Converts each URL to a Hadoop Path and deletes the resources from the DAG's own directory
   * under the working directory.
   */
  private def removeDagLocalResources(dagId: DAGID, urls: Map[String, URL]): Unit =
    Localize.removeDagLocalResources(conf, Localize.dagLocalResourceDir(workingDir, dagId),
      urls.map { case (resourceName, url) => (resourceName, new Path(url.toURI)) })

  @throws[MR3Exception]
  override def submitDag(
      dagProto: DAGAPI.DAGProto,
      dagUserName: String,
      additionalAmLocalResources: Map[String, LocalResource],
      additionalAmCredentials: Option[Credentials]): String = submitLock.synchronized {
    // Checks and ID allocation happen in one locked step, so two checks cannot both pass before
    // either counts its DAG; a rejected DAG takes no number. With a limit of 2 concurrent DAGs and
    // two running, the third is rejected.
    val dagId: DAGID = dagLock.synchronized {
      if (state != DAGAppMasterState.Running || shutdownRequested || gracefulShutdownRequested) {
        throw new MR3Exception(s"DAGAppMaster does not accept DAGs: $state, shutdown = $shutdownRequested")
      }
      if (!sessionMode && numSubmittedDags > 0) {
        throw new MR3Exception("DAGAppMaster in non-session mode accepts only one DAG")
      }
      if (runningDags.size >= mr3Conf.getAmMaxNumConcurrentDags) {
        throw new MR3Exception(s"Too many running DAGs: ${runningDags.size}")
      }
      numSubmittedDags += 1
      com.pelbevex.mr3.common.DAGID.newInstance(appAttemptId.getApplicationId, numSubmittedDags)
    }
    LOG.info(s"Submitting DAG ${dagProto.getName} as $dagId by $dagUserName")

    // An MR3Exception is rethrown unchanged, while any other non-fatal error is wrapped with the
    // DAG ID.
    val (dag, urls) = try {
      // The DAG's own configuration, if present, is added on top of mr3Conf.
      val dagConf = if (dagProto.hasDagConf) mr3Conf.add(dagProto.getDagConf) else mr3Conf
      // The DAG runs as its user with the AM credentials, then the DAG proto's credentials and
      // then the additional credentials added in that order.
      val dagUgi = UserGroupInformation.createRemoteUser(dagUserName)
      dagUgi.addCredentials(amCredentials)
      if (dagProto.hasCredentials) {
        dagUgi.addCredentials(CommonUtils.convertByteStringToCredentials(dagProto.getCredentials))
      }
      additionalAmCredentials.foreach(dagUgi.addCredentials)

      val localResources =
        ProtoReaders.createLocalResourceMapFromDAGProto(dagProto.getLocalResourcesList).asScala.toMap
      // Every LocalResource of the DAG must convert to metadata, or the DAG is rejected.
      val (localResourceMetaDatas, allConverted) = LocalResourceMetaData.getMetaDatas(localResources)
      if (!allConverted) {
        throw new MR3Exception(s"Invalid LocalResources in DAG $dagId: $localResources")
      }
      // Localizes the additional AM resources into a directory for this DAG without overwriting;
      // the returned URLs are kept so that they can be removed later.
      val urls = Localize.localizeLocalResources(conf, dagUgi, Localize.dagLocalResourceDir(workingDir, dagId),
        additionalAmLocalResources, overwrite = false)
      val dagClassLoader = new DAGClassLoader(dagId.toString, getClass.getClassLoader)
      (DAG(dagId, dagProto.getName, dagConf, dagUserName, dagUgi, localResources, localResourceMetaDatas,
        dagClassLoader, appContext), urls)
    } catch {
      case e: MR3Exception => throw e
      case NonFatal(e) => throw new MR3Exception(s"Failed to create DAG $dagId", e)
    }
    // Initialization runs as the DAG user; on failure the DAG fails without starting, its class
    // loader and localized resources are released, and the error is rethrown as an MR3Exception.
    try {
      dag.dagUgi.doAs(new PrivilegedExceptionAction[Unit] {
        override def run(): Unit = dag.initialize(dagProto, openContainerGroups, sessionMode)
      })
    } catch {
      case NonFatal(e) =>
        val message = s"Failed to initialize DAG $dagId: ${Utils.distillToDiagnostic(e)}"
        LOG.error(message, e)
        dag.failWithoutStart(isFatal = false, message, openContainerGroups.values.toSeq)
        DAGClassLoader.close(dag.dagClassLoader)
        removeDagLocalResources(dagId, urls)
        throw new MR3Exception(message, e)
    }

    // The graph goes to the first log directory only, and only if one exists.
    if (dag.dagConf.getGenerateDagGraphViz) logDirs.headOption.foreach(OptionUtils.generateGraphViz(dagProto, _))
    // The DAG becomes visible to queries only now, after initialization succeeded; defaultDag
    // always names the last accepted DAG.
    dagLock.synchronized {
      runningDags.put(dagId, (dag, urls))
      allDagIds += dagId
      defaultDag = Some((dagId, dagUserName, dagProto.getName))
    }
    // Starting goes through the dispatcher and the NewDAGSubmitted case of handle.
    appContext.dispatchToDagAppMaster(DAGAppMasterEventNewDAGSubmitted(dagId))
    dagId.toString
  }

  override def getAppAcls: Map[ApplicationAccessType, String] = aclManager.toYARNACls.asScala.toMap

  override def getAmState: (DAGAppMasterState.Value, Boolean) = dagLock.synchronized {
    (state, isServiceTerminated)
  }

  /**
   * Takes the two locks one after the other, never nested; distinct drops a group that is both
   * open and part of a running DAG.
   */
  def getAllContainerGroups: Seq[ContainerGroup] = {
    val openGroups = submitLock.synchronized { openContainerGroups.values.toList }
    val dags = dagLock.synchronized { runningDags.values.map(_._1).toList }
    (openGroups ++ dags.flatMap(_.containerGroups.values)).distinct
  }

  override def getRunningDag(dagId: DAGID): Option[DAG] = dagLock.synchronized {
    runningDags.get(dagId).map(_._1)
  }

  // A local ContainerWorker that starts after the DAG has finished (for the daemon tasks of the
  // ContainerGroup the DAG created) gets a DAGClassLoader of its own, closed when the master stops.
  override def getRunningDagClassLoader(dagId: DAGID): DAGClassLoader = dagLock.synchronized {
    // A running DAG's own loader is returned; otherwise one loader per DAG ID is created once and
    // reused for later calls.
    runningDags.get(dagId).map(_._1.dagClassLoader).getOrElse(finishedDagClassLoaders.getOrElseUpdate(dagId,
      new DAGClassLoader(dagId.toString, getClass.getClassLoader)))
  }

  /**
   * None once the last submitted DAG has finished, even though defaultDag still names it.
   */
  override def getDefaultDag(): Option[DAG] = dagLock.synchronized {
    defaultDag.flatMap { case (dagId, _, _) => runningDags.get(dagId).map(_._1) }
  }

  /**
   * Unlike getDefaultDag, this still answers after the last DAG has finished.
   */
  def lastRunningDag(): Option[(String, String)] = dagLock.synchronized {
    defaultDag.map { case (_, dagUserName, dagName) => (dagUserName, dagName) }
  }

  /**
   * A running DAG reports live status; otherwise the stored summary is used, and the result is
   * None for an unknown, evicted or acknowledged DAG.
   */
  override def getDagStatus(dagId: DAGID, includeCounters: Boolean): Option[DAGStatus] = {
    val (dag, summary) = dagLock.synchronized {
      (runningDags.get(dagId).map(_._1), finishedDagSummaries.get(dagId))
    }
    dag.map(_.getDagStatus(beforeFinished = true, includeCounters)).orElse(summary.map(_.dagStatus))
  }

  @throws[InterruptedException]
  override def getDagStatusWait(dagId: DAGID, includeCounters: Boolean, timeoutMillis: Long)
    : Option[DAGStatus] = {
    // Waits only while the DAG is running, then reads the status, which after completion comes
    // from the summary.
    getRunningDag(dagId).foreach(_.waitUntilFinished(timeoutMillis))
    getDagStatus(dagId, includeCounters)
  }

  override def getDefaultDagStatus(includeCounters: Boolean): Option[DAGStatus] =
    dagLock.synchronized { defaultDag }.flatMap { case (dagId, _, _) => getDagStatus(dagId, includeCounters) }

  override def getFinishedDagSummary(dagId: DAGID): Option[DAGSummary] = dagLock.synchronized {
    finishedDagSummaries.get(dagId)
  }

  override def getDefaultFinishedDagSummary(): Option[DAGSummary] = dagLock.synchronized {
    defaultDag.flatMap { case (dagId, _, _) => finishedDagSummaries.get(dagId) }
  }

  /** false if the DAG is unknown */
  def acknowledgeDagFinished(dagId: DAGID): Boolean = dagLock.synchronized {
    // Returns true if a summary was removed or the DAG is still running; a second acknowledgement
    // of a finished DAG returns false. Removing the summary also stops runShutdown from waiting
    // for it.
    finishedDagSummaries.remove(dagId).isDefined || runningDags.contains(dagId)
  }

  def acknowledgeDefaultDagFinished(): Unit = {
    dagLock.synchronized { defaultDag }.foreach { case (dagId, _, _) => acknowledgeDagFinished(dagId) }
  }

  override def getAllDagIdStrs(): List[String] = dagLock.synchronized { allDagIds.map(_.toString).toList }

  def getAllRunningDagIdStrs(): List[String] = dagLock.synchronized {
    // Sorted by the numeric DAG ID.
    runningDags.keys.toList.sortBy(_.id).map(_.toString)
  }

  def getOpenContainerGroupCreatorDagIds(): Seq[DAGID] = submitLock.synchronized {
    openContainerGroups.values.map(_.creatorDagId).toList
  }

  /**
   * The running default DAG reports its percentage, a finished one counts as 1.0, and with no DAG
   * submitted the result is 0.0; the nested getDefaultDag takes dagLock again, which a JVM monitor
   * allows.
   */
  override def getProgress(): Float = {
    val (dag, known) = dagLock.synchronized { (getDefaultDag(), defaultDag.isDefined) }
    dag.map(_.getProgressPercentage).getOrElse(if (known) 1.0f else 0.0f)
  }

  /**
   * Running with no running DAG is Ready; once a shutdown is requested or a final state is set,
   * the result is Shutdown.
   */
  override def getSessionStatus(): SessionStatus.Value = dagLock.synchronized {
    state match {
      case DAGAppMasterState.New | DAGAppMasterState.Inited => SessionStatus.Initializing
      case DAGAppMasterState.Running if !shutdownRequested =>
        if (runningDags.nonEmpty) SessionStatus.Running else SessionStatus.Ready
      case _ => SessionStatus.Shutdown
    }
  }

  override def getNumContainerWorkers(taskMemoryInMb: Int): Int = amContainerMap.getNumContainerWorkers

  def stopContainerWorkers(): Unit = getAllContainerGroups.foreach(_.stopContainerWorkersGracefully())

  /** stops accepting DAGs and shuts down once the running DAGs finish */
  def closeDagAppMaster(): Unit = appContext.dispatchToDagAppMaster(DAGAppMasterEventGracefulShutdown)

  override def getCountDownLatch(): Option[CountDownLatch] = Some(countDownLatch)

  /**
   * Ends as Killed if any DAG is still running, otherwise as Succeeded.
   */
  override def shutdown(): Unit = {
    val finalState = dagLock.synchronized {
      if (runningDags.nonEmpty) DAGAppMasterState.Killed else DAGAppMasterState.Succeeded
    }
    shutdownWith(finalState)
  }

  /**
   * Sets the final state once, then shuts down in a new thread: the call may come from an RPC
   * handler of dagClientServer or from the dispatcher, both of which the shutdown stops.
   */
  private def shutdownWith(finalState: DAGAppMasterState.Value): Unit = {
    // The first caller sets the final state; later calls change nothing, so the first final state
    // stands.
    val first = dagLock.synchronized {
      val first = !shutdownRequested
      if (first) {
        shutdownRequested = true
        LOG.info(s"DAGAppMaster shutting down: $state to $finalState")
        state = finalState
      }
      first
    }
    if (first) {
      val thread = new Thread(new Runnable {
        override def run(): Unit = runShutdown()
      }, "DAGAppMaster-shutdown")
      thread.start()
    }
  }

  private def runShutdown(): Unit = {
    try {
      // A single deadline covers both the DAG waits and the client wait: with a 10000 ms maximum
      // and DAGs that take 4000 ms to finish, the client gets at most about 6000 ms more.
      val deadline = clock.getTime + mr3Conf.getAmShutdownSleepMax
      val dags = dagLock.synchronized { runningDags.values.map(_._1).toList }
      dags.foreach(_.handle(DAGEventKillDAG))
      // max keeps each timeout at least 1 ms once the deadline has passed.
      dags.foreach(_.waitUntilFinished(math.max(deadline - clock.getTime, 1L)))
      // lets the client's last calls complete and, unless shutting down right away, acknowledge its DAGs
      def waitForClient: Boolean = dagClientServer.getNumActiveRpcs > 0 ||
        !mr3Conf.getAmShutdownRightaway && dagLock.synchronized { finishedDagSummaries.nonEmpty }
      // Polls every 100 ms until the client is done or the deadline passes.
      while (waitForClient && clock.getTime < deadline) {
        Thread.sleep(100)
      }

      // Cleared under submitLock, so no submission can add a group after this snapshot.
      val openGroups = submitLock.synchronized {
        val groups = openContainerGroups.values.toList
        openContainerGroups.clear()
        groups
      }
      // Every open group stops cross-DAG reuse, but only groups that no running DAG still owns are
      // finished and awaited here.
      val memberGroups = dagLock.synchronized { runningDags.values.flatMap(_._1.containerGroups.values).toSet }
      openGroups.foreach(_.stopCrossDagReuse())
      openGroups.filterNot(memberGroups).foreach { containerGroup =>
        containerGroup.notifyContainerGroupFinished()
        containerGroup.waitUntilCompleteForDagAppMaster()
      }

      // Workers are asked to stop, awaited and stopped before the launcher deletes them.
      amContainerMap.sendStopRequestToAll()
      amContainerMap.waitUntilAllComplete()
      amContainerMap.stopAll()
      containerLauncher.stopThenDeleteAllContainerWorkers()

      // the final status becomes defined only now, so set before unregistering
      dagLock.synchronized { isServiceTerminated = true }
      // The remote scheduler unregisters before the local one.
      remoteSchedulerLauncher.foreach(_._1.unregisterAppMaster())
      localResourceScheduler.unregisterAppMaster()

      // The client server stops first, so no new client request arrives while the other components
      // stop.
      dagClientServer.stop()
      taskCommunicatorServer.stop()
      localTaskCommunicatorServerClient.stop()
      containerHeartbeatHandler.stop()
      taskHeartbeatHandler.stop()
      tokenRenewer.foreach(_.stop())
      remoteSchedulerLauncher.foreach { case (scheduler, launcher) => launcher.stop(); scheduler.stop() }
      localContainerLauncher.stop()
      // Loaders handed out for finished DAGs are closed after the local launcher, whose workers
      // may use them, has stopped.
      dagLock.synchronized { finishedDagClassLoaders.values.toList }.foreach(DAGClassLoader.close)
      localResourceScheduler.stop()
      amContainerMap.stopHandler()
      amHostTracker.stopHandler()
      amNodeTracker.stopHandler()
      dispatcher.stop()
      stopHandler()
      timelineClient.foreach(_.stop())
      k8sClient.foreach(_.close())

      // The system staging directory is always deleted; the working directory is deleted only in
      // the local modes and only when configured.
      FileAccess.deleteSystemStagingDir(appMasterUgi, conf, StagingDirUtils.getSystemStagingDir(mr3Conf, appIdStr))
      val masterMode = mr3Conf.getMasterMode
      if ((masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD ||
          masterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS) && mr3Conf.getAmDeleteLocalWorkingDir) {
        FileAccess.deleteWorkingDir(conf, workingDir)
      }
    } catch {
      // Non-fatal errors and interrupts are logged; anything else still propagates, but only after
      // the finally block.
      case e @ (NonFatal(_) | _: InterruptedException) =>
        LOG.error("Error in shutting down DAGAppMaster", e)
    } finally {
      // Runs even after an error, so that the executor stops, isServiceTerminated is set and main,
      // waiting on the latch, can exit.
      dagLock.synchronized { isServiceTerminated = true }
      LOG.info(s"DAGAppMaster terminated: ${getAmState._1}")
      executionContext.shutdownNow()
      countDownLatch.countDown()
    }
  }
}

object DAGAppMaster {
  val LOG = Logger(LoggerFactory.getLogger(classOf[DAGAppMaster].getSimpleName))

  @throws[IOException]
  @throws[MR3Exception]
  def initializeAndStartAppMaster(dagAppMaster: DAGAppMaster): Unit = {
    // The order is fixed: start() needs the components that initialize() has prepared.
    dagAppMaster.initialize()
    dagAppMaster.start()
  }

  /**
   * The entry point in local-process, yarn and kubernetes modes. The client passes --session when
   * it gives no DAG, and the rest through the environment and the files in the working directory.
   */
  def main(args: Array[String]): Unit = {
    // Installed before anything else runs, so that uncaught errors in any thread are handled.
    Thread.setDefaultUncaughtExceptionHandler(new YarnUncaughtExceptionHandler)
    val exitCode = try {
      val sessionMode = args.contains("--" + MR3Constants.MR3_SESSION_MODE_CLI_OPTION)
      // Only the exact string true enables Kubernetes mode.
      val isInKubernetes = System.getenv(MR3Constants.KUBERNETES_POD_MASTER_FLAG) == true.toString
      // Credentials passed in the environment are decoded from a string; without the variable this
      // stays None.
      val envCredentials = Option(System.getenv(MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME)).map { str =>
        CommonUtils.convertByteBufferToCredentials(CommonUtils.decodeStringToByteBuffer(str))
      }

      // In Kubernetes the configuration comes from the ConfigMap file, and the master runs as the
      // user named in USER with the given or empty credentials.
      if (isInKubernetes) {
        val conf = FSUtils.getConfigurationFromProperties(MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE)
        val credentials = envCredentials.getOrElse(new Credentials)
        val ugi = UserGroupInformation.createRemoteUser(System.getenv(Environment.USER.name))
        ugi.addCredentials(credentials)
        ugi.doAs(new PrivilegedExceptionAction[Int] {
          override def run(): Int = {
            UserGroupInformation.setConfiguration(conf)
            runDagAppMaster(conf, credentials, sessionMode, isInKubernetes)
          }
        })
      } else {
        // Outside Kubernetes the configuration is read from the working directory given by PWD.
        val conf = new Configuration(false)
        FSUtils.addUserSpecifiedMr3Configuration(System.getenv(Environment.PWD.name), conf)
        UserGroupInformation.setConfiguration(conf)
        // credentials come from the token file unless passed in the environment
        val credentials = envCredentials.getOrElse(UserGroupInformation.getCurrentUser.getCredentials)
        UserGroupInformation.getCurrentUser.addCredentials(credentials)
        runDagAppMaster(conf, credentials, sessionMode, isInKubernetes)
      }
    } catch {
      // Any Throwable, fatal ones included, ends the process with exit code 1.
      case th: Throwable =>
        LOG.error("Failed to run DAGAppMaster", th)
        1
    }
    System.exit(exitCode)
  }

  private def runDagAppMaster(
      conf: Configuration,
      credentials: Credentials,
      sessionMode: Boolean,
      isInKubernetes: Boolean): Int = {
    // Counter limits, logging and the runtime are set up from mr3Conf before anything else reads
    // them.
    val mr3Conf = new MR3ConfBuilder(false).addResource(conf).build
    Limits.setConfiguration(mr3Conf.toHadoopConf)
    Utils.checkAndSetAsyncLogging(mr3Conf)
    MR3Runtime.initialize(mr3Conf)

    // The attempt ID is taken from the container ID in the environment.
    val appAttemptId = ContainerId.fromString(System.getenv(Environment.CONTAINER_ID.name)).getApplicationAttemptId
    val nodeHost = System.getenv(Environment.NM_HOST.name)
    val workingDir =
      if (isInKubernetes) mr3Conf.getK8sMasterWorkingDir else System.getenv(Environment.PWD.name)
    val localDirs = CommonUtils.getTrimmedStrings(System.getenv(Environment.LOCAL_DIRS.name))
    val logDirs = CommonUtils.getTrimmedStrings(System.getenv(Environment.LOG_DIRS.name))
    val clock = new MonotonicClock
    // Falls back to the current clock time when the submit time is not set.
    val appSubmitTime = Option(System.getenv("APP_SUBMIT_TIME_ENV")).map(_.toLong).getOrElse(clock.getTime)
    val clientVersion = Option(System.getenv(MR3Constants.MR3_CLIENT_VERSION_ENV))
      .getOrElse(MR3Constants.MR3_CLIENT_VERSION_ENV_DEFAULT)
    val jobUserName = System.getenv(Environment.USER.name)
    val clientToAmTokenKey = Option(System.getenv(MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME))
    // Kubernetes Service and probes use a fixed port
    val dagClientServerPort = if (isInKubernetes) MR3Constants.KUBERNETES_MASTER_SERVICE_TARGET_PORT else 0

    // The runtime's local directories are set before the master, whose components may use them, is
    // built.
    MR3Runtime.env.initializeLocalDirs(mr3Conf, localDirs)
    // The master handles its own events through SyncHandling.
    val dagAppMaster = new DAGAppMaster(nodeHost, dagClientServerPort, appAttemptId, clock, appSubmitTime,
      sessionMode, workingDir, localDirs, logDirs, clientVersion, jobUserName, credentials, clientToAmTokenKey,
      isInKubernetes, mr3Conf) with SyncHandling[DAGAppMasterEvent]
    initializeAndStartAppMaster(dagAppMaster)

    // the local-process client waits for this file to find the DAGClient RPC server
    if (mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS) {
      // Written only after start(), when the RPC server is bound.
      val address = dagAppMaster.dagClientServer.bindAddress
      HostPortUtils.writeStringToFile(HostPortUtils.getAmHostPortPath(workingDir),
        HostPortUtils.getAmHostPortString(address.getHostName, address.getPort))
    }

    // Blocks until runShutdown finishes; only a Succeeded final state exits with 0.
    dagAppMaster.getCountDownLatch().foreach(_.await())
    if (dagAppMaster.getAmState._1 == DAGAppMasterState.Succeeded) 0 else 1
  }
}
