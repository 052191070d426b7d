/*
 * Runs a Tez LogicalIOProcessor as a worker Processor. getProcessor builds a TezProcessorContext
 * from the task spec's processor descriptor and the vertex counters, then creates the processor
 * class by reflection. run unwraps the worker's inputs and outputs into their Tez objects. The
 * context's wait methods turn Tez Input objects into ConvertLogicalInputs through the task env's
 * input map, and turn the runtime task's answer back into a Tez Input.
 */
package com.pelbevex.mr3.tez

import java.util

import com.pelbevex.mr3.api.UserCodeEvent
import com.pelbevex.mr3.api.common.ProcessorSourceMetaData
import com.pelbevex.mr3.api.worker.{FrameworkLogicalInput, FrameworkLogicalOutput, Processor, ProcessorDescriptor, RuntimeTaskContext}
import com.pelbevex.mr3.common.ReflectionUtils
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.runtime.api.{Input, LogicalIOProcessorFrameworkInterface, ProcessorContext}
import org.apache.tez.runtime.{api => tez}

import scala.collection.JavaConverters._

/**
 * Processor events and counters are tagged with ProcessorSourceMetaData, not with input or output
 * metadata.
 */
private[tez] class TezProcessorContext(
    runtimeTaskContext: RuntimeTaskContext,
    counters: TezCounters,
    processorDescriptor: ProcessorDescriptor)
  extends TaskContext(runtimeTaskContext, counters, processorDescriptor, ProcessorSourceMetaData)
  with ProcessorContext {

  private[this] val runtimeTask = runtimeTaskContext.runtimeTask
  private[this] val runtimeTaskEnv = runtimeTaskContext.runtimeTaskEnv.asInstanceOf[TezRuntimeTaskEnv]

  override def getUserPayload(): UserPayload = Convert.toTez(processorDescriptor.userPayload)

  override def setProgressInternally(progress: Float): Unit = runtimeTask.setProgress(progress)

  override def canCommit(): Boolean = runtimeTaskContext.taskRunner.canCommit()

  /**
   * A timeout of -1 means waiting without limit.
   */
  override def waitForAnyInputReady(inputs: util.Collection[Input]): Input = waitForAnyInputReady(inputs, -1L)

  /** Returns null if no input gets ready within timeoutMillis (a negative value waits without limit). */
  override def waitForAnyInputReady(inputs: util.Collection[Input], timeoutMillis: Long): Input = {
    // Only Some(ConvertLogicalInput) yields an input; None, or any other result, gives null.
    runtimeTask.waitForAnyInputReady(toRunLogicalInputs(inputs), timeoutMillis) match {
      case Some(c: ConvertLogicalInput) => c.input
      case _ => null
    }
  }

  override def waitForAllInputsReady(inputs: util.Collection[Input]): Unit = {
    // Waits without limit, and the Boolean result is dropped.
    waitForAllInputsReady(inputs, -1L)
  }

  override def waitForAllInputsReady(inputs: util.Collection[Input], timeoutMillis: Long): Boolean = {
    runtimeTask.waitForAllInputsReady(toRunLogicalInputs(inputs), timeoutMillis)
  }

  private def toRunLogicalInputs(inputs: util.Collection[Input]): List[ConvertLogicalInput] = {
    // Each Tez input is looked up by identity in the input map that getLogicalInput and
    // getMergedLogicalInput fill.
    inputs.asScala.toList.map(runtimeTaskEnv.inputMapGet)
  }
}

private[tez] class TezProcessor(
    processor: LogicalIOProcessorFrameworkInterface,
    context: TezProcessorContext) extends Processor {

  override def initialize(): Unit = processor.initialize()

  override def run(logicalInputs: Map[String, FrameworkLogicalInput],
      logicalOutputs: Map[String, FrameworkLogicalOutput]): Unit = {
    // Only TezLogicalInput and TezMergedLogicalInput are accepted; any other input type throws a
    // MatchError.
    val inputs: Map[String, tez.LogicalInput] = logicalInputs.map {
      case (name, input: TezLogicalInput) => name -> input.input
      case (name, input: TezMergedLogicalInput) => name -> input.input
    }
    val outputs: Map[String, tez.LogicalOutput] = logicalOutputs.map {
      // Only TezLogicalOutput is accepted; any other output type throws a MatchError.
      case (name, output: TezLogicalOutput) => name -> output.output
    }
    processor.run(inputs.asJava, outputs.asJava)
  }

  override def handleEvents(events: List[UserCodeEvent]): Unit = {
    processor.handleEvents(events.map(TezEvents.unwrap).asJava)
  }

  override def close(): Unit = {
    try {
      // The context is closed in finally, even when the processor's close throws.
      processor.close()
    } finally {
      context.close()
    }
  }

  /** Tez processors stop on abort() together with an interrupt of the thread running them. */
  override def abort(runtimeTaskThread: Thread): Unit = {
    // Abort comes first and the interrupt second; a null thread gets only the abort.
    processor.abort()
    if (runtimeTaskThread != null) {
      runtimeTaskThread.interrupt()
    }
  }
}

object TezProcessor {

  def getProcessor(runtimeTaskContext: RuntimeTaskContext,
      vertexCounters: TezCounters,
      className: String): Processor = {
    val context = new TezProcessorContext(runtimeTaskContext, vertexCounters,
      runtimeTaskContext.taskSpec.vertexCommonTaskSpec.processorDescriptor)
    // The processor class needs a constructor taking only a ProcessorContext.
    val processor = ReflectionUtils.createClazzInstance(
      className,
      Array(classOf[ProcessorContext]),
      Array(context)).asInstanceOf[LogicalIOProcessorFrameworkInterface]
    new TezProcessor(processor, context)
  }
}
