/*
 * Writes a sealed family of metadata values to a DataOutput and reads them back from a DataInput.
 * write puts an integer kind tag from Kind first and then the value's fields in a fixed order.
 * Each read method takes the tag and accepts only the kinds of one sub-family, so the caller must
 * use the reader that matches the type that was written. Any other tag throws a MatchError. The
 * case classes and objects at the end are the values, and some of them expose destination names
 * and first indices through the shared traits.
 */
package com.pelbevex.mr3.api.common

import java.io.{DataInput, DataOutput}

sealed trait MetaData

sealed trait RuntimeTaskSourceMetaData extends MetaData

private[mr3] sealed trait DestMetaData extends MetaData

sealed trait AMDestMetaData extends DestMetaData

sealed trait LogicalOutputDestLogicalInputMetaData extends DestMetaData with DestLogicalInputMetaData {
  def firstDestInputIndex: Int
}

private[mr3] sealed trait RouteLogicalInputMetaData extends MetaData {
  def destVertexName: String
}

private[mr3] object MetaData {
  /**
   * Integer tags that write emits first and the readers dispatch on, so each must stay unique and
   * the same on both sides.
   */
  private object Kind {
    val LogicalInputSourceMetaData = 0
    val ProcessorSourceMetaData = 1
    val LogicalOutputSourceMetaData = 2

    val ToProcessorMetaData = 3
    val RootInputMetaData = 4
    val LogicalOutputMetaData = 5
    val ExpandLogicalOutputMetaData = 6

    val LogicalOutputUnitMetaData = 7
    val LogicalOutputCompositeMetaData = 8
  }

  /**
   * Writes the tag and then the fields, so LogicalOutputMetaData("v", 1, 2) becomes int 5, UTF
   * "v", int 1, int 2. There is a case for each of the nine concrete subtypes.
   */
  @throws[java.io.IOException]
  def write(out: DataOutput, metaData: MetaData): Unit = {
    metaData match {
      case inputMetaData: LogicalInputSourceMetaData =>
        out.writeInt(Kind.LogicalInputSourceMetaData)
        out.writeUTF(inputMetaData.inputName)

      case ProcessorSourceMetaData =>
        out.writeInt(Kind.ProcessorSourceMetaData)

      case outputMetaData: LogicalOutputSourceMetaData =>
        out.writeInt(Kind.LogicalOutputSourceMetaData)
        out.writeUTF(outputMetaData.outputName)

      case ToProcessorMetaData =>
        out.writeInt(Kind.ToProcessorMetaData)

      case rootInputMetaData: RootInputMetaData =>
        out.writeInt(Kind.RootInputMetaData)
        out.writeUTF(rootInputMetaData.inputName)

      case logicalOutputMetaData: LogicalOutputMetaData =>
        out.writeInt(Kind.LogicalOutputMetaData)
        out.writeUTF(logicalOutputMetaData.vertexName)
        out.writeInt(logicalOutputMetaData.srcOutputIndex)
        out.writeInt(logicalOutputMetaData.destInputIndex)

      case expand: ExpandLogicalOutputMetaData =>
        out.writeInt(Kind.ExpandLogicalOutputMetaData)
        out.writeUTF(expand.vertexName)
        out.writeInt(expand.srcOutputIndexStart)
        out.writeInt(expand.destInputIndexStart)
        out.writeInt(expand.count)

      case data: LogicalOutputUnitMetaData =>
        out.writeInt(Kind.LogicalOutputUnitMetaData)
        out.writeUTF(data.outputName)
        out.writeInt(data.srcOutputIndex)

      case data: LogicalOutputCompositeMetaData =>
        out.writeInt(Kind.LogicalOutputCompositeMetaData)
        out.writeUTF(data.outputName)
        out.writeInt(data.srcOutputIndexStart)
        out.writeInt(data.count)
    }
  }

  /**
   * Reads only tags 0 to 2. A destination tag such as 3 throws a MatchError after its int has
   * already been consumed.
   */
  @throws[java.io.IOException]
  def readRuntimeTaskSourceMetaData(in: DataInput): RuntimeTaskSourceMetaData = {
    val kind = in.readInt()
    kind match {
      case Kind.LogicalInputSourceMetaData =>
        LogicalInputSourceMetaData(inputName = in.readUTF())

      case Kind.ProcessorSourceMetaData =>
        ProcessorSourceMetaData

      case Kind.LogicalOutputSourceMetaData =>
        LogicalOutputSourceMetaData(outputName = in.readUTF())
    }
  }

  /**
   * Accepts only tags 3 and 4. ToProcessorMetaData has no fields, so only its tag is read.
   */
  @throws[java.io.IOException]
  def readAmDestMetaData(in: DataInput): AMDestMetaData = {
    val kind = in.readInt()
    kind match {
      case Kind.ToProcessorMetaData =>
        ToProcessorMetaData

      case Kind.RootInputMetaData =>
        RootInputMetaData(inputName = in.readUTF())
    }
  }

  /**
   * Reads fields in the same order write emits them, for tags 5 and 6 only. Building
   * LogicalOutputMetaData runs its non-negative index assertion again on the decoded values.
   */
  @throws[java.io.IOException]
  def readLogicalOutputDestLogicalInputMetaData(in: DataInput): LogicalOutputDestLogicalInputMetaData = {
    val kind = in.readInt()
    kind match {
      case Kind.LogicalOutputMetaData =>
        val vertexName = in.readUTF()
        val srcOutputIndex = in.readInt()
        val destInputIndex = in.readInt()
        LogicalOutputMetaData(vertexName, srcOutputIndex, destInputIndex)

      case Kind.ExpandLogicalOutputMetaData =>
        val vertexName = in.readUTF()
        val srcOutputIndexStart = in.readInt()
        val destInputIndexStart = in.readInt()
        val count = in.readInt()
        ExpandLogicalOutputMetaData(vertexName, srcOutputIndexStart, destInputIndexStart, count)
    }
  }

  /**
   * Accepts only tags 7 and 8. A negative decoded srcOutputIndex for the unit form fails that
   * class's assertion.
   */
  @throws[java.io.IOException]
  def readRouteLogicalInputMetaData(in: DataInput): RouteLogicalInputMetaData = {
    val kind = in.readInt()
    kind match {
      case Kind.LogicalOutputUnitMetaData =>
        val outputName = in.readUTF()
        val srcOutputIndex = in.readInt()
        LogicalOutputUnitMetaData(outputName, srcOutputIndex = srcOutputIndex)

      case Kind.LogicalOutputCompositeMetaData =>
        val outputName = in.readUTF()
        val srcOutputIndexStart = in.readInt()
        val count = in.readInt()
        LogicalOutputCompositeMetaData(outputName, srcOutputIndexStart, count)
    }
  }
}

case class LogicalInputSourceMetaData(inputName: String) extends RuntimeTaskSourceMetaData

case class LogicalOutputSourceMetaData(outputName: String) extends RuntimeTaskSourceMetaData

/**
 * A root input destination whose destination logical input name is its own inputName.
 */
case class RootInputMetaData(inputName: String) extends AMDestMetaData with DestLogicalInputMetaData {
  override def destLogicalInputName: String = inputName
}

/**
 * Links one source output index to one destination input index on vertexName, which also serves as
 * the destination logical input name.
 */
case class LogicalOutputMetaData(
    vertexName: String, srcOutputIndex: Int, destInputIndex: Int)
  extends LogicalOutputDestLogicalInputMetaData {

  override def destLogicalInputName: String = vertexName

  override def firstDestInputIndex: Int = destInputIndex

  // Runs on every construction, including during reads, and throws an AssertionError that names
  // all three values if either index is negative.
  assert(srcOutputIndex >= 0 && destInputIndex >= 0, s"$vertexName $srcOutputIndex $destInputIndex")
}

/**
 * Range form with two starts and a count. firstDestInputIndex returns destInputIndexStart, and
 * unlike LogicalOutputMetaData it asserts nothing about its values.
 */
case class ExpandLogicalOutputMetaData(
    vertexName: String,
    srcOutputIndexStart: Int,
    destInputIndexStart: Int,
    count: Int)
  extends LogicalOutputDestLogicalInputMetaData{

  override def destLogicalInputName: String = vertexName

  override def firstDestInputIndex: Int = destInputIndexStart
}

/**
 * A single source output index whose outputName is also returned as destVertexName.
 */
case class LogicalOutputUnitMetaData(outputName: String, srcOutputIndex: Int)
  extends RouteLogicalInputMetaData {

  assert(srcOutputIndex >= 0, s"$outputName $srcOutputIndex")

  override def destVertexName: String = outputName

}

/**
 * Range form of the unit value with a start and a count, and unlike that form it asserts nothing.
 */
case class LogicalOutputCompositeMetaData(
    outputName: String, srcOutputIndexStart: Int, count: Int)
  extends RouteLogicalInputMetaData {

  override def destVertexName: String = outputName
}

/**
 * A source value without fields, which write and the reader handle by tag alone.
 */
case object ProcessorSourceMetaData extends RuntimeTaskSourceMetaData {

}

/**
 * A destination value without fields that also carries the DestProcessorMetaData marker.
 */
case object ToProcessorMetaData extends AMDestMetaData with DestProcessorMetaData {

}
