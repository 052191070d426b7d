/*
 * Adapts a protobuf vertex description to the seed interface by decoding each field when its
 * accessor is called. Nothing is cached, so each call decodes the proto again and builds new
 * descriptor objects. Root inputs and leaf outputs become maps keyed by their interned names, with
 * an initializer or committer present only when the proto sets one.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.dag.{InputInitializerDescriptor, LeafOutput, OutputCommitterDescriptor, RootInput, TaskLocationHint, TaskLocationHintHostRack, VertexManagerPluginDescriptor}
import com.pelbevex.mr3.api.worker.{LogicalInputDescriptor, LogicalOutputDescriptor, ProcessorDescriptor}
import com.pelbevex.mr3.common.Utils
import org.apache.hadoop.util.StringInterner

import scala.collection.immutable
import scala.collection.JavaConverters._

private[dag] class WorkerVertexProtoSeed(vertexProto: DAGAPI.VertexProto)
  extends WorkerVertexSeed {

  override def vertexName: String = vertexProto.getName

  override def processorDescriptor: ProcessorDescriptor = {
    ProcessorDescriptor.decode(vertexProto.getProcessor)
  }

  override def vertexManagerPluginDescriptor: VertexManagerPluginDescriptor = {
    VertexManagerPluginDescriptor.decode(vertexProto.getVertexManagerPlugin)
  }

  override def taskResource: Utils.MR3Resource = {
    Utils.toMr3Resource(vertexProto.getResource)
  }

  override def numTasks: Int = vertexProto.getNumTasks

  override def taskLocationHints: Array[TaskLocationHintHostRack] = {
    vertexProto.getTaskLocationHintsList.asScala.map(TaskLocationHint.decode).toArray
  }

  /**
   * The count check skips converting an empty repeated field; either path yields an empty map when
   * there are no root inputs.
   */
  override def rootInputDescriptors: immutable.Map[String, RootInput] = {
    if (vertexProto.getRootInputsCount > 0) {
      getRootInputDescriptors(vertexProto.getRootInputsList.asScala.toList)
    } else {
      immutable.Map.empty
    }
  }

  override def leafOutputDescriptors: immutable.Map[String, LeafOutput] = {
    if (vertexProto.getLeafOutputsCount > 0) {
      getLeafOutputDescriptors(vertexProto.getLeafOutputsList.asScala.toList)
    } else {
      immutable.Map.empty
    }
  }

  private def getRootInputDescriptors(inputs: List[DAGAPI.RootInputProto])
  : immutable.Map[String, RootInput] = {
    // If two inputs share a name, toMap keeps the later one, so the map can hold fewer entries
    // than the proto list.
    inputs.map { input =>
      // Weak interning lets equal input names share one String instance without keeping it alive
      // once unused.
      val inputName = StringInterner.weakIntern(input.getName)
      val rootInputDescriptor = RootInput(
        inputName,
        LogicalInputDescriptor.decode(input.getLogicalInput),
        if (input.hasInputInitializer) {
          Some(InputInitializerDescriptor.decode(input.getInputInitializer))
        } else {
          None
        })
      (inputName, rootInputDescriptor)
    }.toMap
  }

  private def getLeafOutputDescriptors(outputs: List[DAGAPI.LeafOutputProto])
  : immutable.Map[String, LeafOutput] = {
    outputs.map { output =>
      // Same rules as for root inputs: the name is interned, and a later duplicate replaces an
      // earlier one in the map.
      val outputName = StringInterner.weakIntern(output.getName)
      val leafOutputDescriptor = LeafOutput(
        outputName,
        LogicalOutputDescriptor.decode(output.getLogicalOutput),
        if (output.hasOutputCommitter) {
          Some(OutputCommitterDescriptor.decode(output.getOutputCommitter))
        } else {
          None
        })
      (outputName, leafOutputDescriptor)
    }.toMap
  }

  override def priority: Int = vertexProto.getPriority
}
