/*
 * Encodes a TaskSpec, made of a shared per-vertex part plus input and output specs, to protobuf,
 * serializes it to bytes, parses and decodes it, and checks that nothing changed. Both sides first
 * pass through norm, which rewrites every payload as its UTF-8 text and version and every case
 * class as its name and normalized fields.
 */
package com.pelbevex.mr3.api.worker

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

import com.pelbevex.mr3.api.TaskSpecAPI.TaskSpecProto
import com.pelbevex.mr3.api.UserPayload
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TaskSpecTest {

  /**
   * The version passed is the string length, so the "" payload of the root input gets version 0
   * and the others get nonzero versions.
   */
  private def payload(s: String) = new UserPayload(ByteBuffer.wrap(s.getBytes(UTF_8)), s.length)

  // payloads compare by bytes and version, everything else by value
  private def norm(x: Any): Any = x match {
    case p: UserPayload => (UTF_8.decode(p.getPayload).toString, p.version)
    // Lists are matched before Product because a non-empty List is itself a Product and would
    // otherwise normalize as "::" with a head and a tail.
    case l: List[_] => l.map(norm)
    case p: Product => (p.productPrefix, p.productIterator.map(norm).toList)
    case o => o
  }

  @Test
  def taskSpecSurvivesEncodeDecode(): Unit = {
    val common = VertexCommonTaskSpec("dag", "Summation", 4, ProcessorDescriptor("my.SumProcessor", payload("proc")),
      List(GroupInputSpec("g", List("v1", "v2"), MergedInputDescriptor("my.Merged", payload("merged")))))
    val spec = TaskSpec(common,
      List(InputSpec("g", LogicalInputDescriptor("my.In", payload("in")), 2),
        InputSpec("root", LogicalInputDescriptor("my.Root", payload("")), 1)),
      List(OutputSpec("sink", LogicalOutputDescriptor("my.Out", payload("out")), 3)))
    val proto = TaskSpec.encode(VertexCommonTaskSpec.encode(common), spec.inputSpecs, spec.outputSpecs)
    assertEquals(norm(spec), norm(TaskSpec.decode(TaskSpecProto.parseFrom(proto.toByteArray))))
  }
}
