/*
 * Converts the metadata values that travel with route events to and from protobuf MetaDataProto
 * messages. Each public encoder picks an InfoType tag by matching on the value's runtime type and
 * attaches the matching sub-message built by a private encodeMeta overload. Each decoder reads the
 * tag back and hands the sub-message to the matching decodeMeta overload. Encoders return an
 * unbuilt MetaDataProto.Builder, so the caller must call build() and may set more fields first. A
 * message has to be decoded by the decoder for the same metadata family it was encoded with, since
 * each decoder handles only its own tags.
 */
package com.pelbevex.mr3.common

import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.MessageAPI
import com.pelbevex.mr3.MessageAPI.MetaDataProto.InfoType

private[mr3] object MetaDataProtoCode{
  import org.apache.hadoop.util.StringInterner.weakIntern

  /**
   * The private encodeMeta/decodeMeta overloads copy fields one to one between a case class and
   * its sub-message, and the decoders pass values in the order of the case class parameters.
   */
  private def encodeMeta(meta: RootInputMetaData): MessageAPI.RootInputMetaDataProto = {
    MessageAPI.RootInputMetaDataProto.newBuilder()
      .setInputName(meta.inputName)
      .build()
  }

  private def decodeMeta(proto: MessageAPI.RootInputMetaDataProto): RootInputMetaData = {
    RootInputMetaData(weakIntern(proto.getInputName))
  }

  private def encodeMeta(meta: LogicalOutputMetaData): MessageAPI.LogicalOutputMetaDataProto = {
    MessageAPI.LogicalOutputMetaDataProto.newBuilder()
      .setVertexName(meta.vertexName)
      .setSrcOutputIndex(meta.srcOutputIndex)
      .setDestInputIndex(meta.destInputIndex)
      .build()
  }

  private def decodeMeta(proto: MessageAPI.LogicalOutputMetaDataProto): LogicalOutputMetaData = {
    LogicalOutputMetaData(weakIntern(proto.getVertexName),
      proto.getSrcOutputIndex, proto.getDestInputIndex)
  }

  private def encodeMeta(meta: ExpandLogicalOutputMetaData): MessageAPI.ExpandLogicalOutputMetaDataProto = {
    MessageAPI.ExpandLogicalOutputMetaDataProto.newBuilder()
      .setVertexName(meta.vertexName)
      .setSrcOutputIndexStart(meta.srcOutputIndexStart)
      .setDestInputIndexStart(meta.destInputIndexStart)
      .setCount(meta.count)
      .build()
  }

  private def decodeMeta(proto: MessageAPI.ExpandLogicalOutputMetaDataProto): ExpandLogicalOutputMetaData = {
    ExpandLogicalOutputMetaData(weakIntern(proto.getVertexName),
      proto.getSrcOutputIndexStart, proto.getDestInputIndexStart, proto.getCount)
  }

  private def encodeMeta(meta: LogicalInputSourceMetaData): MessageAPI.LogicalInputSourceMetaDataProto = {
    MessageAPI.LogicalInputSourceMetaDataProto.newBuilder()
      .setInputName(meta.inputName)
      .build()
  }

  private def decodeMeta(proto: MessageAPI.LogicalInputSourceMetaDataProto): LogicalInputSourceMetaData = {
    LogicalInputSourceMetaData(weakIntern(proto.getInputName))
  }

  private def encodeMeta(meta: LogicalOutputSourceMetaData): MessageAPI.LogicalOutputSourceMetaDataProto = {
    MessageAPI.LogicalOutputSourceMetaDataProto.newBuilder()
      .setOutputName(meta.outputName)
      .build()
  }

  private def decodeMeta(proto: MessageAPI.LogicalOutputSourceMetaDataProto): LogicalOutputSourceMetaData = {
    LogicalOutputSourceMetaData(weakIntern(proto.getOutputName))
  }

  /**
   * Only the source output index is encoded; the output name is not part of this sub-message.
   */
  private def encodeMeta(meta: LogicalOutputUnitMetaData): MessageAPI.LogicalOutputUnitMetaDataProto = {
    MessageAPI.LogicalOutputUnitMetaDataProto.newBuilder()
      .setSrcOutputIndex(meta.srcOutputIndex)
      .build()
  }

  /**
   * The output name is not stored in the proto, so the caller supplies it:
   * decodeRouteLogicalInput("out", p) with srcOutputIndex 4 yields
   * LogicalOutputUnitMetaData("out", 4). Unlike the other decoders, this one does not intern the
   * name.
   */
  private def decodeMeta(outputName: String,
      proto: MessageAPI.LogicalOutputUnitMetaDataProto): LogicalOutputUnitMetaData = {
    LogicalOutputUnitMetaData(outputName, proto.getSrcOutputIndex)
  }

  /**
   * As in the unit case, outputName is dropped: LogicalOutputCompositeMetaData("out", 2, 3)
   * encodes only start 2 and count 3.
   */
  private def encodeMeta(meta: LogicalOutputCompositeMetaData): MessageAPI.LogicalOutputCompositeMetaDataProto = {
    MessageAPI.LogicalOutputCompositeMetaDataProto.newBuilder()
      .setSrcOutputIndexStart(meta.srcOutputIndexStart)
      .setCount(meta.count)
      .build()
  }

  private def decodeMeta(outputName: String,
      proto: MessageAPI.LogicalOutputCompositeMetaDataProto): LogicalOutputCompositeMetaData = {
    LogicalOutputCompositeMetaData(outputName, proto.getSrcOutputIndexStart, proto.getCount)
  }

  /**
   * Returns the builder rather than a built message, so callers must call build() on it. An info
   * value that matches neither case throws scala.MatchError.
   */
  def encodeAmDest(info: AMDestMetaData): MessageAPI.MetaDataProto.Builder = {
    val build = MessageAPI.MetaDataProto.newBuilder()
    info match {
      // The singleton carries no data, so the tag alone identifies it and no sub-message is set.
      case ToProcessorMetaData =>
        build.setInfoType(InfoType.TO_PROCESSOR_META_DATA)

      case d: RootInputMetaData =>
        build.setInfoType(InfoType.ROOT_INPUT_META_DATA)
        build.setRootInputMetaData(encodeMeta(d))
    }
    build
  }

  def encodeLogicalOutputDest(info: LogicalOutputDestLogicalInputMetaData)
    : MessageAPI.MetaDataProto.Builder = {
    val builder = MessageAPI.MetaDataProto.newBuilder()

    info match {
      case d: LogicalOutputMetaData =>
        builder.setInfoType(InfoType.LOGICAL_OUTPUT_META_DATA)
          .setLogicalOutputMetaData(encodeMeta(d))

      case d: ExpandLogicalOutputMetaData =>
        builder.setInfoType(InfoType.EXPAND_LOGICAL_OUTPUT_META_DATA)
          .setExpandLogicalOutputMetaData(encodeMeta(d))
    }
    builder
  }

  def encodeRuntimeTaskSource(info: RuntimeTaskSourceMetaData)
    : MessageAPI.MetaDataProto.Builder = {
    val builder = MessageAPI.MetaDataProto.newBuilder()

    info match {
      // As with ToProcessorMetaData, only the tag is set for this singleton.
      case ProcessorSourceMetaData =>
        builder.setInfoType(InfoType.PROCESSOR_SOURCE_META_DATA)

      case d: LogicalInputSourceMetaData =>
        builder.setInfoType(InfoType.LOGICAL_INPUT_SOURCE_META_DATA)
          .setLogicalInputSourceMetaData(encodeMeta(d))

      case d: LogicalOutputSourceMetaData =>
        builder.setInfoType(InfoType.LOGICAL_OUTPUT_SOURCE_META_DATA)
          .setLogicalOutputSourceMetaData(encodeMeta(d))
    }

    builder
  }

  def encodeRouteLogicalInput(info: RouteLogicalInputMetaData)
    : MessageAPI.MetaDataProto.Builder = {
    val build = MessageAPI.MetaDataProto.newBuilder()

    info match {
      case d: LogicalOutputUnitMetaData =>
        build.setInfoType(InfoType.LOGICAL_OUTPUT_UNIT_META_DATA)
          .setLogicalOutputUnitMetaData(encodeMeta(d))

      case d: LogicalOutputCompositeMetaData =>
        build.setInfoType(InfoType.LOGICAL_OUTPUT_COMPOSITE_META_DATA)
          .setLogicalOutputCompositeMetaData(encodeMeta(d))
    }

    build
  }

  /**
   * Dispatches on the tag only. A tag from another family, such as LOGICAL_OUTPUT_META_DATA,
   * matches no case and throws scala.MatchError, and the other decoders do the same for tags
   * outside their own cases.
   */
  def decodeAmDest(proto: MessageAPI.MetaDataProto): AMDestMetaData = {
    proto.getInfoType match {
      case InfoType.TO_PROCESSOR_META_DATA =>
        ToProcessorMetaData

      case InfoType.ROOT_INPUT_META_DATA =>
        decodeMeta(proto.getRootInputMetaData)
    }
  }

  def decodeRuntimeTaskSource(proto: MessageAPI.MetaDataProto)
    : RuntimeTaskSourceMetaData = {
    proto.getInfoType match {
      case InfoType.PROCESSOR_SOURCE_META_DATA =>
        ProcessorSourceMetaData

      case InfoType.LOGICAL_INPUT_SOURCE_META_DATA =>
        decodeMeta(proto.getLogicalInputSourceMetaData)

      case InfoType.LOGICAL_OUTPUT_SOURCE_META_DATA =>
        decodeMeta(proto.getLogicalOutputSourceMetaData)
    }
  }


  def decodeLogicalOutputDest(proto: MessageAPI.MetaDataProto)
    : LogicalOutputDestLogicalInputMetaData = {
    proto.getInfoType match {
      case InfoType.LOGICAL_OUTPUT_META_DATA =>
        decodeMeta(proto.getLogicalOutputMetaData)

      case InfoType.EXPAND_LOGICAL_OUTPUT_META_DATA =>
        decodeMeta(proto.getExpandLogicalOutputMetaData)
    }
  }

  /**
   * outputName is passed on to the unit and composite decoders, restoring the name that
   * encodeRouteLogicalInput left out.
   */
  def decodeRouteLogicalInput(outputName: String, proto: MessageAPI.MetaDataProto): RouteLogicalInputMetaData = {
    proto.getInfoType match {
      case InfoType.LOGICAL_OUTPUT_UNIT_META_DATA =>
        decodeMeta(outputName, proto.getLogicalOutputUnitMetaData)

      case InfoType.LOGICAL_OUTPUT_COMPOSITE_META_DATA =>
        decodeMeta(outputName, proto.getLogicalOutputCompositeMetaData)
    }
  }
}
