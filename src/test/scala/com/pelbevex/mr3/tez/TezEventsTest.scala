/*
 * Round-trips each kind of user code event through the runtime environment's protobuf encoding
 * (encode, serialize to bytes, parse, decode) and compares what each kind carries, which fields
 * extracts into a tuple. It also shows that a composite data movement event travels as its base
 * event, and it checks how isTaskAttemptOutput tests an encoded event against an attempt version.
 * The runtime is initialized once before the tests because env comes from MR3Runtime.
 */
package com.pelbevex.mr3.tez

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.MessageAPI.UserCodeEventProto
import com.pelbevex.mr3.api.UserCodeEvent
import com.pelbevex.mr3.api.common.MR3ConfBuilder
import com.pelbevex.mr3.common.DAGID
import com.pelbevex.mr3.dag.TaskAttemptEventInputReadError
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.tez.runtime.api.events._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

object TezEventsTest {
  @BeforeAll
  def initRuntime(): Unit = MR3Runtime.initialize(new MR3ConfBuilder(false).build)
}

class TezEventsTest {

  private def env = MR3Runtime.env
  private def buf(s: String) = ByteBuffer.wrap(s.getBytes(UTF_8))
  /**
   * duplicate gives an independent position, so decoding does not consume the payload buffer and a
   * payload can be read more than once.
   */
  private def str(b: ByteBuffer) = UTF_8.decode(b.duplicate).toString

  private def roundTrip(e: UserCodeEvent): UserCodeEvent =
    env.decodeProto(UserCodeEventProto.parseFrom(env.encodeProto(e).toByteArray))

  // what each kind carries across the wire
  private def fields(e: UserCodeEvent): Any = e match {
    case DataMovementUserCodeEvent(d) => ("dm", d.getVersion, str(d.getUserPayload))
    case InputFailedUserCodeEvent(f) => ("failed", f.getTargetIndex, f.getVersion)
    case InputDataInformationUserCodeEvent(i) => ("info", i.getSourceIndex, i.getTargetIndex, str(i.getUserPayload))
    case InputInitializerUserCodeEvent(i) =>
      ("init", i.getTargetVertexName, i.getTargetInputName, i.getSourceVertexName, str(i.getUserPayload))
    case VertexManagerUserCodeEvent(v) => ("vm", v.getTargetVertexName, str(v.getUserPayload))
    case CustomProcessorUserCodeEvent(c) => ("custom", c.getVersion, str(c.getPayload))
    case j: TaskAttemptDAGJoiningEvent => ("joining", j.dagIdId)
    case l: TaskAttemptDAGLeavingEvent => ("leaving", l.dagIdId)
    // Kinds without a case here, such as TaskAttemptEventInputReadError, are returned unchanged
    // and compared with equals.
    case other => other
  }

  @Test
  def eachEventKindSurvivesEncodeDecode(): Unit = {
    val info = InputDataInformationEvent.createWithSerializedPayload(3, buf("split"))
    info.setTargetIndex(6)
    val init = InputInitializerEvent.create("Map", "input", buf("pruning"))
    init.setSourceVertexName("Reducer")
    val dagId = DAGID.newInstance(ApplicationId.newInstance(9L, 9), 8)
    // Expected tuples follow the order used by fields. For the data movement event created with
    // (1, 2, 3, "dm"), only version 3 and the payload are checked. For the information event,
    // source index 3 comes from creation and target index 6 was set afterwards.
    val events = List[(UserCodeEvent, Any)](
      DataMovementUserCodeEvent(DataMovementEvent.create(1, 2, 3, buf("dm"))) -> ("dm", 3, "dm"),
      InputFailedUserCodeEvent(InputFailedEvent.create(5, 2)) -> ("failed", 5, 2),
      InputDataInformationUserCodeEvent(info) -> ("info", 3, 6, "split"),
      InputInitializerUserCodeEvent(init) -> ("init", "Map", "input", "Reducer", "pruning"),
      VertexManagerUserCodeEvent(VertexManagerEvent.create("Reducer", buf("stats"))) -> ("vm", "Reducer", "stats"),
      CustomProcessorUserCodeEvent(CustomProcessorEvent.create(buf("custom"), 4)) -> ("custom", 4, "custom"),
      env.daemonTaskAttemptDagJoiningEvent(dagId) -> ("joining", 8),
      env.daemonTaskAttemptDagLeavingEvent(dagId) -> ("leaving", 8),
      TaskAttemptEventInputReadError("in", 7, 1, "lost") -> TaskAttemptEventInputReadError("in", 7, 1, "lost"))
    events.foreach { case (e, expected) => assertEquals(expected, fields(roundTrip(e))) }
    // The stop request event decodes to the very same instance, not a copy.
    assertSame(env.daemonTaskAttemptStopRequestEvent, roundTrip(env.daemonTaskAttemptStopRequestEvent))
  }

  @Test
  def compositeEventTravelsAsItsBaseEvent(): Unit = {
    val composite = CompositeDataMovementEvent.create(4, 3, buf("spill"))
    composite.setVersion(2)
    // The base event keeps the payload and the version 2 set after creation, so it decodes as a
    // plain data movement event.
    val base = CompositeDataMovementUserCodeEvent(composite).getBaseEventToLogicalInput
    assertEquals(("dm", 2, "spill"), fields(roundTrip(base)))
  }

  // only a data movement event of the expected attempt counts as that attempt's output
  @Test
  def isTaskAttemptOutputChecksTheDataMovementVersion(): Unit = {
    val dm = env.encodeProto(DataMovementUserCodeEvent(DataMovementEvent.create(0, 0, 3, buf("x"))))
    assertTrue(env.isTaskAttemptOutput(dm, 3))
    assertFalse(env.isTaskAttemptOutput(dm, 2))
    val failed = env.getInputFailedEvent(3)
    // The failed event built for version 3 has target index -1, and it is not counted as output
    // even though its version matches, because it is not a data movement event.
    assertEquals(("failed", -1, 3), fields(env.decodeProto(failed)))
    assertFalse(env.isTaskAttemptOutput(failed, 3))
  }
}
