/*
 * Runs WordCount on the local-thread master in two ways. The first test submits one DAG with
 * session mode off. It checks the word counts, then waits until the application reports FINISHED
 * and the ContainerCommandLoop threads drop back to their earlier number. The second test runs a
 * session whose ContainerGroup carries a recorder daemon and a shuffle-handler daemon. Each
 * RecordingDaemonProcessor registers a log in the shared companion queue, and the test reads those
 * logs to check the order of DAGs joining and leaving, the number of workers, closing after
 * stopContainerWorkers, and that workers started for a later DAG run the daemons again.
 */
package com.pelbevex.mr3

import java.nio.file.{Files, Path}
import java.util
import java.util.concurrent.{ConcurrentLinkedQueue, CountDownLatch, TimeUnit}

import com.pelbevex.mr3.api.client.{DAGClient, DAGState, MR3JobClient}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder}
import com.pelbevex.mr3.api.dag.{DaemonVertexManagerPlugin, DaemonVertexManagerPluginContext}
import com.pelbevex.mr3.api.EventToVertexManager
import com.pelbevex.mr3.client.MR3SessionClientImpl
import com.pelbevex.mr3.example.WordCount
import com.pelbevex.mr3.tez.shufflehandler.ShuffleHandlerDaemonProcessor
import com.pelbevex.mr3.tez.{TaskAttemptDAGJoiningEvent, TaskAttemptDAGLeavingEvent, TaskAttemptStopRequestEvent}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.yarn.api.records.YarnApplicationState
import org.apache.tez.common.TezUtils
import org.apache.tez.runtime.api.{AbstractLogicalIOProcessor, Event, LogicalInput, LogicalOutput, ProcessorContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}

import scala.collection.JavaConverters._
import scala.language.reflectiveCalls

/** A daemon processor of the caller's own: logs the DAGs joining and leaving its ContainerWorker. */
class RecordingDaemonProcessor(context: ProcessorContext) extends AbstractLogicalIOProcessor(context) {
  /**
   * Each daemon task gets its own log. The test thread reads it while worker threads write to it,
   * so concurrent queues are used here and in the companion.
   */
  private val log = new ConcurrentLinkedQueue[String]
  /**
   * run blocks on this latch until a TaskAttemptStopRequestEvent counts it down, so the daemon
   * task stays running between DAGs.
   */
  private val stop = new CountDownLatch(1)
  /**
   * The log is registered when the task initializes, so the companion queue holds one entry per
   * daemon task ever started, including tasks that have since closed.
   */
  override def initialize(): Unit = RecordingDaemonProcessor.logs.add(log)
  override def run(inputs: util.Map[String, LogicalInput], outputs: util.Map[String, LogicalOutput]): Unit =
    stop.await()
  /**
   * Only these three event types are matched; any other event would raise a MatchError.
   */
  override def handleEvents(events: util.List[Event]): Unit = events.asScala.foreach {
    // Writes entries such as join3, with the number of the DAG id. The session test builds the
    // same strings from the numeric suffix of each DAG id.
    case e: TaskAttemptDAGJoiningEvent => log.add(s"join${e.dagIdId}")
    case e: TaskAttemptDAGLeavingEvent => log.add(s"leave${e.dagIdId}")
    case _: TaskAttemptStopRequestEvent => stop.countDown()
  }
  /**
   * The session test uses the closed entry to tell stopped recorders from live ones.
   */
  override def close(): Unit = log.add("closed")
}

object RecordingDaemonProcessor {
  /**
   * This queue is JVM-wide and outlives each test, so the session test clears it before it starts
   * its client.
   */
  val logs = new ConcurrentLinkedQueue[ConcurrentLinkedQueue[String]]
}

/**
 * Given to every daemon vertex in these tests; it does nothing on initialize or on any event.
 */
class IdleDaemonVertexManagerPlugin(context: DaemonVertexManagerPluginContext) extends DaemonVertexManagerPlugin {
  override def initialize(): Unit = {}
  override def handleEvent(event: EventToVertexManager): Unit = {}
}

class LocalThreadJobDaemonTest {

  /**
   * Each test instance gets a fresh temp directory. The input a b a / c a b counts to a=3, b=2,
   * c=1, the set every successful run is compared with.
   */
  private val dir: Path = Files.createTempDirectory("mr3-jobdaemon")
  private val input = Files.write(dir.resolve("in.txt"), "a b a\nc a b\n".getBytes).toString

  /**
   * Returns the builder rather than a built MR3Conf so the session test can add daemon and reuse
   * settings before build.
   */
  private def conf(sessionMode: Boolean) = new MR3ConfBuilder(false).set(MR3Conf.MR3_MASTER_MODE, "local-thread")
    .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, sessionMode).setInt(MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS, 100)

  /**
   * Reads the lines of every file in the output directory into one set, so how lines are split
   * across reducer files, and their order, does not matter.
   */
  private def counts(out: String): Set[String] =
    Files.list(dir.resolve(out)).iterator.asScala.flatMap(Files.readAllLines(_).asScala).toSet

  private def waitUntil(cond: => Boolean): Unit = while (!cond) Thread.sleep(100)

  /**
   * Counts live threads anywhere in the JVM by name prefix, so the tests compare against a
   * baseline or an expected count, not an absolute.
   */
  private def liveThreads(prefix: String): Int =
    Thread.getAllStackTraces.keySet.asScala.count(t => t.isAlive && t.getName.startsWith(prefix))
  private def workerThreads: Int = liveThreads("ContainerCommandLoop")
  // the Netty server boss of each ShuffleHandler listening on its port
  private def shuffleServers: Int = liveThreads("New I/O server boss")

  @Test @Timeout(value = 60, unit = TimeUnit.SECONDS)
  def jobClientRunsOneDagAsItsOwnApplication(): Unit = {
    // The baseline is taken before start, so workers still alive from other tests do not stop the
    // later wait from finishing.
    val workersBefore = workerThreads
    val client = MR3JobClient("LocalThreadJobTest", conf(sessionMode = false).build)
    client.start()
    val dagClient: DAGClient = client.submitDag(Map.empty, None,
      WordCount.dag("JobWordCount", input, dir.resolve("job").toString, 2, 2))
    val status = dagClient.waitForCompletion().get
    assertEquals(DAGState.Succeeded, status.state, status.diagnostics.toString)
    assertEquals(Set("a\t3", "b\t2", "c\t1"), counts("job"))
    // the DAGAppMaster of the job ends by itself once its DAG is acknowledged, and its workers with it
    waitUntil(dagClient.getApplicationReport().exists(_.getYarnApplicationState == YarnApplicationState.FINISHED))
    // Workers end after the application does, so their threads are awaited separately, down to the
    // baseline.
    waitUntil(workerThreads <= workersBefore)
    assertTrue(dagClient.close())
    client.close()
  }

  @Test @Timeout(value = 90, unit = TimeUnit.SECONDS)
  def daemonTasksToldOfDagsJoiningAndLeavingThenStoppedThroughSession(): Unit = {
    val mr3Conf = conf(sessionMode = true).set(MR3Conf.MR3_USE_DAEMON_SHUFFLEHANDLER, "1")
      .setBoolean(MR3Conf.MR3_CONTAINER_REUSE, true).setBoolean(MR3Conf.MR3_CONTAINER_STOP_CROSS_DAG_REUSE, false).build
    // the session's own DAGClient handler, on which MasterControl runs stopContainerWorkers and ackDagFinished
    val client = new MR3SessionClientImpl("LocalThreadDaemonTest", mr3Conf, None, Map.empty, None, Map.empty) {
      // A member of an anonymous subclass. The reflectiveCalls import lets the test call
      // client.handler from outside.
      def handler = frameworkClient.createRemoteDagClientHandler(getApplicationId)
    }
    // Builds a daemon vertex with a 128 resource and the idle plugin. The payload goes to the
    // processor descriptor; the recorder gets an empty one.
    def daemon(name: String, processor: String, payload: Array[Byte]) = DAGAPI.DaemonVertexProto.newBuilder()
      .setName(name).setProcessor(WordCount.descriptor(processor, payload)).setResource(WordCount.resource(128, 0))
      .setVertexManagerPlugin(WordCount.descriptor(classOf[IdleDaemonVertexManagerPlugin].getName))
    // the caller's recorder, and the shuffle-handler daemon that mr3.use.daemon.shufflehandler is for
    val group = WordCount.containerGroup().toBuilder
      .addDaemonVertices(daemon("Recorder", classOf[RecordingDaemonProcessor].getName, Array.emptyByteArray))
      .addDaemonVertices(daemon("ShuffleHandler", classOf[ShuffleHandlerDaemonProcessor].getName,
        TezUtils.createByteStringFromConf(new Configuration(false)).toByteArray))
    // Each DAG writes to a directory named after itself, and its container group 0 is replaced by
    // the group carrying both daemons.
    def dag(name: String) = WordCount.dag(name, input, dir.resolve(name).toString, 2, 2).toBuilder
      .setContainerGroups(0, group).build()
    // Clearing before start keeps logs from other tests out of the size and join checks below.
    RecordingDaemonProcessor.logs.clear()
    client.start()
    try {
      // waitForCompletion acknowledges d1. d2 is only polled, so its final status stays until the
      // explicit acknowledgement below.
      assertEquals(DAGState.Succeeded, client.submitDag(Map.empty, None, dag("d1")).waitForCompletion().get.state)
      val second = client.submitDag(Map.empty, None, dag("d2"))
      waitUntil(second.getDagStatus(false).exists(_.isFinished))
      assertEquals(DAGState.Succeeded, second.getDagStatus(false).get.state)
      assertEquals(Set("a\t3", "b\t2", "c\t1"), counts("d2"))
      // once acknowledged (as waitForCompletion did for d1), the session no longer keeps the final status
      client.handler.acknowledgeDagFinished(Some(client.getAllDags().last))
      assertEquals(None, second.getDagStatus(false))
      // Ids end in _n, and n is the number the recorder appends to join and leave. Both DAGs stay
      // listed after acknowledgement, hence the size of 2.
      val ids = client.getAllDags().map(_.split('_').last.toInt)
      assertEquals(2, ids.size)

      // one daemon task per ContainerWorker; each is told of the DAGs whose tasks its worker runs
      def logs = RecordingDaemonProcessor.logs.asScala.toList.map(_.asScala.toList)
      // One recorder per worker: the number of registered logs must equal the reported worker
      // count.
      assertEquals(client.getNumContainerWorkers(256), logs.size)
      // Each worker also runs one shuffle-handler daemon, counted by its Netty boss thread.
      assertEquals(logs.size, shuffleServers)
      // indexOf returns -1 for a missing entry, so a log passes only once leave follows join for
      // every DAG that joined. For example, [join1, leave1] passes (0 < 1), while [join2] keeps
      // waiting (0 < -1 is false).
      waitUntil(logs.forall(log => ids.forall(id =>
        !log.contains(s"join$id") || log.indexOf(s"join$id") < log.indexOf(s"leave$id"))))
      ids.foreach(id => assertTrue(logs.exists(_.contains(s"join$id")), s"$id $logs"))

      // The wait after this requires that no workers remain, that every recorder has logged
      // closed, and that no shuffle boss thread is alive.
      client.handler.stopContainerWorkers()
      waitUntil(client.getNumContainerWorkers(256) == 0 && logs.forall(_.contains("closed")) && shuffleServers == 0)

      // ContainerWorkers started after the DAG that created the ContainerGroup has finished run its daemon tasks too
      assertEquals(DAGState.Succeeded, client.submitDag(Map.empty, None, dag("d3")).waitForCompletion().get.state)
      // Recorders without closed belong to the workers started for d3, whose id ends in 3 as the
      // third DAG of the session.
      def live = logs.filterNot(_.contains("closed"))
      waitUntil(live.size == client.getNumContainerWorkers(256))
      assertTrue(live.exists(_.contains("join3")), live.toString)
    } finally client.close()
  }
}
