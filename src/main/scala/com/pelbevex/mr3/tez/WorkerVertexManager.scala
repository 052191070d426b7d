/*
 * Hosts a Tez VertexManagerPlugin for a worker vertex. Building the manager creates a
 * WorkerVertexManagerPluginContext and instantiates the plugin by reflection. handle turns each
 * WorkerVertexManagerEvent into the matching plugin callback, run inside runUserCode. The plugin
 * context serves the plugin's calls by delegating to WorkerVertexRuntime and DAGAppContext and
 * converting Tez types with Convert, and the vertex state updates the plugin registers for come
 * back through handle. In debug mode, initialize and handle assert that the caller runs as the DAG
 * user.
 */
package com.pelbevex.mr3.tez

import java.util

import com.pelbevex.mr3.api.{DAGAppContext, TaskAttemptID, WorkerVertexRuntime}
import com.pelbevex.mr3.api.dag.{VertexManager, VertexManagerEventOnVertexReady,
  VertexManagerEventRootInputInitialized, VertexManagerEventSourceTaskCompleted,
  VertexManagerEventUserCodeEventReceived, VertexManagerPluginDescriptor, VertexStateUpdateEvent,
  VertexStateUpdateListener, WorkerVertexManagerEvent}
import com.pelbevex.mr3.api.dag.VertexManager.LOG
import com.pelbevex.mr3.common.{ReflectionUtils, Utils}
import org.apache.hadoop.yarn.api.records.Resource
import org.apache.tez.dag.api.{EdgeManagerPluginDescriptor, EdgeProperty, UserPayload, VertexLocationHint,
  VertexManagerPlugin, VertexManagerPluginContext}
import org.apache.tez.dag.api.event.VertexState
import org.apache.tez.dag.records.{TaskAttemptIdentifierImpl, TezDAGID, TezTaskAttemptID, TezTaskID, TezVertexID}
import org.apache.tez.runtime.api.{InputSpecUpdate, InputStatistics, OutputStatistics, TaskAttemptIdentifier,
  VertexStatistics}
import org.apache.tez.runtime.api.events.{CustomProcessorEvent, InputDataInformationEvent}

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContextExecutorService

/**
 * A state update of a vertex registered through the plugin context. It arrives on the notifier's
 * thread and is queued like the other events.
 */
case class VertexManagerEventVertexStateUpdated(event: VertexStateUpdateEvent) extends WorkerVertexManagerEvent

/** The vertex manager for worker vertices, running a Tez VertexManagerPlugin. */
abstract class WorkerVertexManager(
    protected val vertex: WorkerVertexRuntime,
    runContext: DAGAppContext,
    pluginDescriptor: VertexManagerPluginDescriptor
) extends VertexManager[WorkerVertexManagerEvent] {

  /**
   * Names the manager after the vertex's seedName.
   */
  override val name = s"WorkerVertexManager[${vertex.seedName}]"

  /**
   * Async work for this manager runs on the DAG's execution context.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService =
    vertex.dagExecutionContext

  /**
   * The plugin and its context are built while the manager is constructed, so a bad class name
   * fails at construction.
   */
  private val plugin = {
    val pluginContext = new WorkerVertexManagerPluginContext(vertex, runContext, pluginDescriptor,
      new VertexStateUpdateListener {
        def onVertexStateUpdated(event: VertexStateUpdateEvent): Unit =
          // State updates arrive on the notifier's thread and are re-entered through handle, like
          // any other event.
          handle(VertexManagerEventVertexStateUpdated(event))
      })
    ReflectionUtils.createClazzInstance(
      pluginDescriptor.className,
      Array(classOf[VertexManagerPluginContext]),
      Array(pluginContext)).asInstanceOf[VertexManagerPlugin]
  }

  def initialize(): Unit = {
    // The user check runs only when debug logging is on.
    if (LOG.isDebugEnabled)
      assert(Utils.getCurrentUser == vertex.dagUgi)
    plugin.initialize()
  }

  def handle(event: WorkerVertexManagerEvent): Unit = {
    if (LOG.isDebugEnabled)
      assert(Utils.getCurrentUser == vertex.dagUgi)
    event match {
      // Each event must be a VertexManagerUserCodeEvent; any other type throws ClassCastException.
      case VertexManagerEventUserCodeEventReceived(events, srcTaskAttemptId) =>
        runUserCode {
          events.foreach { e =>
            val vmEvent = e.asInstanceOf[VertexManagerUserCodeEvent].event
            // upstream plugins (e.g. ShuffleVertexManager) read the producer of each event
            srcTaskAttemptId.foreach { case (srcVertexName, taskAttemptId) =>
              vmEvent.setProducerAttemptIdentifier(taskAttemptIdentifier(srcVertexName, taskAttemptId))
            }
            plugin.onVertexManagerEventReceived(vmEvent)
          }
        }

      case VertexManagerEventOnVertexReady(completedSourceTasksMap) =>
        runUserCode {
          // Flattens per-vertex attempt lists into one list: a map with A -> [a1, a2] and B ->
          // [b1] gives three identifiers.
          val completed = completedSourceTasksMap.toList.flatMap { case (srcVertexName, taskAttemptIds) =>
            taskAttemptIds.map(taskAttemptIdentifier(srcVertexName, _))
          }
          plugin.onVertexStarted(completed.asJava)
        }

      case VertexManagerEventRootInputInitialized(inputName, inputDescriptor, events) =>
        runUserCode {
          // Both the descriptor and each wrapped event are converted back to Tez types.
          plugin.onRootVertexInitialized(inputName, Convert.toTez(inputDescriptor),
            events.map(TezEvents.unwrap).asJava)
        }

      case VertexManagerEventSourceTaskCompleted(srcVertexName, taskAttemptId) =>
        runUserCode {
          plugin.onSourceTaskCompleted(taskAttemptIdentifier(srcVertexName, taskAttemptId))
        }

      case VertexManagerEventVertexStateUpdated(stateUpdate) =>
        runUserCode {
          plugin.onVertexStateUpdated(Convert.toTez(stateUpdate))
        }
    }
  }

  /**
   * Builds the Tez ids level by level: the DAG from the application id and DAG number, then the
   * vertex, task and attempt. The DAG name comes from this vertex, and the vertex name from the
   * caller.
   */
  private def taskAttemptIdentifier(vertexName: String, taskAttemptId: TaskAttemptID): TaskAttemptIdentifier = {
    val dagId = TezDAGID.getInstance(taskAttemptId.dagId.applicationId, taskAttemptId.dagId.id)
    val vertexId = TezVertexID.getInstance(dagId, taskAttemptId.vertexId.id)
    val taskId = TezTaskID.getInstance(vertexId, taskAttemptId.taskId.id)
    new TaskAttemptIdentifierImpl(vertex.dagName, vertexName, TezTaskAttemptID.getInstance(taskId, taskAttemptId.id))
  }
}

private[tez] class WorkerVertexManagerPluginContext(
    vertex: WorkerVertexRuntime,
    runContext: DAGAppContext,
    pluginDescriptor: VertexManagerPluginDescriptor,
    listener: VertexStateUpdateListener) extends VertexManagerPluginContext {

  override def getInputVertexEdgeProperties(): util.Map[String, EdgeProperty] =
    // Builds a new Java map on each call, converting every edge property.
    vertex.getInputVertexEdgeProperties.map { case (n, p) => n -> Convert.toTez(p) }.asJava

  override def getOutputVertexEdgeProperties(): util.Map[String, EdgeProperty] =
    vertex.getOutputVertexEdgeProperties.map { case (n, p) => n -> Convert.toTez(p) }.asJava

  /** Inputs and outputs are named by vertex; a name without statistics gives null. */
  override def getVertexStatistics(vertexName: String): VertexStatistics = {
    // Maps each input or output name to a (data size, items processed) pair.
    val ioStatistics = runContext.getVertexStatistics(vertexName)
    new VertexStatistics {
      def getInputStatistics(inputName: String): InputStatistics = statistics(inputName)
      def getOutputStatistics(outputName: String): OutputStatistics = statistics(outputName)
      // One object implements both statistics interfaces, and orNull turns a missing name into
      // null.
      private def statistics(name: String) = ioStatistics.get(name).map { case (size, items) =>
        new InputStatistics with OutputStatistics {
          def getDataSize: Long = size
          def getItemsProcessed: Long = items
        }
      }.orNull
    }
  }

  override def getVertexName(): String = vertex.seedName

  override def getUserPayload(): UserPayload = Convert.toTez(pluginDescriptor.userPayload)

  override def getVertexNumTasks(vertexName: String): Int = runContext.getVertexNumTasks(vertexName)

  override def getVertexTaskResource(): Resource = vertex.taskResource.toResource

  override def getTotalAvailableResource(): Resource = runContext.clusterTotalResource

  override def getNumClusterNodes(): Int = runContext.numClusterNodes

  override def setVertexParallelism(parallelism: Int, locationHint: VertexLocationHint,
      sourceEdgeManagers: util.Map[String, EdgeManagerPluginDescriptor],
      rootInputSpecUpdate: util.Map[String, InputSpecUpdate]): Unit = {
    // A null location hint becomes None and a null map becomes empty before the runtime is called.
    vertex.reconfigureVertexWithSourceEdgeManagerPluginDescriptor(parallelism, fromTez(locationHint),
      fromTez(sourceEdgeManagers)(Convert.fromTez), fromTez(rootInputSpecUpdate)(Convert.fromTez))
  }

  override def reconfigureVertex(parallelism: Int, locationHint: VertexLocationHint,
      sourceEdgeProperties: util.Map[String, EdgeProperty],
      rootInputSpecUpdate: util.Map[String, InputSpecUpdate]): Unit = {
    // Each reconfigure overload picks the runtime method that matches the arguments the plugin
    // supplied.
    vertex.reconfigureVertexWithSourceEdgePropertyInputSpecUpdate(parallelism, fromTez(locationHint),
      fromTez(sourceEdgeProperties)(Convert.fromTez), fromTez(rootInputSpecUpdate)(Convert.fromTez))
  }

  override def reconfigureVertex(parallelism: Int, locationHint: VertexLocationHint,
      sourceEdgeProperties: util.Map[String, EdgeProperty]): Unit = {
    vertex.reconfigureVertexWithSourceEdgeProperty(parallelism, fromTez(locationHint),
      fromTez(sourceEdgeProperties)(Convert.fromTez))
  }

  override def reconfigureVertex(rootInputSpecUpdate: util.Map[String, InputSpecUpdate],
      locationHint: VertexLocationHint, parallelism: Int): Unit = {
    // This overload takes its parameters in another order, but parallelism still goes first to the
    // runtime.
    vertex.reconfigureVertexWithInputSpecUpdate(parallelism, fromTez(locationHint),
      fromTez(rootInputSpecUpdate)(Convert.fromTez))
  }

  override def addRootInputEvents(inputName: String,
      events: util.Collection[InputDataInformationEvent]): Unit = {
    // Each event is wrapped in an InputDataInformationUserCodeEvent and sent to the named root
    // input.
    vertex.sendEventFromVertexManagerToLogicalInput(
      events.asScala.map(InputDataInformationUserCodeEvent), inputName)
  }

  override def sendEventToProcessor(events: util.Collection[CustomProcessorEvent], taskIndex: Int): Unit = {
    // Each event is wrapped in a CustomProcessorUserCodeEvent and sent to the processor of the
    // given task.
    vertex.sendEventToProcessor(events.asScala.map(CustomProcessorUserCodeEvent), taskIndex)
  }

  override def scheduleVertexTasks(tasks: util.List[VertexManagerPluginContext.TaskWithLocationHint]): Unit = {
    // Both kinds of task request are converted to the same scheduling form.
    vertex.scheduleTasksWithLocationHints(tasks.asScala.toList.map(t => Convert.fromTez(t)))
  }

  override def scheduleTasks(tasks: util.List[VertexManagerPluginContext.ScheduleTaskRequest]): Unit = {
    vertex.scheduleTasksWithLocationHints(tasks.asScala.toList.map(t => Convert.fromTez(t)))
  }

  /**
   * Returns the names of the vertex's root inputs.
   */
  override def getVertexInputNames(): util.Set[String] = vertex.rootInputDescriptors.keySet.asJava

  override def setVertexLocationHint(locationHint: VertexLocationHint): Unit = {
    vertex.setVertexLocationHint(Convert.fromTez(locationHint))
  }

  override def getDAGAttemptNumber(): Int = runContext.appAttemptId.getAttemptId

  override def registerForVertexStateUpdates(vertexName: String, stateSet: util.Set[VertexState]): Unit = {
    // Registers with the listener passed in by WorkerVertexManager, so the updates reach its
    // handle method.
    vertex.registerForVertexStateUpdates(vertexName, stateSet.asScala.map(s => Convert.fromTez(s)).toSet, listener)
  }

  // reconfiguration needs no announcement here
  override def vertexReconfigurationPlanned(): Unit = {
  }

  /**
   * Finishing a reconfiguration needs no action here.
   */
  override def doneReconfiguringVertex(): Unit = {
  }

  override def getInputVertexGroups(): util.Map[String, util.List[String]] =
    // Maps each group name to its member vertex names, in the order of the group spec.
    vertex.groupInputSpecs.map(g => g.groupName -> g.vertexNames.asJava).toMap.asJava

  /**
   * A null hint becomes None.
   */
  private def fromTez(locationHint: VertexLocationHint) = Option(locationHint).map(h => Convert.fromTez(h))

  // Tez passes null for no entries
  private def fromTez[A, B](tezMap: util.Map[String, A])(f: A => B): Map[String, B] =
    // A null map becomes an empty Map, and each value is converted with f.
    Option(tezMap).map(_.asScala.map { case (k, v) => k -> f(v) }.toMap).getOrElse(Map.empty)
}
