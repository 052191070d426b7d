/*
 * Tracks per-edge I/O counts for a task, as a byte size and an item count for each edge name. A
 * mutable write side holds one IOStatisticsWrite per edge, created up front. A read side holds
 * immutable IOStatisticsRead values. Tasks are sent as protobuf messages: encode turns each map
 * entry into one repeated entry, and decode rebuilds the map.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.MessageAPI

import org.apache.hadoop.util.StringInterner

/** VertexStatistics is immutable. */
private[mr3] case class VertexStatistics(ioStatisticsMap: Map[String, IOStatisticsRead])

private[mr3] trait TaskStatistics {
  def ioStatisticsMap: Map[String, IOStatistics]
  def apply(edgeName: String): IOStatistics
}

private[mr3] object TaskStatistics {
  def encode(taskStatistics: TaskStatistics): MessageAPI.TaskStatisticsProto = {
    val builder = MessageAPI.TaskStatisticsProto.newBuilder()

    taskStatistics.ioStatisticsMap.foreach { case (name, stats) =>
      builder.addIoStatisticsMap(IOStatistics.encode(name, stats))
    }
    builder.build()
  }

  def decode(proto: MessageAPI.TaskStatisticsProto): TaskStatisticsRead = {
    import scala.collection.JavaConverters._
    // If the message repeats an edge name, toMap keeps the later entry.
    TaskStatisticsRead(proto.getIoStatisticsMapList.asScala.map(IOStatistics.decode).toMap)
  }
}

/** TaskStatisticsWrite is mutable: it holds one IOStatisticsWrite per edge name. */
private[mr3] class TaskStatisticsWrite(edgeNames: List[String]) extends TaskStatistics {

  /**
   * The map is fixed at construction, so apply on a name not passed in throws
   * NoSuchElementException. A duplicated name still yields one counter.
   */
  override val ioStatisticsMap: Map[String, IOStatisticsWrite] =
    edgeNames.map { edgeName => (edgeName, new IOStatisticsWrite) }.toMap

  override def apply(edgeName: String): IOStatisticsWrite =
    ioStatisticsMap(edgeName)
}

private[mr3] case class TaskStatisticsRead(override val ioStatisticsMap: Map[String, IOStatisticsRead])
  extends TaskStatistics {

  override def apply(edgeName: String): IOStatisticsRead =
    ioStatisticsMap(edgeName)
}

private[mr3] object IOStatistics {
  def encode(edgeName: String, ioStatistics: IOStatistics): MessageAPI.IOStatisticsMapEntryProto = {
    MessageAPI.IOStatisticsMapEntryProto.newBuilder()
      .setEdgeName(edgeName)
      .setDataSize(ioStatistics.dataSize)
      .setNumItems(ioStatistics.numItems)
      .build()
  }

  def decode(proto: MessageAPI.IOStatisticsMapEntryProto): (String, IOStatisticsRead) = {
    (StringInterner.weakIntern(proto.getEdgeName),
      new IOStatisticsRead(proto.getDataSize, proto.getNumItems))
  }
}

private[mr3] trait IOStatistics {
  def dataSize: Long
  def numItems: Long

  /**
   * Adds the two fields pairwise into an immutable result, e.g. (10, 2) + (5, 1) gives (15, 3).
   */
  def +(that: IOStatistics): IOStatisticsRead =
    new IOStatisticsRead(this.dataSize + that.dataSize, this.numItems + that.numItems)
}

private[mr3] case class IOStatisticsRead(override val dataSize: Long, override val numItems: Long)
  extends IOStatistics

private[mr3] class IOStatisticsWrite extends IOStatistics {
  /**
   * The fields are volatile, so readers on other threads see the latest set values; the setters
   * overwrite rather than accumulate.
   */
  @volatile var dataSize: Long = 0L
  @volatile var numItems: Long = 0L

  def setDataSize(dataSize: Long): Unit = {
    this.dataSize = dataSize
  }

  def setNumItems(numItems: Long): Unit = {
    this.numItems = numItems
  }
}
