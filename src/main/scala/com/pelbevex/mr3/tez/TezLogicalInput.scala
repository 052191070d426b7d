/*
 * Adapts a Tez LogicalInput to the worker's LogicalInput API. getLogicalInput builds a
 * TezInputContext, creates the Tez input class by reflection, registers it in the task env's input
 * map and wraps it in a TezLogicalInput. The context reports readiness, data size and item counts
 * to the runtime task, keyed by source vertex name. Events coming out of initialize and close pass
 * through toUserCodeEvents, and close always releases the map entry and the context.
 */
package com.pelbevex.mr3.tez

import java.util

import com.pelbevex.mr3.api.UserCodeEvent
import com.pelbevex.mr3.api.common.LogicalInputSourceMetaData
import com.pelbevex.mr3.api.worker.{InputSpec, LogicalInput, RunLogicalInput, RuntimeTaskContext}
import com.pelbevex.mr3.common.ReflectionUtils
import com.pelbevex.mr3.dag.TaskAttemptEventInputReadError
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.runtime.api.{Event, InputContext, InputStatisticsReporter, LogicalInputFrameworkInterface}
import org.apache.tez.runtime.api.events.InputReadErrorEvent
import org.apache.tez.runtime.{api => tez}

import scala.collection.JavaConverters._

/**
 * A Tez input (or merged input) under the name InputReadyTracker knows it by: the source vertex
 * name of a plain input, the group name of a merged input.
 */
case class ConvertLogicalInput(name: String, input: tez.Input) extends RunLogicalInput

/**
 * The InputContext the Tez input sees. Every report it makes to the runtime task is keyed by
 * srcVertexName, not by inputIndex.
 */
private[tez] class TezInputContext(
    runtimeTaskContext: RuntimeTaskContext,
    counters: TezCounters,
    inputSpec: InputSpec,
    inputIndex: Int,
    metaData: LogicalInputSourceMetaData)
  extends TaskContext(runtimeTaskContext, counters, inputSpec.inputDescriptor, metaData) with InputContext {

  private[this] val srcVertexName = inputSpec.srcVertexName
  private[this] val runtimeTask = runtimeTaskContext.runtimeTask

  override def getUserPayload(): UserPayload = Convert.toTez(inputSpec.inputDescriptor.userPayload)

  override def getSourceVertexName(): String = srcVertexName

  /**
   * Gives the source first, then this task's vertex, so an edge from A into B reads "A -> B".
   */
  override def getInputOutputVertexNames(): String = "%s -> %s".format(srcVertexName, getTaskVertexName())

  override def getInputIndex(): Int = inputIndex

  /**
   * Marks readiness under the same source vertex name that getLogicalInput stores in
   * ConvertLogicalInput.
   */
  override def inputIsReady(): Unit = runtimeTask.setLogicalInputReady(srcVertexName)

  override def getStatisticsReporter(): InputStatisticsReporter = new InputStatisticsReporter {
    def reportDataSize(size: Long): Unit = runtimeTask.setDataSize(srcVertexName, size)
    def reportItemsProcessed(items: Long): Unit = runtimeTask.setNumItems(srcVertexName, items)
  }

  /**
   * An input read error goes to the task attempt as TaskAttemptEventInputReadError; the other
   * events take the common path.
   */
  override def sendEvents(jevents: util.List[Event]): Unit = {
    // partition keeps the order within each group, but all read errors are sent before any other
    // event, whatever their order in jevents.
    val (readErrors, others) = jevents.asScala.partition(_.isInstanceOf[InputReadErrorEvent])
    readErrors.map(_.asInstanceOf[InputReadErrorEvent]).foreach { e =>
      // Index, version and diagnostics are copied as they are, tagged with this input's source
      // vertex.
      sendUserCodeEvent(TaskAttemptEventInputReadError(srcVertexName, e.getIndex, e.getVersion, e.getDiagnostics))
    }
    super.sendEvents(others.asJava)
  }
}

private[tez] class TezLogicalInput(
    val input: tez.LogicalInput,
    context: TezInputContext,
    runtimeTaskEnv: TezRuntimeTaskEnv) extends LogicalInput {

  /**
   * The cast runs at construction, so an input class without LogicalInputFrameworkInterface fails
   * when the wrapper is built, not on the first call.
   */
  private[this] val frameworkInput = input.asInstanceOf[LogicalInputFrameworkInterface]

  override def initialize(): List[UserCodeEvent] = {
    TezLogicalInput.toUserCodeEvents(frameworkInput.initialize(), context)
  }

  override def handleEvents(events: List[UserCodeEvent]): Unit = {
    // Each UserCodeEvent is unwrapped back to the Tez event it carries before the Tez input sees
    // it.
    frameworkInput.handleEvents(events.map(TezEvents.unwrap).asJava)
  }

  override def close(): List[UserCodeEvent] = {
    // The finally block drops the input-map entry and closes the context even if the Tez close
    // throws.
    try {
      TezLogicalInput.toUserCodeEvents(frameworkInput.close(), context)
    } finally {
      runtimeTaskEnv.inputMapRemove(input)
      context.close()
    }
  }
}

object TezLogicalInput {

  def getLogicalInput(
      runtimeTaskContext: RuntimeTaskContext,
      inputCounters: TezCounters,
      inputSpec: InputSpec,
      inputIndex: Int,
      metaData: LogicalInputSourceMetaData): LogicalInput = {
    // Assumes the task runs in a TezRuntimeTaskEnv; any other env throws ClassCastException here.
    val runtimeTaskEnv = runtimeTaskContext.runtimeTaskEnv.asInstanceOf[TezRuntimeTaskEnv]
    val context = new TezInputContext(runtimeTaskContext, inputCounters, inputSpec, inputIndex, metaData)
    // The input class needs a constructor taking (InputContext, int); the int is the number of
    // physical inputs.
    val input = ReflectionUtils.createClazzInstance(
      inputSpec.inputDescriptor.className,
      Array(classOf[InputContext], classOf[Int]),
      Array(context, Int.box(inputSpec.numPhysicalInputs))).asInstanceOf[tez.LogicalInput]
    // The key is the Tez input object itself, so waits that are given Tez inputs can find its
    // ConvertLogicalInput again.
    runtimeTaskEnv.inputMapPut(input, ConvertLogicalInput(inputSpec.srcVertexName, input))
    new TezLogicalInput(input, context, runtimeTaskEnv)
  }

  /** Tez may return null for no events. */
  private[tez] def toUserCodeEvents(events: util.List[Event], context: TaskContext): List[UserCodeEvent] = {
    // A null list gives Nil; otherwise each event goes through the context's updateUserCodeEvent,
    // in order.
    Option(events).map(_.asScala.toList.map(context.updateUserCodeEvent)).getOrElse(Nil)
  }
}
