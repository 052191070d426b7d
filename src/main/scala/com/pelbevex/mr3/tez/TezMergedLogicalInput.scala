/*
 * Wraps a Tez MergedLogicalInput that groups TezLogicalInputs already built by
 * TezLogicalInput.getLogicalInput. getMergedLogicalInput passes the constituents' Tez inputs in
 * the order given, creates the merged class by reflection and registers it in the input map under
 * the group name. Readiness of a component is forwarded to the merged input, and readiness of the
 * whole group is reported to the runtime task by group name.
 */
package com.pelbevex.mr3.tez

import java.util

import com.pelbevex.mr3.api.worker.{GroupInputSpec, LogicalInput, MergedLogicalInput, RuntimeTaskContext}
import com.pelbevex.mr3.common.ReflectionUtils
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.runtime.api.MergedInputContext
import org.apache.tez.runtime.{api => tez}

import scala.collection.JavaConverters._

/**
 * A light context: it is not a TaskContext, so it carries no counters or events.
 */
private[tez] class TezMergedInputContext(
    runtimeTaskContext: RuntimeTaskContext,
    groupInputSpec: GroupInputSpec) extends MergedInputContext {

  override def getUserPayload(): UserPayload = Convert.toTez(groupInputSpec.mergedInputDescriptor.userPayload)

  override def inputIsReady(): Unit = runtimeTaskContext.runtimeTask.setMergedLogicalInputReady(groupInputSpec.groupName)

  /**
   * Progress notices from the merged input are dropped.
   */
  override def notifyProgress(): Unit = {
  }

  /**
   * Hands out a copy, so the merged input cannot change the task runner's localDirs array.
   */
  override def getWorkDirs(): Array[String] = runtimeTaskContext.taskRunnerContext.localDirs.clone()
}

private[tez] class TezMergedLogicalInput(
    val input: tez.MergedLogicalInput,
    runtimeTaskEnv: TezRuntimeTaskEnv) extends MergedLogicalInput {

  override def setComponentLogicalInputReady(logicalInput: LogicalInput): Unit = {
    // The component must be a TezLogicalInput; any other LogicalInput throws ClassCastException.
    input.setConstituentInputIsReady(logicalInput.asInstanceOf[TezLogicalInput].input)
  }

  // Tez MergedLogicalInput has no close of its own
  override def close(): Unit = {
    runtimeTaskEnv.inputMapRemove(input)
  }
}

object TezMergedLogicalInput {

  /**
   * The constituent inputs are the Tez inputs of componentLogicalInputs, in the order given
   * (that of groupInputSpec.vertexNames).
   */
  def getMergedLogicalInput(
      runtimeTaskContext: RuntimeTaskContext,
      groupInputSpec: GroupInputSpec,
      componentLogicalInputs: List[LogicalInput]): MergedLogicalInput = {
    val runtimeTaskEnv = runtimeTaskContext.runtimeTaskEnv.asInstanceOf[TezRuntimeTaskEnv]
    val context = new TezMergedInputContext(runtimeTaskContext, groupInputSpec)
    val inputs: util.List[tez.Input] =
      // The type ascription widens each LogicalInput to tez.Input so the list has the type the
      // constructor expects.
      componentLogicalInputs.map(_.asInstanceOf[TezLogicalInput].input: tez.Input).asJava
    val input = ReflectionUtils.createClazzInstance(
      groupInputSpec.mergedInputDescriptor.className,
      Array(classOf[MergedInputContext], classOf[util.List[_]]),
      Array(context, inputs)).asInstanceOf[tez.MergedLogicalInput]
    // Registered like a plain input, so processor waits can map the merged Tez input back to its
    // group name.
    runtimeTaskEnv.inputMapPut(input, ConvertLogicalInput(groupInputSpec.groupName, input))
    new TezMergedLogicalInput(input, runtimeTaskEnv)
  }
}
