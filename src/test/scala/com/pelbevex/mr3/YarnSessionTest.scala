/*
 * Starts an in-process MiniYARNCluster and runs a session on it: first a plain word count, then a
 * variant whose shuffle is served by a ShuffleHandler daemon with local fetch turned off. A second
 * client attaches to the same application by id. The test checks the timeline store for the DAG
 * entity and runs MasterControlYarn commands with the cluster's written yarn-site.xml on the
 * context class loader. The last command closes the DAGAppMaster, and the test waits for YARN to
 * report the application FINISHED. The finally block closes both clients, then stops the cluster.
 */
package com.pelbevex.mr3

import java.io.{ByteArrayOutputStream, FileOutputStream}
import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import com.pelbevex.mr3.api.client.{DAGState, MR3SessionClient, SessionStatus}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder, Utils}
import com.pelbevex.mr3.client.util.MasterControlYarn
import com.pelbevex.mr3.example.WordCount
import com.pelbevex.mr3.tez.shufflehandler.ShuffleHandlerDaemonProcessor
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.io.{IntWritable, Text}
import org.apache.hadoop.yarn.api.records.YarnApplicationState
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.server.MiniYARNCluster
import org.apache.hadoop.yarn.server.timeline.MemoryTimelineStore
import org.apache.tez.common.TezUtils
import org.apache.tez.common.counters.TaskCounter
import org.apache.tez.runtime.library.conf.OrderedPartitionedKVEdgeConfig
import org.apache.tez.runtime.library.partitioner.HashPartitioner
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}

import scala.collection.JavaConverters._
import scala.util.Try

class YarnSessionTest {

  private val dir: Path = Files.createTempDirectory("mr3-yarn")
  /**
   * The input counts to the=3, dog=2, fox=2, a=1, and=1, as expectedCounts records. Case and the
   * comma do not split or add words.
   */
  private val input = Files.write(dir.resolve("in.txt"), "The dog, the fox\nA fox and the dog\n".getBytes).toString

  /**
   * Layers the MR3 settings on the cluster's live YARN configuration: master and workers both on
   * YARN, a protobuf task communicator, history logging, session mode, staging in the temp
   * directory, and a 512 MB master with a single attempt.
   */
  private def mr3Conf(yarnConf: YarnConfiguration): MR3Conf = {
    // Both the master and the containers are launched with this JVM's java.home as JAVA_HOME.
    val javaHome = "JAVA_HOME=" + System.getProperty("java.home")
    // JDK 17 rejects the default launch opts (-XX:+PrintGCTimeStamps)
    val opts = "-Djava.net.preferIPv4Stack=true"
    new MR3ConfBuilder(false).addResource(yarnConf)
      .set(MR3Conf.MR3_MASTER_MODE, "yarn").set(MR3Conf.MR3_AM_WORKER_MODE, "yarn")
      .set(MR3Conf.MR3_CONTAINER_RESOURCESCHEDULER_TYPE, "yarn")
      .set(MR3Conf.MR3_AM_TASKCOMMUNICATOR_TYPE, "protobuf")
      .setBoolean(MR3Conf.MR3_APP_HISTORY_LOGGING_ENABLED, true).setBoolean(MR3Conf.MR3_DAG_HISTORY_LOGGING_ENABLED, true)
      .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true).setInt(MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS, 200)
      .set(MR3Conf.MR3_AM_STAGING_DIR, dir.resolve("staging").toString)
      // the master and ContainerWorkers run from this JVM's classpath on the local NodeManager
      .set(MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH, System.getProperty("java.class.path"))
      .setInt(MR3Conf.MR3_AM_RESOURCE_MEMORY_MB, 512).setInt(MR3Conf.MR3_AM_MAX_APP_ATTEMPTS, 1)
      .set(MR3Conf.MR3_AM_LAUNCH_CMD_OPTS, opts).set(MR3Conf.MR3_CONTAINER_LAUNCH_CMD_OPTS, opts)
      .set(MR3Conf.MR3_AM_LAUNCH_ENV, javaHome).set(MR3Conf.MR3_CONTAINER_LAUNCH_ENV, javaHome)
      .build
  }

  /** Runs a MasterControlYarn command with the cluster's yarn-site.xml on the classpath; returns its output. */
  private def masterControl(siteDir: Path)(command: => Unit): String = {
    val out = new ByteArrayOutputStream()
    val loader = Thread.currentThread.getContextClassLoader
    // The new loader adds siteDir to what the context class loader can find, so MasterControlYarn
    // can read the cluster's yarn-site.xml.
    Thread.currentThread.setContextClassLoader(new URLClassLoader(Array(siteDir.toUri.toURL), loader))
    // Only output written through Scala's Console is captured. The finally restores the previous
    // loader even if the command throws.
    try Console.withOut(out)(command) finally Thread.currentThread.setContextClassLoader(loader)
    out.toString
  }

  private val expectedCounts = Set("the\t3", "dog\t2", "fox\t2", "a\t1", "and\t1")
  private def counts(out: String): Set[String] =
    Files.list(dir.resolve(out)).iterator.asScala.flatMap(Files.readAllLines(_).asScala).toSet

  /** The word count on ContainerWorkers whose shuffle-handler daemon serves the map outputs, fetched as from another host. */
  private def daemonShuffleDag(out: String): DAGAPI.DAGProto = {
    // The service id matches the NodeManager aux-service name, mapreduce_shuffle.
    val groupConf = new MR3ConfBuilder(false).setInt(MR3Conf.MR3_USE_DAEMON_SHUFFLEHANDLER, 1)
      .set(MR3Conf.MR3_DAEMON_SHUFFLE_SERVICE_ID, "mapreduce_shuffle").setBoolean(MR3Conf.MR3_CONTAINER_REUSE, true).build
    val group = WordCount.containerGroup().toBuilder.setContainerGroupConf(Utils.createMr3ConfProto(groupConf))
      .addDaemonVertices(DAGAPI.DaemonVertexProto.newBuilder().setName("ShuffleHandler")
        .setProcessor(WordCount.descriptor(classOf[ShuffleHandlerDaemonProcessor].getName,
          TezUtils.createByteStringFromConf(new Configuration(false)).toByteArray))
        .setResource(WordCount.resource(128, 0))
        .setVertexManagerPlugin(WordCount.descriptor(classOf[IdleDaemonVertexManagerPlugin].getName)))
    // With local fetch off, reducers fetch map output over the shuffle service even on this single
    // node. The test then asserts SHUFFLE_BYTES above 0 and SHUFFLE_BYTES_DISK_DIRECT at 0.
    val edgeConf = OrderedPartitionedKVEdgeConfig
      .newBuilder(classOf[Text].getName, classOf[IntWritable].getName, classOf[HashPartitioner].getName)
      .setAdditionalConfiguration("tez.runtime.optimize.local.fetch", "false").build()
    // Keeps edge 0's endpoints but replaces its output and input descriptors with those of the
    // ordered-partitioned Text/IntWritable edge.
    val edge = WordCount.scatterGatherEdge("e", WordCount.TOKENIZER, WordCount.SUMMATION).toBuilder
      .setSrcLogicalOutput(WordCount.descriptor(edgeConf.getOutputClassName, edgeConf.getOutputPayload.deepCopyAsArray()))
      .setDestLogicalInput(WordCount.descriptor(edgeConf.getInputClassName, edgeConf.getInputPayload.deepCopyAsArray()))
    // Replaces container group 0 and edge 0 of a WordCount DAG with the daemon group and the edge
    // above.
    WordCount.dag("daemonShuffle", input, out, 3, 2).toBuilder.setContainerGroups(0, group).setEdges(0, edge).build()
  }

  @Test @Timeout(value = 240, unit = TimeUnit.SECONDS)
  def wordCountInYarnSessionWithSecondClientAndMasterControl(): Unit = {
    val yarnConf = new YarnConfiguration()
    // A 64 MB minimum allocation, 8 GB on the NodeManager, and no memory checks let the 512 MB
    // master and the 128 MB daemon containers be placed and not killed for memory use.
    yarnConf.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 64)
    yarnConf.setInt(YarnConfiguration.NM_PMEM_MB, 8192)
    yarnConf.setBoolean(YarnConfiguration.NM_PMEM_CHECK_ENABLED, false)
    yarnConf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false)
    // Tez's shuffle fetches from the NodeManager's mapreduce_shuffle service
    yarnConf.set(YarnConfiguration.NM_AUX_SERVICES, "mapreduce_shuffle")
    yarnConf.set("yarn.nodemanager.aux-services.mapreduce_shuffle.class", "org.apache.hadoop.mapred.ShuffleHandler")
    // Port 0 lets the shuffle service bind any free port.
    yarnConf.setInt("mapreduce.shuffle.port", 0)
    // the master's history events go to the timeline server of the cluster
    yarnConf.setBoolean(YarnConfiguration.TIMELINE_SERVICE_ENABLED, true)
    yarnConf.set(YarnConfiguration.TIMELINE_SERVICE_STORE, classOf[MemoryTimelineStore].getName)
    // One of each server, with the application history server enabled; its timeline store is read
    // below.
    val cluster = new MiniYARNCluster("YarnSessionTest", 1, 1, 1, 1, true)
    cluster.init(yarnConf)
    cluster.start()
    // The started cluster's configuration, with its actual addresses, is written out as
    // yarn-site.xml for MasterControlYarn.
    val siteDir = Files.createDirectories(dir.resolve("site"))
    val site = new FileOutputStream(siteDir.resolve("yarn-site.xml").toFile)
    try cluster.getConfig.writeXml(site) finally site.close()
    val conf = mr3Conf(new YarnConfiguration(cluster.getConfig))
    val client = MR3SessionClient("YarnSessionTest", conf, None, Map.empty, None, Map.empty)
    // client2 is never started; it attaches to client's application through connect below.
    val client2 = MR3SessionClient("YarnSessionTest2", conf, None, Map.empty, None, Map.empty)
    try {
      client.start()
      // the session answers once YARN runs the DAGAppMaster
      while (Try(client.getSessionStatus()).toOption != Some(SessionStatus.Ready)) Thread.sleep(200)
      val dagClient = client.submitDag(Map.empty, None, WordCount.dag("wc", input, dir.resolve("out").toString, 2, 2))
      // polled rather than waitForCompletion(), which would acknowledge the DAG before ackDagFinished below
      while (!dagClient.getDagStatus(false).exists(_.isFinished)) Thread.sleep(200)
      val status = dagClient.getDagStatus(false).get
      assertEquals(DAGState.Succeeded, status.state, status.diagnostics.toString)
      assertEquals(expectedCounts, counts("out"))

      // waitForCompletion acknowledges this second DAG, unlike wc above.
      val shuffled = client.submitDag(Map.empty, None, daemonShuffleDag(dir.resolve("out2").toString))
        .waitForCompletion().get
      assertEquals(DAGState.Succeeded, shuffled.state, shuffled.diagnostics.toString)
      assertEquals(expectedCounts, counts("out2"))
      assertTrue(shuffled.counters.get.findCounter(TaskCounter.SHUFFLE_BYTES).getValue > 0)
      assertEquals(0L, shuffled.counters.get.findCounter(TaskCounter.SHUFFLE_BYTES_DISK_DIRECT).getValue)

      val appId = client.getApplicationId
      client2.connect(appId)
      // The first listed DAG id is used for the timeline lookup, getDags and
      // acknowledgeDagFinished.
      val dagId = client2.getAllDags().head
      assertEquals(SessionStatus.Ready, client2.getSessionStatus())
      // Looks up the entity by DAG id under type MR3_DAG, with null for the fields argument.
      assertNotNull(cluster.getApplicationHistoryServer.getTimelineStore.getEntity(dagId, "MR3_DAG", null))
      val app = appId.toString
      assertTrue(masterControl(siteDir)(MasterControlYarn.getDags(Array(app))).contains(dagId))
      assertTrue(masterControl(siteDir)(MasterControlYarn.getRunningDags(Array(app))).contains("No running DAGs"))
      assertTrue(masterControl(siteDir)(MasterControlYarn.acknowledgeDagFinished(Array(app, dagId))).contains(dagId))
      masterControl(siteDir)(MasterControlYarn.stopContainerWorkers(Array(app)))
      masterControl(siteDir)(MasterControlYarn.closeDagAppMaster(Array(app)))
      while (!client.getApplicationReport().exists(_.getYarnApplicationState == YarnApplicationState.FINISHED)) {
        Thread.sleep(200)
      }
    } finally {
      // Each close is wrapped in Try, so a failure in one neither skips the other nor skips
      // stopping the cluster.
      Try(client2.close())
      Try(client.close())
      cluster.stop()
    }
  }
}
