/*
 * Defines the contract between the MR3 core and a pluggable runtime implementation. RuntimeEnv is
 * the factory side: it produces edge managers, input initializers, vertex managers, output
 * committers, worker environments, task inputs and outputs, and processors. The VertexRuntime,
 * EdgeRuntime, DAGAppContext and RootInputInitializerManagerRuntime traits are the views the core
 * passes to those plugins. Events cross the boundary as UserCodeEventProto messages: an
 * implementation supplies encodeProto and decodeProto, and the final write and read methods frame
 * those bytes with a length prefix.
 */
package com.pelbevex.mr3.api

import java.io._
import java.nio.ByteBuffer
import java.util

import com.pelbevex.mr3.MessageAPI
import com.pelbevex.mr3.MessageAPI.UserCodeEventProto
import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.api.dag._
import com.pelbevex.mr3.api.worker._
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.scheduler.ContainerLocationProvider
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.records._
import org.apache.tez.common.counters.TezCounters

import scala.concurrent.ExecutionContextExecutorService

/**
 * Sealed, so within this file DaemonVertexRuntime and WorkerVertexRuntime are its only direct
 * subtypes; its members are the part both share, such as the UGI and the execution context that
 * vertex-manager code runs under.
 */
sealed trait VertexRuntime {
  /**
   * The logic name of this Vertex in the user DAG
   */
  def seedName: String

  def dagUgi: UserGroupInformation

  def dagExecutionContext: ExecutionContextExecutorService

  def sendEventFromVertexManagerToVertexManager(events: Iterable[EventToVertexManager]): Unit

  def sendEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]): Unit

  /**
   * Report a fatal error to the runtime by VertexManagerPlugin.
   */
  def notifyVertexManagerUserCodeError(cause: Exception): Unit
}

/**
 * Adds nothing to VertexRuntime; getDaemonVertexManager takes this type, so a daemon vertex
 * manager sees only the shared members.
 */
trait DaemonVertexRuntime extends VertexRuntime

/**
 * Richer view passed to worker vertex managers, input initializers and output committers: task
 * counts, inputs, edges, and the reconfigure and scheduling calls a vertex manager uses to reshape
 * and launch the vertex.
 */
trait WorkerVertexRuntime extends VertexRuntime {
  def vertexId: VertexID

  def taskResource: MR3Resource

  def getNumTasks: Int

  def getInitialNumTasksInDefined: Int

  def dagInputExecutionContext: ExecutionContextExecutorService

  def rootInputDescriptors: Map[String, RootInput]

  def groupInputSpecs: List[GroupInputSpec]

  def dagId: DAGID

  def dagName: String

  def dagConf: MR3Conf

  def getInputVertexEdgeProperties: Map[String, EdgeProperty]

  def getOutputVertexEdgeProperties: Map[String, EdgeProperty]

  def registerForVertexStateUpdates(
      vertexName: String,
      updates: Set[VertexStateUpdate],
      listener: VertexStateUpdateListener): Unit

  /**
   * The four reconfigure variants all take a parallelism and an optional location hint and differ
   * only in which maps they carry: source edge properties, input spec updates, both, or edge
   * manager plugin descriptors with root input updates; each may throw AMEdgeManagerException.
   */
  @throws[AMEdgeManagerException]
  def reconfigureVertexWithSourceEdgePropertyInputSpecUpdate(
      parallelism: Int,
      vertexLocationHint: Option[VertexLocationHint],
      sourceEdgeProperties: Map[String, EdgeProperty],
      newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit

  @throws[AMEdgeManagerException]
  def reconfigureVertexWithSourceEdgeProperty(
      parallelism: Int,
      vertexLocationHint: Option[VertexLocationHint],
      sourceEdgeProperties: Map[String, EdgeProperty]): Unit

  @throws[AMEdgeManagerException]
  def reconfigureVertexWithInputSpecUpdate(
      parallelism: Int,
      vertexLocationHint: Option[VertexLocationHint],
      newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit

  @throws[AMEdgeManagerException]
  def reconfigureVertexWithSourceEdgeManagerPluginDescriptor(
      parallelism: Int,
      vertexLocationHint: Option[VertexLocationHint],
      sourceEdgeManagers: Map[String, EdgeManagerPluginDescriptor],
      newRootInputSpecUpdates: Map[String, InputSpecUpdate]): Unit

  def scheduleTasksWithLocationHints(taskWithLocationHints: List[TaskWithLocationHint]): Unit

  def setVertexLocationHint(vertexLocationHint: VertexLocationHint): Unit

  def sendEventFromVertexManagerToLogicalInput(
      events: Iterable[EventFromVertexManagerToLogicalInput],
      inputName: String): Unit

  def sendEventToProcessor(events: Iterable[EventToProcessor], taskIndex: Int): Unit

  def addCounters(tezCounters: TezCounters): Unit

  def canReduceParallelism: Boolean

  def hasOneToOneOutputEdge: Boolean

  def containerLocationProvider: ContainerLocationProvider
}

/**
 * Narrow callback passed to getInputInitializer so that a root input initializer can subscribe,
 * under its own input name, to state updates of a named vertex.
 */
trait RootInputInitializerManagerRuntime {
  def registerForVertexStateUpdates(
      inputName: String,
      vertexName: String,
      updates: Set[VertexStateUpdate]): Unit
}

/**
 * Cluster-wide and DAG-wide view, passed as the runContext argument to the initializer, vertex
 * manager and output committer factories below.
 */
trait DAGAppContext {
  /**
   * Get the total available resources in the cluster.
   */
  def clusterTotalResource: Resource

  /**
   * Get the number of current cluster nodes.
   * @return number of Nodes available in the cluster.
   */
  def numClusterNodes: Int

  /**
   * Get the application attempt Id for this DAG.
   */
  def appAttemptId: ApplicationAttemptId

  def getVertexNumTasks(vertexName: String): Int

  def getVertexStatistics(vertexName: String): Map[String, (Long, Long)]
}

/**
 * Edge view passed to getEdgeManagerPlugin, giving the task counts at both ends and the
 * destination's group input specs.
 */
trait EdgeRuntime {
  def srcVertexName: String

  def destVertexName: String

  def srcVertexNumTasks: Int

  def destVertexNumTasks: Int

  def destVertexInitialNumTasksInDefined: Int

  /**
   * The credentials for the entire DAG.
   */
  def dagUgi: UserGroupInformation

  def destVertexGroupInputSpecs: List[GroupInputSpec]
}

/**
 * The aliases name internal protobuf messages by role; note that TaskAttemptID here is
 * MessageAPI.IDProto, not the api TaskAttemptID trait, and RouteEvent is the same type as
 * UserCodeEventProto.
 */
object RuntimeEnv {
  // proto types which are part of internal protocol
  type TaskAttemptID = MessageAPI.IDProto

  type TaskSpec = com.pelbevex.mr3.api.TaskSpecAPI.TaskSpecProto

  type RouteEvent = MessageAPI.UserCodeEventProto
  /**
   * Built once and shared; protobuf messages are immutable, so every caller can use this same
   * instance as an event with no payload.
   */
  val emptyUserCodeEvent: RouteEvent =
    UserCodeEventProto.newBuilder()
        .setEventType(UserCodeEventProto.EventType.EMPTY_USER_CODE_EVENT)
        .build()
}

/**
 * An interface between MR3 AppMaster/Worker and runtime-specific implementation (e.g., Tez).
 *
 * This interface is only for internal use only by MR3 developers.
 */
trait RuntimeEnv {
  @throws[IOException]
  def initializeLocalDirs(mr3Conf: MR3Conf, localDirs: Array[String]): Unit

  def getServiceConsumerMetaData(credentials: Credentials, conf: Configuration): Map[String, ByteBuffer]

  def getLocalPathsToCheckDelete(
      localDirs: Array[String],
      dagIdId: Int,
      conf: Configuration): (Array[Path], Array[Path])

  /**
   * Narrower than getLocalPathsToCheckDelete: the paths are scoped to one container and one vertex
   * within the DAG.
   */
  def getVertexLocalPathToDelete(
      localDirs: Array[String],
      dagIdId: Int,
      containerId: String,
      vertexIdId: Int,
      conf: Configuration): Array[Path]

  def getEnvForServiceProviderMetaDataInLocalWorkerMode(conf: Configuration): Map[String, String]

  /**
   * Mutates the given Java map in place and returns nothing, unlike the local-worker variant
   * above, which returns a new Scala Map.
   */
  @throws[IOException]
  def updateEnvForServiceProviderMetaData(
      containerEnv: java.util.Map[String, String],
      isInKubernetes: Boolean,
      mr3Conf: MR3Conf): Unit

  /**
   * From here to getOutputCommitter are the factories the core uses to instantiate user plugins,
   * each given the matching runtime view defined above.
   */
  def getEdgeManagerPlugin(
      edge: EdgeRuntime,
      descriptor: EdgeManagerPluginDescriptor): EdgeManagerPlugin

  def getInputInitializer(
      vertex: WorkerVertexRuntime,
      input: RootInput,
      runContext: DAGAppContext,
      rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer

  def getWorkerVertexManager(
      vertex: WorkerVertexRuntime,
      runContext: DAGAppContext,
      pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[WorkerVertexManagerEvent]

  def getDaemonVertexManager(
      vertex: DaemonVertexRuntime,
      runContext: DAGAppContext,
      pluginDescriptor: VertexManagerPluginDescriptor): VertexManager[DaemonVertexManagerEvent]

  def getOutputCommitter(
      vertex: WorkerVertexRuntime,
      output: LeafOutput,
      runContext: DAGAppContext): OutputCommitter

  // for Worker

  /**
   * Create a runtime-specific environment for a worker.
   *
   * @param mr3Conf Configuration for MR3Runtime
   * @param credentials Credentials shared among running DAGs in the worker
   * @param containerEnv Map containing environment variables
   * @param runExecutionContext Global ExecutionContext
   * @param isInKubernetes Is the cluster managed by Kubernetes?
   * @return A runtime-specific environment for a worker
   */
  def createContainerWorkerEnv(
      mr3Conf: MR3Conf,
      credentials: Credentials,
      containerEnv: java.util.Map[String, String],
      runExecutionContext: ExecutionContextExecutorService,
      isInKubernetes: Boolean): ContainerWorkerEnv

  /**
   * Called per task attempt; taskSpec and taskAttemptId are the protobuf aliases from the
   * companion object.
   */
  def createRuntimeTaskEnv(
      taskRunnerContext: TaskRunnerContext,
      taskSpec: TaskSpec,
      taskAttemptId: TaskAttemptID,
      taskUgi: UserGroupInformation): RuntimeTaskEnv

  def getLogicalInput(
      runtimeTaskContext: RuntimeTaskContext,
      inputCounters: TezCounters,
      inputSpec: InputSpec,
      inputIndex: Int,
      metaData: LogicalInputSourceMetaData): LogicalInput

  def getLogicalOutput(
      runtimeTaskContext: RuntimeTaskContext,
      outputCounters: TezCounters,
      outputSpec: OutputSpec,
      outputIndex: Int,
      srcMetaData: LogicalOutputSourceMetaData): LogicalOutput

  /**
   * Combines inputs already created by getLogicalInput into one MergedLogicalInput described by
   * the group spec, so the component inputs must exist before this call.
   */
  def getMergedLogicalInput(
      runtimeTaskContext: RuntimeTaskContext,
      groupInputSpec: GroupInputSpec,
      componentLogicalInputs: List[LogicalInput]): MergedLogicalInput

  def getProcessor(
      runtimeTaskContext: RuntimeTaskContext,
      vertexCounters: TezCounters): Processor

  /**
   * These three build control events for a daemon task attempt: a stop request, and notices that a
   * DAG is joining or leaving, the latter two keyed by DAGID.
   */
  def daemonTaskAttemptStopRequestEvent: EventToProcessor

  def daemonTaskAttemptDagJoiningEvent(dagId: DAGID): EventToProcessor

  def daemonTaskAttemptDagLeavingEvent(dagId: DAGID): EventToProcessor

  /**
   * @param version is the number of failed execution attempt.
   */
  def getInputFailedEvent(version: Int): RuntimeEnv.RouteEvent

  /**
   * @param expectedVersion is the number of execution attempt which is allowed to generate output.
   */
  def isTaskAttemptOutput(routeEvent: RuntimeEnv.RouteEvent, expectedVersion: Int): Boolean

  /**
   * encodeProto and decodeProto are the conversions an implementation must supply; write, read,
   * encodeEvent and decodeEvent all go through them.
   */
  def encodeProto(event: UserCodeEvent): MessageAPI.UserCodeEventProto

  def decodeProto(proto: MessageAPI.UserCodeEventProto): UserCodeEvent

  @throws[IOException]
  final def write(out: DataOutput, event: UserCodeEvent): Unit = {
    val bytes = encodeProto(event).toByteArray
    out.writeInt(bytes.size)
    out.write(bytes)
  }

  @throws[IOException]
  final def read(in: DataInput): UserCodeEvent = {
    val size = in.readInt()
    val bytes = new Array[Byte](size)
    in.readFully(bytes)
    decodeProto(MessageAPI.UserCodeEventProto.parseFrom(bytes))
  }

  /**
   * Because RouteEvent aliases UserCodeEventProto, these two give the same conversions as
   * encodeProto and decodeProto by default; they are not final, so an implementation may override
   * them separately.
   */
  def encodeEvent(event: UserCodeEvent): RuntimeEnv.RouteEvent = encodeProto(event)

  def decodeEvent(proto: RuntimeEnv.RouteEvent): UserCodeEvent = decodeProto(proto)

  /** Return the local directory name, the port number, and optional attributes for the shuffle handler.
   */
  def getShuffleHandlerSpec(conf: Configuration): (String, String, String, UserPayload)
}
