/*
 * Runs WordCount twice in one local-thread session with cross-DAG container reuse. It checks
 * per-vertex status, counters and output for each DAG, and that the second DAG keeps the worker
 * count of the first. `runWordCount` polls the status before calling `waitForCompletion`, because
 * the acknowledgement that call makes lets the session drop the vertex statuses.
 */
package com.pelbevex.mr3

import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import com.pelbevex.mr3.api.client.{DAGClient, DAGState, MR3SessionClient, SessionStatus, VertexState}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder}
import com.pelbevex.mr3.example.WordCount
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}

import scala.collection.JavaConverters._

class LocalThreadSessionTest {

  private val dir: Path = Files.createTempDirectory("mr3-session")
  private val input = Files.write(dir.resolve("in.txt"), "The dog, the fox\nA fox and the dog\n".getBytes).toString
  private val expected = Set("the\t3", "dog\t2", "fox\t2", "a\t1", "and\t1")

  /**
   * Each run writes to its own output directory under `dir`, named by `out`, which also serves as
   * the DAG name.
   */
  private def runWordCount(client: MR3SessionClient, out: String): DAGClient = {
    val dagClient = client.submitDag(Map.empty, None, WordCount.dag(out, input, dir.resolve(out).toString, 2, 2))
    // polled before waitForCompletion, which acknowledges the DAG and so lets the session drop its status
    while (!dagClient.getDagStatus(false).exists(_.isFinished)) Thread.sleep(100)
    Seq(WordCount.TOKENIZER, WordCount.SUMMATION).foreach { name =>
      val vertex = dagClient.getVertexStatus(name, false).get
      assertEquals(VertexState.Succeeded, vertex.state)
      // Both vertices run 2 tasks, matching the two 2s passed to `WordCount.dag`.
      assertEquals((2, 2), (vertex.progress.numTasks, vertex.progress.numSucceededTasks))
    }
    val status = dagClient.waitForCompletion().get
    assertEquals(DAGState.Succeeded, status.state, status.diagnostics.toString)
    // 4 = 2 vertices × 2 succeeded tasks each.
    assertEquals(4L, status.counters.get.findCounter("org.apache.tez.common.counters.DAGCounter",
      "NUM_SUCCEEDED_TASKS").getValue)
    // The input holds 5 distinct words once lower-cased and stripped of punctuation, matching
    // `expected`.
    assertEquals(expected.size.toLong, status.counters.get.findCounter("WordCount", "DISTINCT_WORDS").getValue)
    assertEquals(expected,
      Files.list(dir.resolve(out)).iterator.asScala.flatMap(Files.readAllLines(_).asScala).toSet)
    dagClient
  }

  @Test @Timeout(value = 60, unit = TimeUnit.SECONDS)
  def wordCountTwiceInOneSessionReusingContainerWorkers(): Unit = {
    val conf = new MR3ConfBuilder(false).set(MR3Conf.MR3_MASTER_MODE, "local-thread")
      .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true).setInt(MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS, 100)
      .setBoolean(MR3Conf.MR3_CONTAINER_REUSE, true).setBoolean(MR3Conf.MR3_CONTAINER_STOP_CROSS_DAG_REUSE, false)
      .build
    val client = MR3SessionClient("LocalThreadSessionTest", conf, None, Map.empty, None, Map.empty)
    client.start()
    try {
      assertEquals(SessionStatus.Ready, client.getSessionStatus())
      runWordCount(client, "out1")
      // Read after the first DAG so it can be compared after the second.
      val workers = client.getNumContainerWorkers(256)
      assertTrue(workers > 0)
      runWordCount(client, "out2")
      // cross-DAG reuse: the second DAG ran in the ContainerWorkers of the first
      assertEquals(workers, client.getNumContainerWorkers(256))
      assertEquals(2, client.getAllDags().size)
      assertEquals(SessionStatus.Ready, client.getSessionStatus())
      client.shutdownAppMasterToTerminateApplication()
      // Shutting down the master leaves no ContainerWorkers.
      assertEquals(0, client.getNumContainerWorkers(256))
      assertEquals(SessionStatus.Shutdown, client.getSessionStatus())
    } finally client.close()
  }
}
