/*
 * Checks that EdgeProperty.decode turns a protobuf edge into its Scala form. A scatter-gather edge
 * built from two class-name-plus-payload descriptors decodes with the matching movement type,
 * descriptor class names and payload bytes, and with no plugin. The same proto, copied with a
 * CUSTOM movement type and an edge manager plugin, then decodes with that plugin's class name
 * present.
 */
package com.pelbevex.mr3.api.dag

import com.google.protobuf.ByteString
import com.pelbevex.mr3.DAGAPI
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EdgePropertyTest {

  /**
   * Every descriptor carries the UTF-8 payload "conf", so the payload check can re-encode a
   * decoded payload and read it back as that string.
   */
  private def descriptor(className: String): DAGAPI.EntityDescriptorProto =
    DAGAPI.EntityDescriptorProto.newBuilder()
      .setClassName(className)
      .setUserPayload(DAGAPI.UserPayloadProto.newBuilder().setPayload(ByteString.copyFromUtf8("conf")))
      .build()

  @Test
  def decodesScatterGatherEdgeWithoutPlugin(): Unit = {
    val proto = DAGAPI.EdgeProto.newBuilder()
      .setId("e1").setInputVertexName("Tokenizer").setOutputVertexName("Summation")
      .setDataMovementType(DAGAPI.EdgeDataMovementTypeProto.SCATTER_GATHER)
      .setSrcLogicalOutput(descriptor("org.apache.tez.runtime.library.output.OrderedPartitionedKVOutput"))
      .setDestLogicalInput(descriptor("org.apache.tez.runtime.library.input.OrderedGroupedKVInput"))
      .build()
    val edge = EdgeProperty.decode(proto)
    assertEquals(EdgeMovementScatterGather, edge.dataMovementType)
    assertEquals("org.apache.tez.runtime.library.input.OrderedGroupedKVInput", edge.destLogicalInputDescriptor.className)
    assertEquals("conf", edge.srcLogicalOutputDescriptor.userPayload.encode.getPayload.toStringUtf8)
    assertEquals(None, edge.edgeManagerPluginDescriptor)

    val custom = EdgeProperty.decode(proto.toBuilder
      .setDataMovementType(DAGAPI.EdgeDataMovementTypeProto.CUSTOM)
      .setEdgeManagerPlugin(descriptor("my.EdgeManager")).build())
    assertEquals(EdgeMovementCustom, custom.dataMovementType)
    assertEquals(Some("my.EdgeManager"), custom.edgeManagerPluginDescriptor.map(_.className))
  }
}
