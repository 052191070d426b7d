/*
 * Tests how a local-thread session handles failing, killed and invalid DAGs. FailOrSleepProcessor
 * chooses its behaviour from its UTF-8 payload, and FailOnCloseOutput always throws from close().
 * withSession starts a session that allows two failed attempts per task and polls DAG status every
 * 100 ms, runs the test body, then closes the client. oneVertexDag wraps the processor in a DAG
 * with one vertex named V. The tests check final DAG and vertex states, failed attempt counts,
 * diagnostics, and submissions refused with MR3Exception.
 */
package com.pelbevex.mr3

import java.util
import java.util.concurrent.TimeUnit

import com.pelbevex.mr3.api.client.{DAGClient, DAGState, MR3SessionClient, VertexState}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Exception}
import com.pelbevex.mr3.example.WordCount._
import org.apache.tez.runtime.api.{AbstractLogicalIOProcessor, AbstractLogicalOutput, Event, LogicalInput, LogicalOutput, OutputContext, ProcessorContext, Writer}
import org.apache.tez.runtime.library.common.MemoryUpdateCallbackHandler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}

/** Fails, sleeps until interrupted, returns at once, or fails in close(), as its payload says. */
class FailOrSleepProcessor(context: ProcessorContext) extends AbstractLogicalIOProcessor(context) {
  override def initialize(): Unit = {}
  override def handleEvents(events: util.List[Event]): Unit = {}
  /**
   * Throws only for the payload "failOnClose", after run() has already returned normally.
   */
  override def close(): Unit =
    if (payload == "failOnClose") throw new IllegalStateException("processor close failure on purpose")
  override def run(inputs: util.Map[String, LogicalInput], outputs: util.Map[String, LogicalOutput]): Unit =
    payload match {
      case "fail" => throw new IllegalStateException("processor failure on purpose")
      // Ten minutes is far beyond the 60-second test timeout, so the task ends only when a kill
      // interrupts it.
      case "sleep" => Thread.sleep(600000)
      // Any other payload, such as "ok", returns at once and the attempt succeeds.
      case _ =>
    }
  /**
   * Decodes a fresh copy of the payload bytes on every call, so run() and close() read the same
   * string.
   */
  private def payload = new String(getContext.getUserPayload.deepCopyAsArray(), "UTF-8")
}

/** A caller's own output whose close() fails. */
class FailOnCloseOutput(context: OutputContext, numPhysicalOutputs: Int)
    extends AbstractLogicalOutput(context, numPhysicalOutputs) {
  override def initialize(): util.List[Event] = {
    // Asks for zero bytes of initial memory and gives a MemoryUpdateCallbackHandler to receive the
    // grant.
    getContext.requestInitialMemory(0, new MemoryUpdateCallbackHandler)
    util.Collections.emptyList()
  }
  override def start(): Unit = {}
  override def getWriter: Writer = null
  override def handleEvents(events: util.List[Event]): Unit = {}
  /**
   * Always throws, so an attempt that finished run() still fails when it closes this output.
   */
  override def close(): util.List[Event] = throw new IllegalStateException("output close failure on purpose")
}

class LocalThreadFailureTest {

  private def withSession(body: MR3SessionClient => Unit): Unit = {
    val conf = new MR3ConfBuilder(false).set(MR3Conf.MR3_MASTER_MODE, "local-thread")
      .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true).setInt(MR3Conf.MR3_AM_TASK_MAX_FAILED_ATTEMPTS, 2)
      .setInt(MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS, 100).build
    val client = MR3SessionClient("LocalThreadFailureTest", conf, None, Map.empty, None, Map.empty)
    client.start()
    // The client is closed even when an assertion in the body throws.
    try body(client) finally client.close()
  }

  private def assertRefused(submit: => Any): String =
    // fail() throws an assertion error, not MR3Exception, so a submission that is accepted escapes
    // the catch and fails the test.
    try { submit; fail("submitDag was not refused") } catch { case e: MR3Exception => e.getMessage }

  /** Vertex V's final state, read before waitForCompletion acknowledges the DAG and its status goes. */
  private def finalVertexState(dagClient: DAGClient): VertexState.Value = {
    // getDagStatus returns None until a status exists, and exists is false for None, so the loop
    // keeps polling.
    while (!dagClient.getDagStatus(false).exists(_.isFinished)) Thread.sleep(100)
    dagClient.getVertexStatus("V", false).get.state
  }

  /**
   * Passing a containerGroupName other than CONTAINER_GROUP points V at a group that the DAG never
   * defines.
   */
  private def oneVertexDag(name: String, payload: String, containerGroupName: String = CONTAINER_GROUP) =
    DAGAPI.DAGProto.newBuilder().setName(name)
      .addVertices(vertex("V", classOf[FailOrSleepProcessor].getName, payload, 1, 0, immediateStart)
        .setContainerGroupName(containerGroupName))
      .addContainerGroups(containerGroup()).build()

  @Test @Timeout(value = 60, unit = TimeUnit.SECONDS)
  def failedTaskRetriedThenDagFailsAndKillEndsRunningDag(): Unit = withSession { client =>
    val failing = client.submitDag(Map.empty, None, oneVertexDag("fail", "fail"))
    assertEquals(VertexState.Failed, finalVertexState(failing))
    val failed = failing.waitForCompletion().get
    assertEquals(DAGState.Failed, failed.state)
    assertEquals(2, failed.numFailedTaskAttempts)
    assertTrue(failed.diagnostics.exists(_.contains("processor failure on purpose")), failed.diagnostics.toString)

    val sleeping = client.submitDag(Map.empty, None, oneVertexDag("sleep", "sleep"))
    // Waits for a launched attempt, so the kill reaches a task that is sleeping in run().
    while (!sleeping.getDagStatus(false).exists(_.numLaunchedTaskAttempts > 0)) Thread.sleep(100)
    assertTrue(sleeping.tryKillDag())
    assertEquals(VertexState.Killed, finalVertexState(sleeping))
    assertEquals(DAGState.Killed, sleeping.waitForCompletion().get.state)

    // A session that has run a failed and a killed DAG still runs a new DAG to success.
    assertEquals(DAGState.Succeeded, client.submitDag(Map.empty, None, oneVertexDag("ok", "ok"))
      .waitForCompletion().get.state)
  }

  @Test @Timeout(value = 60, unit = TimeUnit.SECONDS)
  def closeFailureFailsTheAttempt(): Unit = withSession { client =>
    val dag = oneVertexDag("close", "ok").toBuilder
    // Attaches the failing output to vertex 0, V, so a successful run() is followed by a failing
    // close().
    dag.getVerticesBuilder(0).addLeafOutputs(DAGAPI.LeafOutputProto.newBuilder()
      .setName("out").setLogicalOutput(descriptor(classOf[FailOnCloseOutput].getName)))
    val status = client.submitDag(Map.empty, None, dag.build()).waitForCompletion().get
    assertEquals(DAGState.Failed, status.state)
    assertEquals(2, status.numFailedTaskAttempts)
    assertTrue(status.diagnostics.exists(_.contains("output close failure on purpose")), status.diagnostics.toString)

    val processorClose = client.submitDag(Map.empty, None, oneVertexDag("processorClose", "failOnClose"))
      .waitForCompletion().get
    assertEquals(DAGState.Failed, processorClose.state)
    assertEquals(2, processorClose.numFailedTaskAttempts)
    assertTrue(processorClose.diagnostics.exists(_.contains("processor close failure on purpose")),
      processorClose.diagnostics.toString)
  }

  @Test @Timeout(value = 60, unit = TimeUnit.SECONDS)
  def invalidDagRejected(): Unit = withSession { client =>
    // Adds edge "e" from V to a vertex "Missing" that the DAG does not contain.
    val danglingEdge = oneVertexDag("edge", "ok").toBuilder
      .setVertices(0, oneVertexDag("edge", "ok").getVertices(0).toBuilder.addOutEdgeIds("e"))
      .addEdges(scatterGatherEdge("e", "V", "Missing")).build()
    assertRefused(client.submitDag(Map.empty, None, danglingEdge))
    assertRefused(client.submitDag(Map.empty, None, oneVertexDag("group", "ok", "Missing")))
  }

  @Test @Timeout(value = 60, unit = TimeUnit.SECONDS)
  def submitDagRefusedAfterMasterStops(): Unit = withSession { client =>
    // Once the master is shut down, the next submission must be refused with a message that it
    // does not accept DAGs.
    client.shutdownAppMasterToTerminateApplication()
    val message = assertRefused(client.submitDag(Map.empty, None, oneVertexDag("late", "ok")))
    assertTrue(message.contains("does not accept DAGs"), message)
  }
}
