/*
 * Adapts a Tez LogicalOutput to the worker's LogicalOutput API, mirroring the input side.
 * getLogicalOutput builds a TezOutputContext, creates the Tez output class by reflection with the
 * context and the number of physical outputs, and wraps it. Statistics go to the runtime task
 * keyed by destination vertex name. Outputs are not put in the task env's input map, so close only
 * has to close the context.
 */
package com.pelbevex.mr3.tez

import com.pelbevex.mr3.api.UserCodeEvent
import com.pelbevex.mr3.api.common.LogicalOutputSourceMetaData
import com.pelbevex.mr3.api.worker.{LogicalOutput, OutputSpec, RuntimeTaskContext}
import com.pelbevex.mr3.common.ReflectionUtils
import org.apache.hadoop.yarn.event.{Event, EventHandler}
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.runtime.api.{LogicalOutputFrameworkInterface, OutputContext, OutputStatisticsReporter}
import org.apache.tez.runtime.{api => tez}

import scala.collection.JavaConverters._

private[tez] class TezOutputContext(
    runtimeTaskContext: RuntimeTaskContext,
    counters: TezCounters,
    outputSpec: OutputSpec,
    outputIndex: Int,
    srcMetaData: LogicalOutputSourceMetaData)
  extends TaskContext(runtimeTaskContext, counters, outputSpec.outputDescriptor, srcMetaData) with OutputContext {

  private[this] val destVertexName = outputSpec.destVertexName
  private[this] val runtimeTask = runtimeTaskContext.runtimeTask

  override def getUserPayload(): UserPayload = Convert.toTez(outputSpec.outputDescriptor.userPayload)

  override def getDestinationVertexName(): String = destVertexName

  /**
   * This task's vertex comes first, then the destination, so an edge from B into C reads "B -> C".
   */
  override def getInputOutputVertexNames(): String = "%s -> %s".format(getTaskVertexName(), destVertexName)

  override def getOutputIndex(): Int = outputIndex

  /**
   * Uses the same setDataSize and setNumItems calls as inputs, with the destination vertex name as
   * the key.
   */
  override def getStatisticsReporter(): OutputStatisticsReporter = new OutputStatisticsReporter {
    def reportDataSize(size: Long): Unit = runtimeTask.setDataSize(destVertexName, size)
    def reportItemsProcessed(items: Long): Unit = runtimeTask.setNumItems(destVertexName, items)
  }

  // only upstream's own task runner traps events
  override def trapEvents(eventHandler: EventHandler[_ <: Event[T] forSome { type T <: Enum[T] }]): Unit = {
  }
}

private[tez] class TezLogicalOutput(
    val output: tez.LogicalOutput,
    context: TezOutputContext) extends LogicalOutput {

  /**
   * The cast runs at construction and needs LogicalOutputFrameworkInterface on the output class.
   */
  private[this] val frameworkOutput = output.asInstanceOf[LogicalOutputFrameworkInterface]

  override def initialize(): List[UserCodeEvent] = {
    // Reuses the input side's converter, since TezOutputContext is also a TaskContext; a null
    // result gives Nil.
    TezLogicalInput.toUserCodeEvents(frameworkOutput.initialize(), context)
  }

  override def handleEvents(events: List[UserCodeEvent]): Unit = {
    frameworkOutput.handleEvents(events.map(TezEvents.unwrap).asJava)
  }

  override def close(): List[UserCodeEvent] = {
    // The context is closed in finally, so it is released even when the Tez close throws.
    try {
      TezLogicalInput.toUserCodeEvents(frameworkOutput.close(), context)
    } finally {
      context.close()
    }
  }
}

object TezLogicalOutput {

  def getLogicalOutput(
      runtimeTaskContext: RuntimeTaskContext,
      outputCounters: TezCounters,
      outputSpec: OutputSpec,
      outputIndex: Int,
      srcMetaData: LogicalOutputSourceMetaData): LogicalOutput = {
    val context = new TezOutputContext(runtimeTaskContext, outputCounters, outputSpec, outputIndex, srcMetaData)
    // The output class needs a constructor taking (OutputContext, int); the int is the number of
    // physical outputs.
    val output = ReflectionUtils.createClazzInstance(
      outputSpec.outputDescriptor.className,
      Array(classOf[OutputContext], classOf[Int]),
      Array(context, Int.box(outputSpec.numPhysicalOutputs))).asInstanceOf[tez.LogicalOutput]
    new TezLogicalOutput(output, context)
  }
}
