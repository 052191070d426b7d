/*
 * Builds, or reuses by name, the group of containers that one or more DAGs share, and owns that
 * group's scheduling machinery for its lifetime. getOrCreateContainerGroup either checks that a
 * new proto matches an open group of the same name or builds a new group. Building one derives the
 * Java options, environment, local resources, reuse mode and daemon vertices from the effective
 * conf and the proto. Each ContainerGroup splits its container resource between daemon vertices
 * and workers and wires a TaskEventDispatcher, TaskScheduler and TaskCommunicator, which
 * tryStartHandler starts. Member DAG ids, the cross-DAG-reuse flag and the scheduler-stopped flag
 * live under the group's monitor: once reuse is closed and the last DAG leaves, a finished event
 * goes to the scheduler, and stopTaskEventDispatcher wakes the waiters.
 */
package com.pelbevex.mr3.dag

import java.io.File

import com.pelbevex.mr3.{AppContext, DAGAPI}
import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants}
import com.pelbevex.mr3.common.{AsyncHandling, EnvironmentUtils, OptionUtils, ProtoReaders, Utils, VertexID}
import com.pelbevex.mr3.communicator.{LocalResourceMetaData, TaskCommunicator}
import com.pelbevex.mr3.scheduler.{TaskScheduler, TaskSchedulerEvent, TaskSchedulerEventContainerGroupFinished, TaskSchedulerEventDAGLeaving, TaskSchedulerEventDAGStarted, TaskSchedulerEventStopContainerWorkersGracefully, TaskSchedulerEventStopCrossDAGReuse}
import com.pelbevex.mr3.worker.ContainerWorker
import org.apache.hadoop.util.StringInterner
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

private[mr3] sealed trait ResourceSchedulerType

private[mr3] object ResourceSchedulerType {
  /**
   * Lists every ResourceSchedulerType case object, the same three that decode can return.
   */
  val values: Seq[Product with Serializable with ResourceSchedulerType] = Seq(
    ResourceSchedulerTypeLocal, ResourceSchedulerTypeYarn, ResourceSchedulerTypeKubernetes)

  /**
   * Only the three scheduler constants match; any other string, including null, throws a
   * MatchError from this match.
   */
  def decode(str: String): ResourceSchedulerType = str match {
    case MR3Constants.MR3_RESOURCESCHEDULER_LOCAL =>
      ResourceSchedulerTypeLocal
    case MR3Constants.MR3_RESOURCESCHEDULER_YARN =>
      ResourceSchedulerTypeYarn
    case MR3Constants.MR3_RESOURCESCHEDULER_KUBERNETES =>
      ResourceSchedulerTypeKubernetes
  }
}

private[mr3] sealed trait ContainerKillPolicy

private[mr3] object ContainerKillPolicy {

  val values: Seq[Product with Serializable with ContainerKillPolicy] =
    Seq(KillPolicyWaitWorkerVertex, KillPolicyNoWait)

  /**
   * Only an exact match with the no-wait constant selects KillPolicyNoWait; every other value,
   * null included, falls back to KillPolicyWaitWorkerVertex.
   */
  def decode(str: String): ContainerKillPolicy = {
    if (MR3Constants.MR3_CONTAINER_KILL_NOWAIT == str) {
      KillPolicyNoWait
    } else {
      KillPolicyWaitWorkerVertex
    }
  }
}

private[mr3] object ContainerGroup {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[ContainerGroup].getSimpleName))

  /**
   * ContainerGroup ids are plain Ints that come from containerGroupCount, so the first group
   * created gets 1.
   */
  type ID = Int

  /**
   * Parsed once, when the companion object initializes, from the default container log level
   * rather than from any group's conf.
   */
  val baseTaskLogParams: Array[String] = OptionUtils.parseLogParams(
    MR3Conf.MR3_CONTAINER_LOG_LEVEL_DEFAULT)

  /**
   * Shared counter that hands out ContainerGroup ids and only ever increases.
   */
  private[this] var containerGroupCount: Int = 0

  private def getNewContainerGroupId(): ContainerGroup.ID = {
    containerGroupCount += 1
    containerGroupCount
  }

  def getOrCreateContainerGroup(
      creatorDag: DAG,
      daemonVertexSeedStartIndex: Int,
      openContainerGroups: mutable.Map[String, ContainerGroup],
      containerGroupProto: DAGAPI.ContainerGroupProto,
      sessionMode: Boolean,
      appContext: AppContext): (ContainerGroup, Boolean) = {
    // Daemon vertex seed indices must start above zero.
    assert(daemonVertexSeedStartIndex > 0)

    // Interned so that repeated group names across DAGs share one String instance; the interned
    // name is also the lookup key into openContainerGroups.
    val name = StringInterner.weakIntern(containerGroupProto.getName)

    // if ContainerGroupConf exists, overwrite ContainerConf of creatorDag
    val containerGroupConf =
      if (containerGroupProto.hasContainerGroupConf)
        creatorDag.dagConf.add(containerGroupProto.getContainerGroupConf)
      else
        creatorDag.dagConf

    // Read from the effective conf of the calling DAG and returned even when an existing group is
    // reused, so the caller gets this DAG's setting, not the one the group was built with.
    val stopCrossDagReuse = containerGroupConf.getContainerStopCrossDagReuse

    val containerGroup: ContainerGroup =
      openContainerGroups.get(name) match {
        case Some(curContainerGroup) =>
          // Throws IllegalArgumentException if the new proto differs from the open group of the
          // same name; in that case the group is not reused.
          checkContainerGroupCompatibility(curContainerGroup, containerGroupConf,
            containerGroupProto, appContext)
          LOG.info(s"getOrCreateContainerGroup(): reusing ${curContainerGroup.name}, " +
            s"${curContainerGroup.id}")
          curContainerGroup

        case None =>
          createContainerGroup(creatorDag, daemonVertexSeedStartIndex,
            name, containerGroupConf, containerGroupProto,
            sessionMode, stopCrossDagReuse, appContext)
      }

    (containerGroup, stopCrossDagReuse)
  }

  /** check whether a new ContainerGroup is compatible with the current ContainerGroup of the same
   *  name
   *
   * @param curContainerGroup current ContainerGroup
   * @param containerGroupConf ContainerGroupConf or fall back to the DAG conf
   * @param containerGroupProto ContainerGroupProto
   */
  private def checkContainerGroupCompatibility(
      curContainerGroup: ContainerGroup,
      containerGroupConf: MR3Conf,
      containerGroupProto: DAGAPI.ContainerGroupProto,
      appContext: AppContext): Unit = {
    // Recomputes the values from the new proto so they can be compared with what the existing
    // group stored at creation.
    val containerResource = Utils.toMr3Resource(containerGroupProto.getContainerConfig.getResource)

    val usingSingleArchive = appContext.usingSingleArchiveInLibUris
    // Native memory is dropped here, so a differing native memory size does not make two protos
    // incompatible.
    val (rawJavaOpts, _, rawEnvironment, localResources): (
        String, Int, Map[String, String], Map[String, LocalResource]) =
      getRawOptionEnvLocalResources(containerGroupConf, usingSingleArchive,
        containerGroupProto.getContainerConfig, appContext.isInKubernetes)

    require(containerResource == curContainerGroup.containerResource,
      s"ContainerGroup.containerResource unequal: ${curContainerGroup.name}, " +
        s"$containerResource != ${curContainerGroup.containerResource}")

    // Compared before logging options are added, so two DAGs that differ only in container log
    // level still share the group.
    require(rawJavaOpts == curContainerGroup.rawJavaOpts,
      s"ContainerGroup.rawJavaOpts incompatible: ${curContainerGroup.name}, " +
        s"$rawJavaOpts != ${curContainerGroup.rawJavaOpts}")

    require(rawEnvironment == curContainerGroup.rawEnvironment,
      s"ContainerGroup.rawEnvironment incompatible: ${curContainerGroup.name}, " +
        s"$rawEnvironment != ${curContainerGroup.rawEnvironment}")

    require(localResources == curContainerGroup.localResources,
      s"ContainerGroup.localResources unequal: ${curContainerGroup.name}, " +
        s"$localResources != ${curContainerGroup.localResources}")
  }

  private def createContainerGroup(
      creatorDag: DAG,
      daemonVertexSeedStartIndex: Int,
      name: String,
      containerGroupConf: MR3Conf,
      containerGroupProto: DAGAPI.ContainerGroupProto,
      sessionMode: Boolean,
      stopCrossDagReuse: Boolean,
      appContext: AppContext): ContainerGroup = {
    // Ids run 1, 2, 3, … in creation order because the counter is bumped before it is read.
    containerGroupCount += 1
    val id: ContainerGroup.ID = containerGroupCount

    val usingSingleArchive = appContext.usingSingleArchiveInLibUris
    val (rawJavaOpts, containerNativeMemoryMb, rawEnvironment, localResources): (
        String, Int, Map[String, String], Map[String, LocalResource]) =
      getRawOptionEnvLocalResources(containerGroupConf, usingSingleArchive,
        containerGroupProto.getContainerConfig, appContext.isInKubernetes)

    // metaDatasOkay is false when the LocalResources cannot be turned into metadata, and creation
    // is then refused.
    val (localResourceMetaDatas, metaDatasOkay): (Map[String, LocalResourceMetaData], Boolean) =
      LocalResourceMetaData.getMetaDatas(localResources)
    require(metaDatasOkay,
      s"Syntax error in ContainerGroup LocalResources: $name $localResources")

    val containerResource = Utils.toMr3Resource(containerGroupProto.getContainerConfig.getResource)

    val priority: Int = containerGroupProto.getPriority

    // zipWithIndex pairs each daemon vertex proto with its 0-based position; the seed factory also
    // receives the start index and the creator DAG's id.
    val daemonVertexSeeds = containerGroupProto.getDaemonVerticesList.asScala.zipWithIndex.map {
      protoWithIndex =>
        DaemonVertexSeed.createDaemonVertexSeed(protoWithIndex, creatorDag.dagId,
          daemonVertexSeedStartIndex)
    }

    val resourceSchedulerType: ResourceSchedulerType =
      ResourceSchedulerType.decode(containerGroupConf.getContainerResourceSchedulerType)

    val combineTaskAttempts: Boolean = containerGroupConf.getContainerCombineTaskAttempts
    // Combining TaskAttempts forces container reuse on, whatever the reuse setting says.
    val containerReuse: Boolean =
      combineTaskAttempts || containerGroupConf.getContainerReuse

    val containerReuseType: ContainerReuseType = getContainerReuseType(
      containerReuse, sessionMode, stopCrossDagReuse)
    // Mixing TaskAttempts is allowed only under cross-DAG reuse; with intra-DAG or no reuse it is
    // false even if the conf enables it.
    val mixTaskAttempts =
      if (containerReuseType == CrossDAGContainerReuse &&
          containerGroupConf.getContainerMixTaskAttempts) true
      else false

    val initialReuseConfig = new ContainerReuseConfig(containerReuseType, mixTaskAttempts)

    val containerLogLevelStr = containerGroupConf.getContainerLogLevel
    val containerLogParams = OptionUtils.parseLogParams(containerLogLevelStr)

    // Logging options derived from this group's log level are appended to the raw options here;
    // the raw, pre-logging values are kept separately for compatibility checks.
    val defaultJavaOpts = OptionUtils.appendLoggingOptsWithLogParams(rawJavaOpts,
      containerLogParams, !appContext.isInKubernetes)
    val defaultEnvironment = OptionUtils.addLogParamsToEnv(rawEnvironment, containerLogParams)
    val defaultOptionEnv = ContainerOptionEnv(defaultJavaOpts, defaultEnvironment)

    val defaultContainerContext =
      ContainerContext(initialReuseConfig, defaultOptionEnv,
        creatorDag.dagId, creatorDag.dagUgi, creatorDag.userName)

    // With Map ++, an entry in the group's own metadata replaces a DAG entry with the same key.
    val allLocalResourceMetaDatas = creatorDag.localResourceMetaDatas ++ localResourceMetaDatas

    LOG.info(s"createContainerGroup(): ${creatorDag.dagId}/$name/$id, " +
      s"$containerResource, $containerNativeMemoryMb, " +
      s"$priority, ${daemonVertexSeeds.map(_.vertexName)}, $resourceSchedulerType, " +
      s"$combineTaskAttempts, $containerReuse, ${defaultContainerContext.initialReuseConfig}")

    new ContainerGroup(
      creatorDag.dagId,
      name,
      id,
      rawJavaOpts,
      rawEnvironment,
      containerResource,
      containerNativeMemoryMb,
      priority,
      daemonVertexSeeds,
      resourceSchedulerType,
      combineTaskAttempts,
      containerReuse,
      defaultContainerContext,
      localResources,
      localResourceMetaDatas,
      allLocalResourceMetaDatas,
      containerGroupConf,
      appContext)
  }

  /**
   * Example: reuse on, session mode on and no stop flag gives CrossDAGContainerReuse; the same
   * without session mode gives IntraDAGContainerReuse; reuse off gives NoContainerReuse regardless
   * of the other two.
   */
  private def getContainerReuseType(
      containerReuse: Boolean,
      sessionMode: Boolean,
      stopCrossDagReuse: Boolean): ContainerReuseType = {
    if (containerReuse && sessionMode && !stopCrossDagReuse) {
      CrossDAGContainerReuse
    } else if (containerReuse) {
      IntraDAGContainerReuse
    } else {
      NoContainerReuse
    }
  }

  private def getRawOptionEnvLocalResources(
      containerGroupConf: MR3Conf,
      usingSingleArchive: Boolean,
      containerConfig: DAGAPI.ContainerConfigurationProto,
      isInKubernetes: Boolean):
    (String, Int, Map[String, String], Map[String, LocalResource]) = {

    // A null launch-option string becomes "", and a non-empty one gets a trailing space. For
    // example, "-XX:+UseG1GC" followed by java opts "-Xmx4g" yields "-XX:+UseG1GC -Xmx4g".
    val launchCmdOpts: String =
      Option(containerGroupConf.getContainerLaunchCmdOpts).map{
        str => if (!str.isEmpty) str + " " else str
      }.getOrElse("")

    val rawJavaOpts: String = if (containerConfig.hasJavaOpts) {
      launchCmdOpts + containerConfig.getJavaOpts
    } else {
      launchCmdOpts
    }

    val envStrFromContainerConfig: Option[String] =
      if (containerConfig.hasEnvironmentStr) {
        Some(containerConfig.getEnvironmentStr)
      } else {
        None
      }
    // Zero when the proto sets no native memory; this value is also written into the worker
    // environment.
    val containerNativeMemoryMb: Int =
      if (containerConfig.hasNativeMemoryMb) containerConfig.getNativeMemoryMb else 0

    val rawEnvironment: Map[String, String] =
      getEnvironment(containerGroupConf, usingSingleArchive,
        envStrFromContainerConfig, containerNativeMemoryMb, isInKubernetes)

    // Converts the proto's local resource list into an immutable Scala map keyed by local file
    // name.
    val localResources: Map[String, LocalResource] =
      ProtoReaders.createLocalResourceMapFromDAGProto(
          containerConfig.getLocalResourcesList).asScala.toMap

    (rawJavaOpts, containerNativeMemoryMb, rawEnvironment, localResources)
  }

  private def getEnvironment(
      containerGroupConf: MR3Conf,
      usingSingleArchive: Boolean,
      envStrFromContainerConfig: Option[String],
      containerNativeMemoryMb: Int,
      isInKubernetes: Boolean): Map[String, String] = {
    // Built up mutably in a fixed order, because later steps add to or skip keys set by earlier
    // ones.
    val env: mutable.Map[String, String] = mutable.Map.empty

    val classpath: String = EnvironmentUtils.getWorkerFrameworkClasspath(
      containerGroupConf, usingSingleArchive)
    // The worker framework classpath is placed into CLASSPATH first, so the env strings that
    // follow are applied on top of it.
    EnvironmentUtils.appendToEnv(env, ApplicationConstants.Environment.CLASSPATH.name, classpath,
      File.pathSeparator)

    // The proto's own environment string is applied before the conf-level launch env, so the order
    // decides which source a key shared by both ends up with.
    if (!envStrFromContainerConfig.isEmpty) {
      EnvironmentUtils.addFromEnvStringIfAbsent(env, envStrFromContainerConfig.get)
    }
    EnvironmentUtils.addFromEnvStringIfAbsent(env, containerGroupConf.getContainerLaunchEnv)

    // See ApplicationConstants.Environment.LD_LIBRARY_PATH.
    EnvironmentUtils.appendToEnv(env, ApplicationConstants.Environment.LD_LIBRARY_PATH.name,
      ApplicationConstants.Environment.PWD.$(),
      File.pathSeparator)

    // Written on every path, so workers always see the native memory size, "0" when the proto gave
    // none.
    EnvironmentUtils.appendToEnv(env,
      ContainerWorker.containerNativeMemoryMbEnvKey, containerNativeMemoryMb.toString)

    val useDaemonShuffleHandler = containerGroupConf.getInt(
      MR3Conf.MR3_USE_DAEMON_SHUFFLEHANDLER,
      MR3Conf.MR3_USE_DAEMON_SHUFFLEHANDLER_DEFAULT)
    // The shuffle handler setting is always exported as its integer value, default included.
    EnvironmentUtils.appendToEnv(env,
      ContainerWorker.containerUseDaemonShuffleHandler, useDaemonShuffleHandler.toString)

    // needed even in Kubernetes
    if (useDaemonShuffleHandler > 0 || isInKubernetes) {
      // When these keys are not configured, the service id falls back to "" and the port to 0.
      val daemonShuffleServiceId = containerGroupConf.get(
        MR3Conf.MR3_DAEMON_SHUFFLE_SERVICE_ID, "")
      val daemonShufflePort = containerGroupConf.getInt(MR3Conf.MR3_DAEMON_SHUFFLE_PORT, 0)
      EnvironmentUtils.appendToEnv(env,
        ContainerWorker.containerDaemonShuffleServiceId, daemonShuffleServiceId, File.pathSeparator)
      EnvironmentUtils.appendToEnv(env,
        ContainerWorker.containerDaemonShufflePort, daemonShufflePort.toString)
    }
    // Keys and values are interned and copied into an immutable Map, which is what the group
    // stores as rawEnvironment.
    env.map { case (k, v) =>
      val key = StringInterner.weakIntern(k)
      val value = StringInterner.weakIntern(v)
      (key, value)
    }.toMap
  }
}

/** ContainerGroup
 *
 *  @param name ContainerGroup name
 *  @param id ContainerGroup ID, numbered beginning from 1
 *  @param rawJavaOpts Java options before adding logging options derived from ContainerLogLevel
 *  @param rawEnvironment environment before adding logging parameters
 *  @param containerResource resource for a Container
 *  @param containerNativeMemoryMb native memory for a Container
 *  @param priority priority for a Container
 *  @param daemonVertexSeeds DaemonVertexSeeds for creating DaemonTasks for DaemonVertices
 *  @param resourceSchedulerType ResourceSchedulerType for choosing ResourceScheduler and
 *                               TaskCommunicatorServer
 *  @param combineTaskAttempts true for combining TaskAttempts
 *  @param containerReuse true for reusing Containers
 *  @param defaultContainerContext ContainerContext for containers in DefaultContext
 *  @param localResources map from local file name to LocalResource for workers
 *  @param localResourceMetaDatas map of LocalResourceMetaData for localResources
 *  @param allLocalResourceMetaDatas (DAG.localResourceMetaDatas ++ localResourceMetaDatas)
 *  @param containerGroupConf ContainerGroupConf or fall back to the DAG conf
 *  @param appContext AppContext
 */
private[mr3] class ContainerGroup(
    val creatorDagId: DAGID,
    val name: String,
    val id: ContainerGroup.ID,
    val rawJavaOpts: String,
    val rawEnvironment: Map[String, String],
    val containerResource: Utils.MR3Resource,
    val containerNativeMemoryMb: Int,
    val priority: Int,
    val daemonVertexSeeds: Seq[DaemonVertexSeed],
    val resourceSchedulerType: ResourceSchedulerType,
    val combineTaskAttempts: Boolean,
    val containerReuse: Boolean, // true if combineTaskAttempts is true
    val defaultContainerContext: ContainerContext,
    val localResources: Map[String, LocalResource],
    val localResourceMetaDatas: Map[String, LocalResourceMetaData],
    val allLocalResourceMetaDatas: Map[String, LocalResourceMetaData],
    val containerGroupConf: MR3Conf,
    val appContext: AppContext) extends ContainerGroupInterface {

  import ContainerGroup.LOG

  /**
   * Decoded once per group from its effective conf.
   */
  val containerKillPolicy: ContainerKillPolicy = ContainerKillPolicy.decode(
    containerGroupConf.getContainerKillPolicy)

  // Construction fails with IllegalArgumentException on a zero resource or one above the maximum
  // that the launcher for this scheduler type reports.
  require(containerResource.isNonZero,
    s"Container resource must not be zero: ContainerGroup $name, $containerResource")

  require(containerResource <=
      appContext.getResourceSchedulerContainerLauncher(resourceSchedulerType)._1
        .maxContainerResource,
    s"Container resource too large: ContainerGroup $name, $containerResource")

  /**
   * Sum of the task resources of all daemon vertices; with no daemon vertices it is the empty
   * resource, so workers get the whole container.
   */
  val daemonVertexResource: Utils.MR3Resource =
    daemonVertexSeeds.map(_.taskResource).fold(Utils.emptyMr3Resource)(_ + _)

  // Strict inequality, so daemon vertices can never take the whole container and workers are
  // always left some resource.
  require(daemonVertexResource < containerResource,
    s"DaemonVertex resource too large: ContainerGroup $name, " +
      s"$daemonVertexResource >= $containerResource")

  // resource left after DaemonVertices
  val workerResource: Utils.MR3Resource = containerResource - daemonVertexResource

  // DaemonVertexProxy

  private[this] val daemonVertexProxyMap: Map[String, DaemonVertexProxy] = daemonVertexSeeds.map {
    daemonVertexSeed =>
      daemonVertexSeed.createDaemonVertexProxy
  }.toMap

  /**
   * Keyed by vertex name, which is how getDaemonTask finds a task; one DaemonTask per seed.
   */
  private[this] val daemonTasks: Map[String, DaemonTask] = daemonVertexSeeds.map {
    daemonVertexSeed =>
      daemonVertexSeed.createDaemonTask(
        daemonVertexProxyMap(daemonVertexSeed.vertexName), this)
  }.toMap

  // DAGs currently using this ContainerGroup

  private[this] var memberDagIds: mutable.Set[com.pelbevex.mr3.api.DAGID] = mutable.Set.empty

  // set to false by stopCrossDagReuse()
  private[this] var openForCrossDagReuse: Boolean = true

  /**
   * Set only by stopTaskEventDispatcher; both wait loops below wait on it, and forceTerminate does
   * not set it.
   */
  private[this] var isTaskSchedulerStopped: Boolean = false

  /** create taskEventDispatcher, taskScheduler, and taskCommunicator
   *
   * - taskCommunicator based on resourceSchedulerType
   */
  val taskEventDispatcher: TaskEventDispatcher with AsyncHandling[TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]] =
    new TaskEventDispatcher(name, appContext) with AsyncHandling[TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]]

  // TaskScheduler depends on this ContainerGroup
  val taskScheduler = new TaskScheduler(this, appContext, containerGroupConf)
    with AsyncHandling[TaskSchedulerEvent]

  /**
   * The local scheduler type uses the local communicator server; YARN and Kubernetes share the
   * same server. The communicator needs taskScheduler, so it must be declared after it.
   */
  val taskCommunicator: TaskCommunicator = resourceSchedulerType match {
    case ResourceSchedulerTypeLocal =>
      new TaskCommunicator(name,
        appContext.localTaskCommunicatorServer, taskScheduler, appContext)
    case ResourceSchedulerTypeYarn | ResourceSchedulerTypeKubernetes =>
      new TaskCommunicator(name,
        appContext.taskCommunicatorServer, taskScheduler, appContext)
  }

  /**
   * Makes tryStartHandler run at most once; the flag itself is not read or written under the
   * monitor.
   */
  private[this] var handlerStarted: Boolean = false

  LOG.info(s"ContainerGroup created: $name " +
    s"$id $containerResource $workerResource")

  override def isOpenForCrossDagReuse: Boolean = synchronized {
    openForCrossDagReuse
  }

  /**
   * Fails an assertion when the vertex name is not one of this group's daemon vertices.
   */
  override def getDaemonTask(vertexName: String): DaemonTask = {
    assert(daemonTasks.isDefinedAt(vertexName), s"$name $id $vertexName")
    daemonTasks(vertexName)
  }

  override def createDaemonVertices(
      appContext: AppContext,
      dag: DAG,
      startVertexIndex: Int): Seq[DaemonVertex] = {
    // Vertex indices follow seed order from startVertexIndex; for example, a start of 5 with two
    // seeds gives indices 5 and 6 in the given DAG.
    daemonVertexSeeds.zipWithIndex.map {
      case (daemonVertexSeed: DaemonVertexSeed, i: Int) =>
        val vertexIndex = startVertexIndex + i
        val vertexId = VertexID.newInstance(dag.dagId, vertexIndex)
        DaemonVertex(vertexId, daemonVertexSeed, appContext, dag, this)
    }
  }

  override def tryStartHandler(): Unit = {
    if (!handlerStarted) {
      LOG.info(s"ContainerGroup starts: $name, $id")
      // start TaskEventDispatcher before TaskScheduler
      taskEventDispatcher.startHandler()
      taskScheduler.start(taskCommunicator)
      handlerStarted = true
    }
  }

  /**
   * The flag flips under the monitor before the scheduler is told, so isOpenForCrossDagReuse
   * reports false before the scheduler event goes out.
   */
  override def stopCrossDagReuse(): Unit = synchronized {
    assert(openForCrossDagReuse, s"$name $id")
    openForCrossDagReuse = false
    taskScheduler.handle(TaskSchedulerEventStopCrossDAGReuse)
  }

  /**
   * Allowed only once reuse is closed and no DAG remains; it blocks until stopTaskEventDispatcher
   * sets the flag and calls notifyAll, and wait() releases the monitor in the meantime.
   */
  override def waitUntilCompleteForDagAppMaster(): Unit = synchronized {
    assert(!openForCrossDagReuse, s"$name $id")
    assert(memberDagIds.isEmpty, s"$name $id $memberDagIds")
    while (!isTaskSchedulerStopped) {
      wait()
    }
  }

  /**
   * Stops the scheduler before the dispatcher; it leaves isTaskSchedulerStopped unchanged, so it
   * wakes no waiters.
   */
  override def forceTerminate(): Unit = {
    LOG.info(s"ContainerGroup stops in forceTerminate(): $name, $id")
    taskScheduler.stop()
    taskEventDispatcher.stopHandler()
  }

  override def stopContainerWorkersGracefully(): Unit = {
    LOG.info(s"ContainerGroup gracefully stops all running ContainerWorkers: $name")
    taskScheduler.handle(TaskSchedulerEventStopContainerWorkersGracefully)
  }

  /**
   * Membership is updated under the monitor, and the scheduler and daemon vertex proxies are
   * notified afterwards, outside it. Joining a closed group, or joining twice with the same DAG
   * id, fails an assertion.
   */
  override def notifyDagJoining(
      dagId: DAGID,
      daemonVertexMap: Map[String, DaemonVertex]): Unit = {
    LOG.info(s"ContainerGroup.notifyDagJoining(): $name $dagId")
    synchronized {
      assert(openForCrossDagReuse, s"$name $id")
      assert(!memberDagIds.contains(dagId), s"$name $id $memberDagIds $dagId")
      memberDagIds += dagId
    }
    taskScheduler.handle(TaskSchedulerEventDAGStarted(dagId))
    daemonVertexProxyMap.foreach {
      case (vertexName, daemonVertexProxy) =>
        daemonVertexProxy.notifyDagJoining(daemonVertexMap)
    }
  }

  /**
   * The order is the reverse of joining: proxies first, then the scheduler, then membership
   * removal. If reuse is already closed and this was the last DAG, the finished event is sent
   * while the monitor is still held.
   */
  override def notifyDagLeaving(dagId: DAGID): Unit = {
    LOG.info(s"ContainerGroup.notifyDagLeaving(): $name $dagId")
    daemonVertexProxyMap.foreach {
      case (vertexName, daemonVertexProxy) =>
        daemonVertexProxy.notifyDagLeaving(dagId)
    }
    taskScheduler.handle(TaskSchedulerEventDAGLeaving(dagId))
    synchronized {
      assert(memberDagIds.contains(dagId), s"$name $id $memberDagIds $dagId")
      memberDagIds -= dagId
      if (isFinished) {
        LOG.info(s"ContainerGroup terminates: $name, $id")
        notifyContainerGroupFinished()
      }
    }
  }

  override def notifyContainerGroupFinished(): Unit =
    taskScheduler.handle(TaskSchedulerEventContainerGroupFinished)

  /**
   * True once reuse is closed and no DAG remains, the state in which the group finishes.
   */
  private def isFinished: Boolean =
    !openForCrossDagReuse && memberDagIds.isEmpty

  /**
   * The caller's DAG must already have left. The loop waits only while the group is closed and
   * empty but the scheduler has not yet stopped; if the group is still open or has other members,
   * the call returns at once.
   */
  override def waitUntilCompleteForDag(dagId: DAGID): Unit = synchronized {
    assert(!memberDagIds.contains(dagId), s"$name $id $memberDagIds $dagId")

    while (!openForCrossDagReuse && memberDagIds.isEmpty && !isTaskSchedulerStopped) {
      wait()
    }
  }

  /**
   * The dispatcher is stopped outside the monitor; only the flag update and notifyAll, which wake
   * both wait loops, run under it.
   */
  override def stopTaskEventDispatcher(): Unit = {
    LOG.info(s"ContainerGroup TaskEventDispatcher stops: $name, $id")
    taskEventDispatcher.stopHandler()
    synchronized {
      isTaskSchedulerStopped = true
      notifyAll()
    }
  }

  /**
   * Creates one attempt per daemon task, in the map's iteration order rather than seed order.
   */
  override def createDaemonTaskAttempts(): Seq[DaemonTaskAttempt] = {
    daemonTasks.values.map(_.createDaemonTaskAttempt()).toSeq
  }
}

case object KillPolicyNoWait extends ContainerKillPolicy

case object KillPolicyWaitWorkerVertex extends ContainerKillPolicy

case object ResourceSchedulerTypeKubernetes extends ResourceSchedulerType

case object ResourceSchedulerTypeLocal extends ResourceSchedulerType

case object ResourceSchedulerTypeYarn extends ResourceSchedulerType
