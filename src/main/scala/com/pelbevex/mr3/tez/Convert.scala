/*
 * Converts values between this framework's DAG and worker API types and the matching Apache Tez
 * API types, in both directions, with one overloaded toTez or fromTez per pair. Descriptors are a
 * class name plus a user payload, and every descriptor conversion sends its payload through the
 * UserPayload pair. That pair is where a null Tez payload becomes the empty payload. Edge
 * properties are built from the descriptor, movement-type and optional edge-manager conversions.
 * Location hints and scheduling requests reuse the single task-hint conversion. The object holds
 * no state, so calls need no order.
 */
package com.pelbevex.mr3.tez

import com.pelbevex.mr3.api.worker.{LogicalInputDescriptor, LogicalOutputDescriptor}
import com.pelbevex.mr3.api.{dag => d, worker => w}
import org.apache.tez.dag.api.{event => tez}
import org.apache.tez.dag.api.{EdgeManagerPluginDescriptor, EdgeProperty, EntityDescriptor, InputDescriptor, OutputDescriptor, ProcessorDescriptor, TaskLocationHint, UserPayload, VertexLocationHint, VertexManagerPluginContext}

import scala.collection.JavaConverters._

object Convert {

  /**
   * Passes the payload buffer and version through unchanged; unlike fromTez, this direction adds
   * no null handling.
   */
  def toTez(mr3: com.pelbevex.mr3.api.UserPayload): UserPayload = {
    UserPayload.create(mr3.getPayload, mr3.version)
  }

  /**
   * A null Tez payload becomes emptyUserPayload. A payload that is present but has a null buffer
   * keeps its version and gets the shared empty buffer instead.
   */
  def fromTez(tez: UserPayload): com.pelbevex.mr3.api.UserPayload = tez match {
    case null => com.pelbevex.mr3.api.UserPayload.emptyUserPayload
    case t => new com.pelbevex.mr3.api.UserPayload(
      Option(t.getPayload).getOrElse(com.pelbevex.mr3.api.UserPayload.emptyByteBuffer),
      t.getVersion)
  }

  /**
   * Any generic entity descriptor becomes a Tez ProcessorDescriptor, whatever its class name
   * refers to.
   */
  def toTez(mr3: com.pelbevex.mr3.api.EntityDescriptor): EntityDescriptor[_] = {
    ProcessorDescriptor.create(mr3.className).setUserPayload(toTez(mr3.userPayload))
  }

  def toTez(mr3: LogicalInputDescriptor): InputDescriptor = {
    InputDescriptor.create(mr3.className).setUserPayload(toTez(mr3.userPayload))
  }

  def fromTez(tez: InputDescriptor): LogicalInputDescriptor = {
    LogicalInputDescriptor(tez.getClassName, fromTez(tez.getUserPayload))
  }

  def toTez(mr3: LogicalOutputDescriptor): OutputDescriptor = {
    OutputDescriptor.create(mr3.className).setUserPayload(toTez(mr3.userPayload))
  }

  def fromTez(tez: OutputDescriptor): LogicalOutputDescriptor = {
    LogicalOutputDescriptor(tez.getClassName, fromTez(tez.getUserPayload))
  }

  def toTez(mr3: d.EdgeManagerPluginDescriptor): EdgeManagerPluginDescriptor = {
    EdgeManagerPluginDescriptor.create(mr3.className).setUserPayload(toTez(mr3.userPayload))
  }

  def fromTez(tez: EdgeManagerPluginDescriptor): d.EdgeManagerPluginDescriptor = {
    d.EdgeManagerPluginDescriptor(tez.getClassName, fromTez(tez.getUserPayload))
  }

  def toTez(mr3: w.ProcessorDescriptor): ProcessorDescriptor = {
    ProcessorDescriptor.create(mr3.className).setUserPayload(toTez(mr3.userPayload))
  }

  def fromTez(tez: ProcessorDescriptor): w.ProcessorDescriptor = {
    w.ProcessorDescriptor(tez.getClassName, fromTez(tez.getUserPayload))
  }

  /**
   * Private and used only by toTez(d.EdgeProperty); each of the four movement types maps to the
   * Tez constant of the same name.
   */
  private def toTez(mr3: d.EdgeMovementType): EdgeProperty.DataMovementType = mr3 match {
    case d.EdgeMovementOneToOne => EdgeProperty.DataMovementType.ONE_TO_ONE
    case d.EdgeMovementBroadcast => EdgeProperty.DataMovementType.BROADCAST
    case d.EdgeMovementScatterGather => EdgeProperty.DataMovementType.SCATTER_GATHER
    case d.EdgeMovementCustom => EdgeProperty.DataMovementType.CUSTOM
  }

  /**
   * The framework's EdgeProperty has no data-source or scheduling fields, so every Tez edge built
   * here is PERSISTED and SEQUENTIAL.
   */
  def toTez(mr3: d.EdgeProperty): EdgeProperty = {
    val edgeManagerDescriptor = mr3.edgeManagerPluginDescriptor match {
      case Some(descriptor) => Some(toTez(descriptor))
      case None => None
    }

    // An absent edge manager becomes null, which is what Tez's factory takes for "no custom edge
    // manager".
    EdgeProperty.create(
      edgeManagerDescriptor.orNull,
      toTez(mr3.dataMovementType),
      EdgeProperty.DataSourceType.PERSISTED,
      EdgeProperty.SchedulingType.SEQUENTIAL,
      toTez(mr3.srcLogicalOutputDescriptor),
      toTez(mr3.destLogicalInputDescriptor))
  }

  private def fromTez(tez: EdgeProperty.DataMovementType): d.EdgeMovementType = tez match {
    case EdgeProperty.DataMovementType.ONE_TO_ONE => d.EdgeMovementOneToOne
    case EdgeProperty.DataMovementType.BROADCAST => d.EdgeMovementBroadcast
    case EdgeProperty.DataMovementType.SCATTER_GATHER => d.EdgeMovementScatterGather
    case EdgeProperty.DataMovementType.CUSTOM => d.EdgeMovementCustom
  }

  /**
   * The Tez data-source and scheduling types are dropped because the target type cannot hold them.
   * A null edge-manager descriptor becomes None.
   */
  def fromTez(tez: EdgeProperty): d.EdgeProperty = {
    val movement = fromTez(tez.getDataMovementType)
    val source = fromTez(tez.getEdgeSource)
    val destination = fromTez(tez.getEdgeDestination)

    val edgeManagerDescriptor = Option(tez.getEdgeManagerDescriptor) match {
      case Some(descriptor) => Some(fromTez(descriptor))
      case None => None
    }
    d.EdgeProperty(movement, source, destination, edgeManagerDescriptor)
  }

  // A task affinity takes precedence over host and rack hints
  def fromTez(tez: TaskLocationHint): d.TaskLocationHint = {
    (Option(tez.getAffinitizedTask) match {
      // An affinity keeps only the vertex name and task index. Any hosts or racks on the same hint
      // are ignored.
      case Some(a) => Some(
        d.TaskLocationHintTask(a.getVertexName, a.getTaskIndex))
      case None => None
    })

    .getOrElse {

      // A null host or rack set becomes an empty Seq. For example, hosts {h1} and racks null give
      // TaskLocationHintHostRack(Seq(h1), Seq(), true). The third argument is always true.
      val hosts = Option(tez.getHosts) match {
        case Some(set) => set.asScala.toSeq
        case None => Seq.empty[String]
      }

      val racks = Option(tez.getRacks) match {
        case Some(set) => set.asScala.toSeq
        case None => Seq.empty[String]
      }

      d.TaskLocationHintHostRack(hosts, racks, true)
    }
  }

  def fromTez(tez: VertexLocationHint): d.VertexLocationHint = {
    // A null list gives an empty array. Otherwise each task hint is converted in list order, so
    // array index i holds the hint for list entry i.
    val taskLocationHints = (Option(tez.getTaskLocationHints) match {
      case Some(list) => Some(list.asScala.map(hint => fromTez(hint)).toArray)
      case None => None
    }) getOrElse Array.empty

    d.VertexLocationHint(taskLocationHints)
  }

  /**
   * A null task hint becomes None rather than an empty host/rack hint, so "no hint" stays distinct
   * from "empty hint".
   */
  def fromTez(tez: VertexManagerPluginContext.TaskWithLocationHint): d.TaskWithLocationHint = {
    val taskIndex = tez.getTaskIndex
    val taskLocationHint = Option(tez.getTaskLocationHint) match {
      case Some(hint) => Some(fromTez(hint))
      case None => None
    }
    d.TaskWithLocationHint(taskIndex, taskLocationHint)
  }

  /**
   * Same mapping as the TaskWithLocationHint overload; both Tez request types yield the same
   * framework type.
   */
  def fromTez(tez: VertexManagerPluginContext.ScheduleTaskRequest): d.TaskWithLocationHint = {
    val taskIndex = tez.getTaskIndex
    val taskLocationHint = Option(tez.getTaskLocationHint) match {
      case Some(hint) => Some(fromTez(hint))
      case None => None
    }
    d.TaskWithLocationHint(taskIndex, taskLocationHint)
  }

  /**
   * Maps each of the seven Tez vertex states to its framework counterpart; toTez below is its
   * exact inverse.
   */
  def fromTez(tez: org.apache.tez.dag.api.event.VertexState): d.VertexStateUpdate = tez match {
    case org.apache.tez.dag.api.event.VertexState.INITIALIZING => d.VertexStateUpdateInitializing
    case org.apache.tez.dag.api.event.VertexState.CONFIGURED => d.VertexStateUpdateConfigured
    case org.apache.tez.dag.api.event.VertexState.PARALLELISM_UPDATED => d.VertexStateUpdateParallelismUpdated
    case org.apache.tez.dag.api.event.VertexState.RUNNING => d.VertexStateUpdateRunning
    case org.apache.tez.dag.api.event.VertexState.SUCCEEDED => d.VertexStateUpdateSucceeded
    case org.apache.tez.dag.api.event.VertexState.FAILED => d.VertexStateUpdateFailed
    case org.apache.tez.dag.api.event.VertexState.KILLED => d.VertexStateUpdateKilled
  }

  def toTez(mr3: d.VertexStateUpdate): org.apache.tez.dag.api.event.VertexState = mr3 match {
    case d.VertexStateUpdateInitializing => org.apache.tez.dag.api.event.VertexState.INITIALIZING
    case d.VertexStateUpdateConfigured => org.apache.tez.dag.api.event.VertexState.CONFIGURED
    case d.VertexStateUpdateParallelismUpdated => org.apache.tez.dag.api.event.VertexState.PARALLELISM_UPDATED
    case d.VertexStateUpdateRunning => org.apache.tez.dag.api.event.VertexState.RUNNING
    case d.VertexStateUpdateSucceeded => org.apache.tez.dag.api.event.VertexState.SUCCEEDED
    case d.VertexStateUpdateFailed => org.apache.tez.dag.api.event.VertexState.FAILED
    case d.VertexStateUpdateKilled => org.apache.tez.dag.api.event.VertexState.KILLED
  }

  /**
   * The transition case carries a vertex name and target state. The parallelism case carries the
   * vertex name with new and old parallelism, in that order.
   */
  def toTez(mr3: d.VertexStateUpdateEvent): tez.VertexStateUpdate = mr3 match {
    case _: d.VertexStateUpdateTransitionEvent =>
      val trans = mr3.asInstanceOf[d.VertexStateUpdateTransitionEvent]
      new tez.VertexStateUpdate(trans.vertexName, toTez(trans.update))

    case _: d.VertexStateUpdateParallelismUpdatedEvent =>
      val par = mr3.asInstanceOf[d.VertexStateUpdateParallelismUpdatedEvent]
      new tez.VertexStateUpdateParallelismUpdated(
        par.vertexName, par.parallelism, par.oldParallelism)
  }

  def fromTez(tez: org.apache.tez.runtime.api.InputSpecUpdate): d.InputSpecUpdate = {
    // When one spec applies to all work units, the count read at index 0 is taken as the shared
    // count for every task.
    if (tez.isForAllWorkUnits) {
      new d.InputSpecUpdateCommonToAllTasks(tez.getNumPhysicalInputsForWorkUnit(0))
    } else {
      // Per-task counts are unboxed into an Int array indexed by task; for example, Tez counts [3,
      // 5] become Array(3, 5).
      new d.InputSpecUpdateForIndividualTasks(
        tez.getAllNumPhysicalInputs.asScala.map(n => n.intValue()).toArray)
    }
  }
}
