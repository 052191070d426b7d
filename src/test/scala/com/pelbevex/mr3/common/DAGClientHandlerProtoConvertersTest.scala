/*
 * Round-trips Tez counters and YARN local resources through the protobuf converters, including a
 * byte-level serialize and parse, and requires the result to equal the input. The counters cover a
 * built-in task counter, a file-system counter under scheme "file", and a user group with display
 * names. The resources cover the file, archive and pattern types across three visibilities.
 */
package com.pelbevex.mr3.common

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC.{LocalResourcesProto, TezCountersProto}
import org.apache.hadoop.fs.Path
import org.apache.hadoop.yarn.api.records.{LocalResource, LocalResourceType, LocalResourceVisibility, URL}
import org.apache.tez.common.counters.{FileSystemCounter, TaskCounter, TezCounters}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

import DAGClientHandlerProtoConverters._

class DAGClientHandlerProtoConvertersTest {

  @Test
  def countersSurviveTheRoundTrip(): Unit = {
    val counters = new TezCounters
    counters.findCounter(TaskCounter.SPILLED_RECORDS).increment(5)
    counters.findCounter("file", FileSystemCounter.BYTES_WRITTEN).increment(7)
    counters.addGroup("user", "User Group").addCounter("words", "Words", 42)
    val back = convertFromTezCountersProto(TezCountersProto.parseFrom(convertToTezCountersProto(counters).toByteArray))
    assertEquals(counters, back)
    // Three counters were added, one in each of three groups, so this count catches a counter that
    // was dropped or duplicated.
    assertEquals(3, back.countCounters)
    assertEquals(("User Group", "Words"), (back.getGroup("user").getDisplayName, back.getGroup("user").findCounter("words").getDisplayName))
  }

  @Test
  def localResourcesSurviveTheRoundTrip(): Unit = {
    def lr(path: String, t: LocalResourceType, v: LocalResourceVisibility, pattern: String) =
      // Size 100 and timestamp 200 are the same for every entry, and the pattern is null except
      // for the PATTERN resource.
      LocalResource.newInstance(URL.fromPath(new Path(path)), t, v, 100L, 200L, pattern)
    val resources = Map(
      "a.jar" -> lr("hdfs://nn:8020/apps/a.jar", LocalResourceType.FILE, LocalResourceVisibility.APPLICATION, null),
      "lib.tgz" -> lr("file:/tmp/lib.tgz", LocalResourceType.ARCHIVE, LocalResourceVisibility.PUBLIC, null),
      "p.jar" -> lr("hdfs://nn:8020/p.jar", LocalResourceType.PATTERN, LocalResourceVisibility.PRIVATE, "classes/.*"))
    val proto = LocalResourcesProto.parseFrom(convertToLocalResourcesProto(resources.asJava).toByteArray)
    assertEquals(resources, convertFromLocalResourcesProto(proto).asScala.toMap)
    // An empty map must convert in both directions and come back empty rather than fail.
    assertTrue(convertFromLocalResourcesProto(convertToLocalResourcesProto(Map.empty[String, LocalResource].asJava)).isEmpty)
  }
}
