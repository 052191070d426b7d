/*
 * Describes a task for a worker (the part shared by its vertex, plus the task's own inputs and
 * outputs) and converts each piece to and from its protobuf message through the encode and decode
 * pair of its companion object. TaskSpec.encode calls InputSpec.encode and OutputSpec.encode for
 * each element, and VertexCommonTaskSpec.encode in turn encodes its processor descriptor and
 * GroupInputSpecs. Decoding runs the same chain in reverse. Each list is mapped element by element
 * into a repeated field and read back in the same order, so order survives a round trip.
 */
package com.pelbevex.mr3.api.worker

import com.pelbevex.mr3.api.TaskSpecAPI._

import scala.collection.JavaConverters._

/** the input of a task: srcVertexName is the source vertex, or the root input name */
case class InputSpec(srcVertexName: String, inputDescriptor: LogicalInputDescriptor, numPhysicalInputs: Int)

/** the output of a task: destVertexName is the destination vertex, or the leaf output name */
case class OutputSpec(destVertexName: String, outputDescriptor: LogicalOutputDescriptor, numPhysicalOutputs: Int)

/** the vertex group groupName whose members vertexNames are merged into a single input */
case class GroupInputSpec(groupName: String, vertexNames: List[String], mergedInputDescriptor: MergedInputDescriptor)

/** the part of TaskSpec shared by all tasks of a vertex */
case class VertexCommonTaskSpec(
    dagName: String,
    vertexName: String,
    numTasksInVertex: Int,
    processorDescriptor: ProcessorDescriptor,
    groupInputSpecs: List[GroupInputSpec])

/**
 * One task's full spec: the vertex-wide part plus this task's own inputs and outputs, kept in the
 * order given.
 */
case class TaskSpec(
    vertexCommonTaskSpec: VertexCommonTaskSpec,
    inputSpecs: List[InputSpec],
    outputSpecs: List[OutputSpec])

object InputSpec {
  private[mr3] def encode(spec: InputSpec): InputSpecProto =
    InputSpecProto.newBuilder()
      .setSrcVertexName(spec.srcVertexName)
      .setInputDescriptor(spec.inputDescriptor.encode)
      .setNumPhysicalInputs(spec.numPhysicalInputs)
      .build()

  private[mr3] def decode(proto: InputSpecProto): InputSpec =
    InputSpec(proto.getSrcVertexName, LogicalInputDescriptor.decode(proto.getInputDescriptor), proto.getNumPhysicalInputs)
}

object OutputSpec {
  private[mr3] def encode(spec: OutputSpec): OutputSpecProto =
    OutputSpecProto.newBuilder()
      .setDestVertexName(spec.destVertexName)
      .setOutputDescriptor(spec.outputDescriptor.encode)
      .setNumPhysicalOutputs(spec.numPhysicalOutputs)
      .build()

  private[mr3] def decode(proto: OutputSpecProto): OutputSpec =
    OutputSpec(proto.getDestVertexName, LogicalOutputDescriptor.decode(proto.getOutputDescriptor), proto.getNumPhysicalOutputs)
}

object GroupInputSpec {
  private[mr3] def encode(spec: GroupInputSpec): GroupInputSpecProto =
    GroupInputSpecProto.newBuilder()
      .setGroupName(spec.groupName)
      .addAllVertexNames(spec.vertexNames.asJava)
      .setMergedInputDescriptor(spec.mergedInputDescriptor.encode)
      .build()

  /**
   * getVertexNamesList yields a Java list, and turning it into an immutable Scala List keeps the
   * member order in which encode added the names.
   */
  private[mr3] def decode(proto: GroupInputSpecProto): GroupInputSpec =
    GroupInputSpec(proto.getGroupName, proto.getVertexNamesList.asScala.toList,
      MergedInputDescriptor.decode(proto.getMergedInputDescriptor))
}

object VertexCommonTaskSpec {
  /**
   * The processor descriptor and each GroupInputSpec go through their own encoders, so one
   * VertexCommonTaskSpecProto carries the whole nested description.
   */
  private[mr3] def encode(spec: VertexCommonTaskSpec): VertexCommonTaskSpecProto =
    VertexCommonTaskSpecProto.newBuilder()
      .setDagName(spec.dagName)
      .setVertexName(spec.vertexName)
      .setNumTasksInVertex(spec.numTasksInVertex)
      .setProcessorDescriptor(spec.processorDescriptor.encode)
      .addAllGroupInputSpecs(spec.groupInputSpecs.map(GroupInputSpec.encode).asJava)
      .build()

  private[mr3] def decode(proto: VertexCommonTaskSpecProto): VertexCommonTaskSpec =
    VertexCommonTaskSpec(proto.getDagName, proto.getVertexName, proto.getNumTasksInVertex,
      ProcessorDescriptor.decode(proto.getProcessorDescriptor),
      proto.getGroupInputSpecsList.asScala.toList.map(GroupInputSpec.decode))
}

object TaskSpec {
  /**
   * Takes the VertexCommonTaskSpec already encoded, so that all tasks of a vertex share one.
   */
  private[mr3] def encode(
      vertexCommonTaskSpecProto: VertexCommonTaskSpecProto,
      inputSpecs: List[InputSpec],
      outputSpecs: List[OutputSpec]): TaskSpecProto =
    // Each InputSpec and OutputSpec is encoded in list order into a repeated field. An empty list
    // gives an empty repeated field, which decode turns back into Nil.
    TaskSpecProto.newBuilder()
      .setVertexCommonTaskSpec(vertexCommonTaskSpecProto)
      .addAllInputSpecs(inputSpecs.map(InputSpec.encode).asJava)
      .addAllOutputSpecs(outputSpecs.map(OutputSpec.encode).asJava)
      .build()

  /**
   * The vertex-wide part is decoded afresh for each TaskSpecProto, so decoded tasks of one vertex
   * hold equal but separate VertexCommonTaskSpec values.
   */
  private[mr3] def decode(proto: TaskSpecProto): TaskSpec =
    TaskSpec(VertexCommonTaskSpec.decode(proto.getVertexCommonTaskSpec),
      proto.getInputSpecsList.asScala.toList.map(InputSpec.decode),
      proto.getOutputSpecsList.asScala.toList.map(OutputSpec.decode))
}
