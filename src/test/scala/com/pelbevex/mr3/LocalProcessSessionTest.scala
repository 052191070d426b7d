package com.pelbevex.mr3

import java.io.File
import java.nio.file.Files
import java.security.PrivilegedExceptionAction
import java.util.concurrent.TimeUnit

import com.pelbevex.mr3.api.client.{DAGState, MR3SessionClient, SessionStatus}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder}
import com.pelbevex.mr3.example.WordCount
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.CommonConfigurationKeysPublic.HADOOP_SECURITY_AUTHENTICATION
import org.apache.hadoop.minikdc.MiniKdc
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.api.records.{FinalApplicationStatus, YarnApplicationState}
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}

import scala.collection.JavaConverters._

class LocalProcessSessionTest {

  @Test @Timeout(value = 120, unit = TimeUnit.SECONDS)
  def wordCountInMasterProcessThenShutdown(): Unit = assertEquals(
    Some((YarnApplicationState.FINISHED, FinalApplicationStatus.SUCCEEDED)), wordCountSession(identity, ""))

  /** The client logs in from a keytab; its DAGClient RPCs authenticate with the ClientToAMToken. */
  @Test @Timeout(value = 120, unit = TimeUnit.SECONDS)
  def wordCountFromKerberosClient(): Unit = {
    val kdcDir = Files.createTempDirectory("mr3-kdc").toFile
    val kdc = new MiniKdc(MiniKdc.createConf(), kdcDir)
    kdc.start()
    try {
      val keytab = new File(kdcDir, "client.keytab")
      kdc.createPrincipal(keytab, "client")
      val security = new Configuration(false)
      security.set(HADOOP_SECURITY_AUTHENTICATION, "kerberos")
      UserGroupInformation.setConfiguration(security)
      UserGroupInformation.loginUserFromKeytabAndReturnUGI(s"client@${kdc.getRealm}", keytab.getPath)
        .doAs(new PrivilegedExceptionAction[Unit] {
          override def run(): Unit = wordCountSession(
            _.set(HADOOP_SECURITY_AUTHENTICATION, "kerberos")
              .set(YarnConfiguration.RM_PRINCIPAL, s"rm/localhost@${kdc.getRealm}"),
            s" -Djava.security.krb5.conf=${kdc.getKrb5conf}")
        })
    } finally {
      UserGroupInformation.reset()
      kdc.stop()
    }
  }

  /** Runs the word count in a local-process session, shuts the master down and returns its final report. */
  private def wordCountSession(settings: MR3ConfBuilder => MR3ConfBuilder, cmdOpts: String)
    : Option[(YarnApplicationState, FinalApplicationStatus)] = {
    val dir = Files.createTempDirectory("mr3-process")
    val input = Files.write(dir.resolve("in.txt"), "The dog, the fox\nA fox and the dog\n".getBytes).toString
    val conf = settings(new MR3ConfBuilder(false)).set(MR3Conf.MR3_MASTER_MODE, "local-process")
      .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true).setInt(MR3Conf.MR3_DAG_STATUS_POLLINTERVAL_MS, 100)
      // the default opts hold -XX:+PrintGCTimeStamps, which JDK 17 refuses
      .set(MR3Conf.MR3_AM_LAUNCH_CMD_OPTS, "-server -Djava.net.preferIPv4Stack=true" + cmdOpts)
      // the master's JVM gets its CLASSPATH from here (or from jars in mr3.lib.uris)
      .set(MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH, System.getProperty("java.class.path"))
      .set(MR3Conf.MR3_AM_LOCAL_WORKING_DIR, dir.resolve("work").toString)
      .set(MR3Conf.MR3_AM_LOCAL_LOG_DIR, dir.resolve("log").toString)
      .build
    val client = MR3SessionClient("LocalProcessSessionTest", conf, None, Map.empty, None, Map.empty)
    client.start()
    try {
      assertEquals(SessionStatus.Ready, client.getSessionStatus())
      val out = dir.resolve("out")
      // paths are absolute: the master runs in its own working directory
      val status = client.submitDag(Map.empty, None, WordCount.dag("wc", input, out.toString, 2, 2))
        .waitForCompletion().get
      assertEquals(DAGState.Succeeded, status.state, status.diagnostics.toString)
      assertEquals(5L, status.counters.get.findCounter("WordCount", "DISTINCT_WORDS").getValue)
      assertEquals(Set("the\t3", "dog\t2", "fox\t2", "a\t1", "and\t1"),
        Files.list(out).iterator.asScala.flatMap(Files.readAllLines(_).asScala).toSet)
      client.shutdownAppMasterToTerminateApplication()
      // the report leaves RUNNING only when the master's process has exited; it is None while
      // the master deletes the working directory that holds its host and port
      def report = client.getApplicationReport().map(r => (r.getYarnApplicationState, r.getFinalApplicationStatus))
      while (!report.exists(_._1 != YarnApplicationState.RUNNING)) Thread.sleep(100)
      report
    } finally client.close()
  }
}
