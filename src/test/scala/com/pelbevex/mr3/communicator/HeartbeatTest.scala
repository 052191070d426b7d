/*
 * Serializes heartbeats and their replies through Hadoop Writable and through protobuf and checks
 * that the string form survives. The runtime is initialized once before all tests because the
 * sample messages use events taken from MR3Runtime.env. heartbeat and reply are defs, so each use
 * gets fresh instances, and terminate builds a reply from a heartbeat's request id and cursors.
 */
package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.api.RuntimeEnv
import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.common.{DAGID, Message, TaskAttemptID, TaskID, VertexID}
import com.pelbevex.mr3.worker.{TaskRunnerEventTaskFailed, TaskRunnerMessage, TaskRunnerMetaData}
import org.apache.hadoop.io.{DataInputBuffer, DataOutputBuffer, Writable}
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.concurrent.duration._

object HeartbeatTest {
  @BeforeAll
  def initRuntime(): Unit = MR3Runtime.initialize(new MR3ConfBuilder(false).build)
}

class HeartbeatTest {

  private val attemptId = TaskAttemptID.newInstance(
    TaskID.newInstance(VertexID.newInstance(DAGID.newInstance(ApplicationId.newInstance(1234L, 1), 1), 0), 2), 0)

  /**
   * The sample fills every part: one source message, a route group "v2" with a unit and a
   * composite output event, an empty list, a task-failed final message and a 5-second duration.
   * Request id 7 and cursors 3 and 4 are the values terminate must echo.
   */
  private def heartbeat = Heartbeat((attemptId, TaskAttemptID.encode(attemptId)), 7L, 3, 4, 500,
    List(Message(MR3Runtime.env.daemonTaskAttemptStopRequestEvent, ProcessorSourceMetaData)),
    Map("v2" -> List(
      (RuntimeEnv.emptyUserCodeEvent, LogicalOutputUnitMetaData("v2", 3)),
      (RuntimeEnv.emptyUserCodeEvent, LogicalOutputCompositeMetaData("v2", 1, 5)))),
    Nil,
    Some(TaskRunnerMessage(TaskRunnerEventTaskFailed("diagnostic", false), TaskRunnerMetaData("v1", attemptId))),
    None, Some(5000.millis))

  private def reply = HeartbeatReply(7L, 5, 6, false,
    List((RuntimeEnv.emptyUserCodeEvent, LogicalOutputMetaData("v0", 1, 2))),
    List(Message(MR3Runtime.env.daemonTaskAttemptStopRequestEvent, ToProcessorMetaData),
      Message(MR3Runtime.env.daemonTaskAttemptStopRequestEvent, RootInputMetaData("in"))))

  /**
   * Writes w to an in-memory buffer, reads it into the empty instance and returns that instance.
   * The closing read of -1 proves readFields consumed every written byte, so an extra or missing
   * field is caught even when toString matches.
   */
  private def writeRead[W <: Writable](w: W, empty: W): W = {
    val out = new DataOutputBuffer
    w.write(out)
    val in = new DataInputBuffer
    in.reset(out.getData, out.getLength)
    empty.readFields(in)
    assertEquals(-1, in.read())
    empty
  }

  // events compare by their string forms, since decoded events are new objects
  @Test
  def heartbeatThroughWritableAndProtobuf(): Unit = {
    val h = heartbeat
    assertEquals(h.toString, writeRead(h, new Heartbeat).toString)
    assertEquals(h.toString, Heartbeat.decode(Heartbeat.encode(h)).toString)
    val (containerIdStr, decoded) = HandleHeartbeat.Request.decode(HandleHeartbeat.Request.encode("c1", h))
    assertEquals("c1", containerIdStr)
    assertEquals(attemptId, decoded.taskAttemptId._1)
    assertEquals(2, decoded.routeMessageGroups("v2").size)
    // Dropping the final message and the duration checks that absent optional parts also
    // round-trip as None.
    val noFinal = h.copy(finalMsg = None, duration = None)
    assertEquals(noFinal.toString, Heartbeat.decode(Heartbeat.encode(noFinal)).toString)
  }

  @Test
  def heartbeatReplyThroughWritableAndProtobuf(): Unit = {
    val r = reply
    assertEquals(r.toString, writeRead(r, new HeartbeatReply).toString)
    val decoded = HandleHeartbeat.Response.decode(HandleHeartbeat.Response.encode(r))
    assertEquals(r.toString, decoded.toString)
    assertEquals(7L, decoded.lastRequestId)
    assertEquals(5, decoded.nextFromProtoId)
    assertEquals(6, decoded.nextFromEventId)
    assertEquals(1, decoded.routeMessages.size)
  }

  @Test
  def terminateEchoesIdsAndCursors(): Unit = {
    val t = HeartbeatReply.terminate(heartbeat)
    assertEquals((7L, 3, 4, true), (t.lastRequestId, t.nextFromProtoId, t.nextFromEventId, t.terminateRuntimeTask))
    assertTrue(t.routeMessages.isEmpty && t.eventMessages.isEmpty)
  }
}
