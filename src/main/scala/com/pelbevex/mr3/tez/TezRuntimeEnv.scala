/*
 * Adapts a Tez-based runtime to the worker framework through three classes. TezContainerWorkerEnv
 * holds per-container state built once at construction: the Tez execution context, the
 * session-token metadata for each shuffle service, a shared executor, an object registry and DAG
 * shutdown hooks kept under one lock. TezRuntimeTaskEnv holds one task's memory distributor and a
 * concurrent map from Tez inputs to their wrappers, and is emptied by close. TezRuntimeEnv is the
 * factory that builds both environments, passes plugin, input, output and processor creation to
 * Tez helpers, and writes shuffle service data into the container environment. It also lists local
 * paths to check or delete, and converts user-code events to and from protobuf.
 */
package com.pelbevex.mr3.tez

import java.io.IOException
import java.nio.ByteBuffer
import java.util
import java.util.concurrent.ConcurrentHashMap

import scala.concurrent.ExecutionContextExecutorService
import scala.collection.JavaConverters._
import scala.util.Try

import com.pelbevex.mr3.MessageAPI.{UserCodeEventProto => Proto}
import com.pelbevex.mr3.api._
import com.pelbevex.mr3.api.dag.{DaemonVertexManagerEvent, EdgeManagerPlugin, EdgeManagerPluginDescriptor,
  InputInitializer, LeafOutput, OutputCommitter, RootInput, VertexManager, VertexManagerPluginDescriptor,
  WorkerVertexManagerEvent}
import com.pelbevex.mr3.common.CommonUtils
import com.pelbevex.mr3.common.security.TokenCache
import com.pelbevex.mr3.container.ContainerID
import com.pelbevex.mr3.dag.TaskAttemptEventInputReadError
import com.pelbevex.mr3.tez.shufflehandler.ShuffleHandlerDaemonProcessor
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{LocalDirAllocator, Path}
import org.apache.hadoop.io.DataInputByteBuffer
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.util.AuxiliaryServiceHelper
import org.apache.tez.common.{TezSharedExecutor, TezUtils}
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.runtime.api.events._
import org.apache.tez.runtime.api.impl.ExecutionContextImpl
import org.apache.tez.runtime.common.resources.MemoryDistributor
import org.apache.tez.runtime.library.common.shuffle.ShuffleUtils
import org.apache.tez.runtime.{api => tez}

import com.pelbevex.mr3.api.common.{LogicalInputSourceMetaData, LogicalOutputSourceMetaData, MR3Conf, MR3Constants}
import com.pelbevex.mr3.api.worker._
import com.pelbevex.mr3.worker.ContainerWorker.{containerDaemonShuffleServiceId, containerUseDaemonShuffleHandler}

/**
 * Fields are set in declaration order at construction, so containerId and its checks come before
 * tezExecutionContext, which reads it; a bad CONTAINER_ID makes the constructor throw
 * IllegalArgumentException before anything else is built.
 */
@coop.plausible.nx.UncheckedExceptions
class TezContainerWorkerEnv(mr3Conf: MR3Conf, credentials: Credentials,
    containerEnv: util.Map[String, String],
    val runExecutionContext: ExecutionContextExecutorService,
    val isInKubernetes: Boolean
  ) extends ContainerWorkerEnv {

  import com.pelbevex.mr3.worker.ContainerWorker.LOG

  /**
   * Read from the passed containerEnv map, not from System.getenv, unlike the host names below.
   */
  val containerId = containerEnv.get(ApplicationConstants.Environment.CONTAINER_ID.name)
  require(containerId != null && containerId.length > 0,
    "Environment.CONTAINER_ID should be set")
  require(containerId.startsWith(ContainerID.prefixInContainerWorkerEnv),
    s"Environment.CONTAINER_ID should start with ${ContainerID.prefixInContainerWorkerEnv}")

  /**
   * The worker mode chooses where the host name comes from: local mode asks the JVM, YARN and
   * Kubernetes read NM_HOST, and only Kubernetes also passes a physical host. A mode value outside
   * these three throws MatchError at construction.
   */
  private[tez] val tezExecutionContext: tez.ExecutionContext = {
    mr3Conf.getAmWorkerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL =>
        // If the local host lookup throws, Try falls back to the loopback address string instead
        // of failing construction.
        val hostName = Try(java.net.InetAddress.getLocalHost.getHostName).getOrElse("127.0.0.1")
        new TezExecutionContext(hostName, null, containerId)

      case MR3Constants.MR3_WORKER_MODE_YARN =>
        val hostName = System.getenv(ApplicationConstants.Environment.NM_HOST.name)
        new TezExecutionContext(hostName, null, containerId)

      case MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        val hostName = System.getenv(ApplicationConstants.Environment.NM_HOST.name)
        var physicalHost = System.getenv(MR3Constants.PHYSICAL_HOST_ENV_VAR)
        if (physicalHost == null || physicalHost.length == 0) {
          // an unset or empty physical host is passed as null
          physicalHost = null
        }
        new TezExecutionContext(hostName, physicalHost, containerId)
    }
  }

  /**
   * Maps each shuffle service ID to the serialized session token; with no session token in the
   * credentials the map is empty. Example: non-Tez handler, daemon flag "1" and service ID "d"
   * give two keys, "mapreduce_shuffle" and "d", both holding the same byteBuffer object.
   */
  private[tez] val serviceConsumerMetaData: Map[String, ByteBuffer] = {
    val sessionToken = TokenCache.getSessionToken(credentials)
    if (sessionToken == null) {
      Map.empty
    }
    else {
      val byteBuffer = CommonUtils.convertJobTokenToBytes(sessionToken)

      // With the Tez ShuffleHandler configured there is no base entry, so only a daemon entry (if
      // any) is added below.
      val shuffleMap: Map[String, ByteBuffer] = if (ShuffleUtils.isTezShuffleHandler(mr3Conf.toHadoopConf)) {
        Map.empty
      } else {
        // add mapreduce_shuffle if Tez ShuffleHandler is not used
        val defaultShuffleHandlerServiceId = TezCompat.shuffleServiceId(mr3Conf.toHadoopConf)
        // Any service ID other than exactly "mapreduce_shuffle" trips this assert when assertions
        // are enabled.
        assert(defaultShuffleHandlerServiceId != null &&
          defaultShuffleHandlerServiceId == "mapreduce_shuffle")

        Map(defaultShuffleHandlerServiceId -> byteBuffer)
      }

      val useDaemonShuffleHandler =
        // An absent variable counts as 0; a present but non-numeric value throws
        // NumberFormatException during construction.
        Option(containerEnv.get(containerUseDaemonShuffleHandler)).map(_.toInt).getOrElse(0)
      // In Kubernetes the daemon entry is added even when the flag is 0; a missing service ID
      // variable then yields the empty-string key.
      if (useDaemonShuffleHandler > 0 || isInKubernetes) {
        val daemonShuffleHandlerServiceId: String =
          Option(containerEnv.get(containerDaemonShuffleServiceId)).getOrElse("")
        shuffleMap + (daemonShuffleHandlerServiceId -> byteBuffer)
      } else {
        shuffleMap
      }
    }
  }

  /**
   * Stopped only by shutdown(), which calls shutdownNow.
   */
  private[tez] val sharedExecutor = new TezSharedExecutor(mr3Conf.toHadoopConf)

  // one registry per container, so objects cached by one task are found by later tasks
  private[tez] val objectRegistry = new org.apache.tez.runtime.common.objectregistry.ObjectRegistryImpl()

  // DAGID -> (actual shutdown hook, vertex shutdown hook)
  private[this] val shutdownHooks =
    // Every read and write goes through shutdownHooks.synchronized, since the mutable map itself
    // has no locking.
    scala.collection.mutable.Map.empty[Int, (Runnable, VertexShutdown)]

  /**
   * Stops only the shared executor; DAG and vertex hooks left in shutdownHooks are not run here.
   */
  def shutdown(): Unit = {
    sharedExecutor.shutdownNow()
  }

  /**
   * Removes the entry before running its DAG hook, so a second call for the same DAG only logs a
   * warning. The hook runs while holding the lock, so concurrent registrations or vertex shutdowns
   * wait until it returns.
   */
  def shutdownDag(dagIdId: Int): Unit = {
    shutdownHooks.synchronized {
      shutdownHooks.remove(dagIdId) match {
        case Some(x: (Runnable, VertexShutdown)) =>
          LOG.info(s"Calling the shutdown hook for DAGID: $dagIdId")
          x._1.run()

        case None =>
          LOG.warn(s"No shutdown hook for DAGID: $dagIdId")
      }
    }
  }

  /**
   * Unlike shutdownDag, the entry stays, so the vertex hook can run for many vertices and the DAG
   * hook later; a null vertex hook is skipped without a log line.
   */
  def shutdownVertex(dagIdId: Int, vertexIdId: Int): Unit = {
    shutdownHooks.synchronized {
      shutdownHooks.get(dagIdId) match {
        case Some(x: (Runnable, VertexShutdown)) =>
          if (x._2 != null) {
            LOG.info(s"Calling the shutdown hook for VertexID: $dagIdId, $vertexIdId")
            x._2.run(vertexIdId)
          }
        case None =>
          LOG.warn(s"No shutdown hook for VertexID: $dagIdId, $vertexIdId")
      }
    }
  }

  /**
   * The first registration for a DAG wins; later calls are ignored until shutdownDag removes the
   * entry, so hooks cannot be replaced in place.
   */
  private[tez] def setDagShutdownHook(dagIdId: Int,
      hook: Runnable, vertexHook: VertexShutdown): Unit = {

    shutdownHooks.synchronized {
      if (!shutdownHooks.isDefinedAt(dagIdId)) {
        LOG.info(s"Adding shutdown hooks for DAGID: $dagIdId")
        shutdownHooks += (dagIdId -> (hook, vertexHook))
      }
    }
  }
}

/**
 * Per-task environment; requestMemory is routed to the distributor, initialize makes its
 * allocations, and close drops the distributor and clears the input map.
 */
class TezRuntimeTaskEnv(
    taskRunnerContext: TaskRunnerContext,
    taskSpec: TaskSpec,
    val taskUgi: UserGroupInformation) extends RuntimeTaskEnv {

  /**
   * Option turns a null result from createMemoryDistributor into None, making requestMemory and
   * initialize no-ops; close also sets None, so later requests are dropped.
   */
  private[tez] var memoryDistributor: Option[MemoryDistributor] = Option(
    TezCompat.createMemoryDistributor(
      taskSpec.inputSpecs.length,
      taskSpec.outputSpecs.length,
      taskRunnerContext.mr3Conf.toHadoopConf,
      taskRunnerContext.taskHeapMemoryBytes))

  /**
   * ConcurrentHashMap rejects null keys and values with NullPointerException, and get returns null
   * for an input not stored.
   */
  private[this] val inputMap = new ConcurrentHashMap[tez.Input, ConvertLogicalInput]

  private[tez] def requestMemory(size: Long,
      callback: tez.MemoryUpdateCallback,
      taskContext: tez.TaskContext,
      entityDescriptor: EntityDescriptor): Unit = {

    // The entity descriptor is converted to its Tez form before reaching the distributor.
    memoryDistributor.foreach(_.requestMemory(size, callback, taskContext,
      Convert.toTez(entityDescriptor)))
  }

  private[tez] def inputMapGet(input: tez.Input): ConvertLogicalInput = {
    // Returns null, not an Option, when the input was never put or was removed.
    inputMap.get(input)
  }

  private[tez] def inputMapPut(input: tez.Input, logicalInput: ConvertLogicalInput): Unit =  {
    inputMap.put(input, logicalInput)
  }

  private[tez] def inputMapRemove(input: tez.Input): Unit = {
    inputMap.remove(input)
  }

  override def initialize(): Unit = {
    // Calls makeInitialAllocations on the distributor to answer the memory requests already made
    // through requestMemory.
    memoryDistributor.foreach(_.makeInitialAllocations())
  }

  override def close(): Unit = {
    memoryDistributor = None
    inputMap.clear()
  }
}

/**
 * Stateless apart from the shared LOG, so each method works only from its arguments.
 */
private[tez] class TezRuntimeEnv extends RuntimeEnv {

  import com.pelbevex.mr3.worker.ContainerWorker.LOG

  override def initializeLocalDirs(mr3Conf: MR3Conf, localDirs: Array[String]): Unit = {
    // The allocator's context name must equal the property set on the next lines, because the
    // allocator reads its directories from that key in the conf it is given.
    val localDirAllocator = new LocalDirAllocator("tez.runtime.framework.local.dirs")

    val conf = mr3Conf.toHadoopConf
    conf.setStrings("tez.runtime.framework.local.dirs", localDirs: _*)

    // Looks up "." under every configured directory; the result is only logged, so this serves to
    // validate and report the directories.
    val allLocalPaths = localDirAllocator.getAllLocalPathsToRead(".", conf)
    for (localPath <- allLocalPaths.asScala) {
      LOG.info(s"LocalDirAllocator localPath: $localPath")
    }
  }

  /**
   * Unlike TezContainerWorkerEnv.serviceConsumerMetaData, this yields at most one entry and never
   * a daemon shuffle entry; with the Tez handler or without a session token the map is empty.
   */
  override def getServiceConsumerMetaData(credentials: Credentials,
      conf: Configuration): Map[String, ByteBuffer] = {

    if (ShuffleUtils.isTezShuffleHandler(conf)) {
      Map.empty
    } else {
      val shuffleHandlerServiceId = TezCompat.shuffleServiceId(conf)
      Option(TokenCache.getSessionToken(credentials)).map { sessionToken =>
        val byteBuffer = CommonUtils.convertJobTokenToBytes(sessionToken)
        (shuffleHandlerServiceId, byteBuffer)
      }.toMap
    }
  }

  /**
   * Returns (paths to check, paths to delete). Example: dirs /a and /b, DAG 3, Tez handler: check
   * /a and /b, delete /a/dag_3 and /b/dag_3; otherwise check /a, /b, /a/output and /b/output and
   * delete nothing.
   */
  override def getLocalPathsToCheckDelete(localDirs: Array[String], dagIdId: Int,
      conf: Configuration): (Array[Path], Array[Path]) = {

    if (ShuffleUtils.isTezShuffleHandler(conf)) {
      // check each local directory
      val pathsToCheck = localDirs.map(new Path(_))

      // delete dag_[dag_id] under each local directory
      val pathsToDelete = localDirs.map { localDir => new Path(localDir, s"dag_$dagIdId") }
      (pathsToCheck, pathsToDelete)
    } else {
      // check each local directory and its output subdirectory
      val pathsToCheck = localDirs.map(new Path(_)) ++ localDirs.map { localDir =>
        new Path(localDir, "output")
      }
      // nothing to delete
      val pathsToDelete = Array.empty[Path]
      (pathsToCheck, pathsToDelete)
    }
  }

  override def getVertexLocalPathToDelete(localDirs: Array[String], dagIdId: Int,
      containerId: String, vertexIdId: Int,
      conf: Configuration): Array[Path] = {

    if (ShuffleUtils.isTezShuffleHandler(conf)) {
      // delete dag_[dag_id]/[container_id]/vertex_[vertex_id] under each local directory
      val containerIdPath = new Path(s"dag_$dagIdId", containerId)
      // Example: dir /a, DAG 3, container c1, vertex 5 gives /a/dag_3/c1/vertex_5.
      val vertexIdIdPath = new Path(containerIdPath, s"vertex_$vertexIdId")
      localDirs.map(new Path(_, vertexIdIdPath))
    } else {
      // Without the Tez handler, per-vertex deletion is skipped entirely.
      Array.empty
    }
  }

  override def getEnvForServiceProviderMetaDataInLocalWorkerMode(
      conf: Configuration): Map[String, String] = {

    // Local worker mode has no node manager to publish service data, so a 4-byte integer 0 is
    // stored under the shuffle service ID instead of a real port.
    val env = new util.HashMap[String, String]()
    val shuffleHandlerServiceId = TezCompat.shuffleServiceId(conf)
    AuxiliaryServiceHelper.setServiceDataIntoEnv(shuffleHandlerServiceId,
      ByteBuffer.allocate(4).putInt(0), env)

    env.asScala.toMap
  }

  override def updateEnvForServiceProviderMetaData(
      containerEnv: util.Map[String, String], isInKubernetes: Boolean, mr3Conf: MR3Conf): Unit = {
    // Parsing matches serviceConsumerMetaData: absent means 0, non-numeric throws
    // NumberFormatException.
    val useDaemonShuffleHandler: Int =
      Option(containerEnv.get(containerUseDaemonShuffleHandler)).map(_.toInt).getOrElse(0)
    val daemonShuffleHandlerServiceId: String =
      Option(containerEnv.get(containerDaemonShuffleServiceId)).getOrElse("")

    // The daemon flag takes precedence over Kubernetes; only when neither applies is the Hadoop
    // shuffle port re-read and written back.
    if (useDaemonShuffleHandler > 0) {
      setServiceProviderMetaDataEmpty(daemonShuffleHandlerServiceId, containerEnv)
    } else if (isInKubernetes) {
      setServiceProviderMetaDataForK8sShuffleHandlerProcess(daemonShuffleHandlerServiceId,
        containerEnv, mr3Conf)
    } else {
      // In this branch no daemon service ID may be set; an assert, not a require, so it is checked
      // only with assertions enabled.
      assert(daemonShuffleHandlerServiceId != null && daemonShuffleHandlerServiceId == "")

      // auxiliary service data for mapreduce_shuffle should already be in containerEnv
      val hadoopShuffleService = "mapreduce_shuffle"
      val metaData = AuxiliaryServiceHelper.getServiceDataFromEnv(hadoopShuffleService, containerEnv)
      // Fails with IllegalArgumentException when the environment carries no data for
      // mapreduce_shuffle.
      require(metaData != null, s"Service data should be set for $hadoopShuffleService")

      val port = getHadoopShufflePortInServiceData(metaData)
      LOG.info(s"Hadoop shuffle port: $port")
      setServiceProviderMetaDataForHadoopShuffleHandler(hadoopShuffleService, containerEnv, port)
    }
  }

  /**
   * Reads the first four bytes as a big-endian int; a buffer shorter than four bytes makes readInt
   * throw EOFException.
   */
  private def getHadoopShufflePortInServiceData(metaData: ByteBuffer): Int = {
    val in = new DataInputByteBuffer()
    try {
      in.reset(metaData)
      in.readInt()
    } finally {
      in.close()
    }
  }

  private def setServiceProviderMetaDataEmpty(serviceId: String,
      containerEnv: util.Map[String, String]): Unit = {
    // A zero-length buffer marks the service as present without any port data.
    val metaData = ByteBuffer.wrap(new Array[Byte](0))
    AuxiliaryServiceHelper.setServiceDataIntoEnv(serviceId, metaData, containerEnv)
  }

  @throws[IOException]
  private def setServiceProviderMetaDataForK8sShuffleHandlerProcess(
      serviceId: String,
      containerEnv: util.Map[String, String], mr3Conf: MR3Conf): Unit = {
    // Example: "13562, 13563," trims and drops the empty piece, giving two ports and an 8-byte
    // buffer; an empty setting gives zero ports and a zero-length buffer, and a non-numeric piece
    // throws NumberFormatException.
    val ports = mr3Conf.getK8sShuffleProcessPorts.split(",").map(_.trim).
      filter(_.nonEmpty).map(_.toInt).toSeq
    val metaData = ByteBuffer.allocate(ports.length * 4)
    ports.foreach(metaData.putInt(_))
    AuxiliaryServiceHelper.setServiceDataIntoEnv(serviceId, metaData, containerEnv)

    // Round-trip check that the stored data holds exactly four bytes per port.
    assert(AuxiliaryServiceHelper.getServiceDataFromEnv(serviceId,
      containerEnv).limit() == ports.length * 4)
  }

  @throws[IOException]
  private def setServiceProviderMetaDataForHadoopShuffleHandler(serviceId: String,
      containerEnv: util.Map[String, String], port: Int): Unit = {
    // Stores the port read from the existing mapreduce_shuffle data back as a single 4-byte int.
    val metaData = ByteBuffer.allocate(4)
    metaData.putInt(port)
    AuxiliaryServiceHelper.setServiceDataIntoEnv(serviceId, metaData, containerEnv)

    assert(AuxiliaryServiceHelper.getServiceDataFromEnv(serviceId, containerEnv).limit() == 4)
  }

  override def getEdgeManagerPlugin(edge: EdgeRuntime, descriptor: EdgeManagerPluginDescriptor)
    : EdgeManagerPlugin = {

    // This and the following factory methods only forward to the matching Tez helper objects,
    // adding no state of their own.
    TezEdgeManagerPlugin.getPlugin(edge, descriptor)
  }

  override def getInputInitializer(vertex: WorkerVertexRuntime,
      input: RootInput,
      runContext: DAGAppContext,
      rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer = {

    TezInputInitializer.getInputInitializer(vertex, input, runContext, rootInputInitializerManager)
  }

  override def getWorkerVertexManager(vertex: WorkerVertexRuntime,
      runContext: DAGAppContext,
      pluginDescriptor: VertexManagerPluginDescriptor
    ): VertexManager[WorkerVertexManagerEvent] = {

    TezVertexManager.createWorkerVertexManager(vertex, runContext, pluginDescriptor)
  }

  override def getDaemonVertexManager(vertex: DaemonVertexRuntime,
      runContext: DAGAppContext,
      pluginDescriptor: VertexManagerPluginDescriptor
    ): VertexManager[DaemonVertexManagerEvent] = {

    TezVertexManager.createDaemonVertexManager(vertex, pluginDescriptor)
  }

  override def getOutputCommitter(vertex: WorkerVertexRuntime,
      output: LeafOutput,
      runContext: DAGAppContext): OutputCommitter = {

    TezOutputCommitter.getOutputCommitter(vertex, output, runContext)
  }

  override def createContainerWorkerEnv(mr3Conf: MR3Conf, credentials: Credentials,
    containerEnv: util.Map[String, String],
    runExecutionContext: ExecutionContextExecutorService,
    isInKubernetes: Boolean): TezContainerWorkerEnv = {

    new TezContainerWorkerEnv(mr3Conf, credentials, containerEnv,
      runExecutionContext, isInKubernetes)
  }

  override def createRuntimeTaskEnv(taskRunnerContext: TaskRunnerContext,
      taskSpec: TaskSpec, taskAttemptId: TaskAttemptID,
      taskUgi: UserGroupInformation): TezRuntimeTaskEnv = {

    new TezRuntimeTaskEnv(taskRunnerContext, taskSpec, taskUgi)
  }

  override def getLogicalInput(runtimeTaskContext: RuntimeTaskContext,
      inputCounters: TezCounters,
      inputSpec: InputSpec, inputIndex: Int, metaData: LogicalInputSourceMetaData): LogicalInput = {

    TezLogicalInput.getLogicalInput(runtimeTaskContext, inputCounters,
      inputSpec, inputIndex, metaData)
  }

  override def getLogicalOutput(runtimeTaskContext: RuntimeTaskContext,
      outputCounters: TezCounters,
      outputSpec: OutputSpec, outputIndex: Int,
      srcMetaData: LogicalOutputSourceMetaData): LogicalOutput = {

    TezLogicalOutput.getLogicalOutput(runtimeTaskContext, outputCounters,
      outputSpec, outputIndex, srcMetaData)
  }

  override def getMergedLogicalInput(runtimeTaskContext: RuntimeTaskContext,
      groupInputSpec: GroupInputSpec,
      componentLogicalInputs: List[LogicalInput]): MergedLogicalInput = {

    TezMergedLogicalInput.getMergedLogicalInput(runtimeTaskContext, groupInputSpec,
      componentLogicalInputs)
  }

  override def getProcessor(runtimeTaskContext: RuntimeTaskContext,
      vertexCounters: TezCounters): Processor = {

    // The processor class is taken from the vertex-common part of the task spec, so every task of
    // a vertex gets the same class.
    val className = runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor.className
    TezProcessor.getProcessor(runtimeTaskContext, vertexCounters, className)
  }

  //
  // Communication between DAGAppMaster and ContainerWorker
  //

  override def daemonTaskAttemptStopRequestEvent: EventToProcessor = {
    // Always the shared singleton, which decodeProto also returns, so both sides see the same
    // instance.
    TaskAttemptStopRequestEvent.INSTANCE
  }

  override def daemonTaskAttemptDagJoiningEvent(dagId: DAGID): EventToProcessor = {
    // Only the integer part of the DAGID is carried; the joining and leaving events are encoded
    // and decoded by value.
    new TaskAttemptDAGJoiningEvent(dagId.id)
  }

  override def daemonTaskAttemptDagLeavingEvent(dagId: DAGID): EventToProcessor = {
    new TaskAttemptDAGLeavingEvent(dagId.id)
  }

  override def getInputFailedEvent(version: Int): RuntimeEnv.RouteEvent  = {
    // Built with target index -1 and the given version, then encoded straight to protobuf.
    val inputFailedEvent = InputFailedEvent.create(-1, version)
    encodeProto(InputFailedUserCodeEvent(inputFailedEvent))
  }

  override def isTaskAttemptOutput(routeEvent: RuntimeEnv.RouteEvent,
    expectedVersion: Int): Boolean = {

    // True only for a data movement event whose version equals expectedVersion; every other event
    // type is false.
    routeEvent.getEventType match {
      case Proto.EventType.DATA_MOVEMENT_EVENT =>
        routeEvent.getDataMovementEvent.getVersion == expectedVersion
      case _ =>
        false
    }
  }

  //
  // encode/decode Protobuf
  //

  override def encodeProto(event: UserCodeEvent): Proto = {
    // Sets the matching event type and payload for each case; the stop request carries a type
    // alone. For EmptyUserCodeEvent, with assertions disabled, the result falls through to
    // RuntimeEnv.emptyUserCodeEvent.
    event match {
      case InputDataInformationUserCodeEvent(e) =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.INPUT_DATA_INFORMATION_EVENT)
          .setInputDataInformationEvent(TezUserCodeEvent.encode(e))
        builder.build()

      case InputInitializerUserCodeEvent(e) =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.INPUT_INITIALIZER_EVENT)
          .setInputInitializerEvent(TezUserCodeEvent.encode(e))
        builder.build()

      case VertexManagerUserCodeEvent(e) =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.VERTEX_MANAGER_USER_CODE_EVENT)
          .setVertexManagerUserCodeEvent(TezUserCodeEvent.encode(e))
        builder.build()

      case DataMovementUserCodeEvent(e) =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.DATA_MOVEMENT_EVENT)
          .setDataMovementEvent(TezUserCodeEvent.encode(e))
        builder.build()

      case CustomProcessorUserCodeEvent(e) =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.CUSTOM_PROCESSOR_EVENT)
          .setCustomProcessorEvent(TezUserCodeEvent.encode(e))
        builder.build()

      case InputFailedUserCodeEvent(e) =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.INPUT_FAILED_EVENT)
          .setInputFailedEvent(TezUserCodeEvent.encode(e))
        builder.build()

      // This and the next three cases match on the event's class rather than on a wrapper
      // extractor.
      case e: TaskAttemptEventInputReadError =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.TASK_ATTEMPT_EVENT_INPUT_READ_ERROR)
          .setTaskAttemptEventInputReadError(TezUserCodeEvent.encode(e))
        builder.build()

      case _: TaskAttemptStopRequestEvent =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.TASK_ATTEMPT_STOP_REQUEST_EVENT)
        builder.build()

      case e: TaskAttemptDAGJoiningEvent =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.TASK_ATTEMPT_DAG_JOINING_EVENT)
          .setTaskAttemptDagJoiningEvent(TezUserCodeEvent.encode(e))
        builder.build()

      case e: TaskAttemptDAGLeavingEvent =>
        val builder = Proto.newBuilder()
        builder.setEventType(Proto.EventType.TASK_ATTEMPT_DAG_LEAVING_EVENT)
          .setTaskAttemptDagLeavingEvent(TezUserCodeEvent.encode(e))
        builder.build()

      case EmptyUserCodeEvent =>
        assert(false)
        RuntimeEnv.emptyUserCodeEvent
    }
  }

  /**
   * Reverses encodeProto: the read-error, joining and leaving payloads decode directly to their
   * event types without a wrapper, and an event type not listed throws MatchError.
   */
  override def decodeProto(proto: Proto): UserCodeEvent = {
    proto.getEventType match {
      case Proto.EventType.INPUT_DATA_INFORMATION_EVENT =>
        InputDataInformationUserCodeEvent(TezUserCodeEvent.decode(proto.getInputDataInformationEvent))

      case Proto.EventType.INPUT_INITIALIZER_EVENT =>
        InputInitializerUserCodeEvent(TezUserCodeEvent.decode(proto.getInputInitializerEvent))

      case Proto.EventType.VERTEX_MANAGER_USER_CODE_EVENT =>
        VertexManagerUserCodeEvent(TezUserCodeEvent.decode(proto.getVertexManagerUserCodeEvent))

      case Proto.EventType.DATA_MOVEMENT_EVENT =>
        DataMovementUserCodeEvent(TezUserCodeEvent.decode(proto.getDataMovementEvent))

      case Proto.EventType.CUSTOM_PROCESSOR_EVENT =>
        CustomProcessorUserCodeEvent(TezUserCodeEvent.decode(proto.getCustomProcessorEvent))

      case Proto.EventType.INPUT_FAILED_EVENT =>
        InputFailedUserCodeEvent(TezUserCodeEvent.decode(proto.getInputFailedEvent))

      case Proto.EventType.TASK_ATTEMPT_EVENT_INPUT_READ_ERROR =>
        TezUserCodeEvent.decode(proto.getTaskAttemptEventInputReadError)

      case Proto.EventType.TASK_ATTEMPT_STOP_REQUEST_EVENT =>
        // Decoding to the shared instance keeps the stop request a singleton across encode and
        // decode.
        TaskAttemptStopRequestEvent.INSTANCE // singleton

      case Proto.EventType.TASK_ATTEMPT_DAG_JOINING_EVENT =>
        TezUserCodeEvent.decode(proto.getTaskAttemptDagJoiningEvent)

      case Proto.EventType.TASK_ATTEMPT_DAG_LEAVING_EVENT =>
        TezUserCodeEvent.decode(proto.getTaskAttemptDagLeavingEvent)

      case Proto.EventType.EMPTY_USER_CODE_EVENT =>
        EmptyUserCodeEvent
    }
  }

  override def getShuffleHandlerSpec(conf: Configuration):
    (String, String, String, UserPayload) = {

    val className = classOf[ShuffleHandlerDaemonProcessor].getName
    // The payload is the whole Hadoop conf serialized as a read-only buffer, built with 0 as the
    // second constructor argument.
    val userPayload = new UserPayload(
      TezUtils.createByteStringFromConf(conf).asReadOnlyByteBuffer, 0)

    ("ShuffleHandlerDAG", "ShufflehandlerVertex", className, userPayload)
  }
}
