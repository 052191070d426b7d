package com.pelbevex.mr3

import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import com.pelbevex.mr3.api.client.MR3SessionClient
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Constants}
import com.pelbevex.mr3.common.k8s.{K8sCommon, KubernetesClientFactory}
import com.pelbevex.mr3.example.WordCount
import io.fabric8.kubernetes.api.model.{NodeBuilder, PodBuilder, Quantity}
import io.fabric8.kubernetes.client.server.mock.KubernetesServer
import org.apache.hadoop.yarn.api.records.YarnApplicationState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test, Timeout}

import scala.collection.JavaConverters._

/** Kubernetes mode against fabric8's mock API server, where Pods never run: the test changes their phases. */
class KubernetesModeTest {

  private val server = new KubernetesServer(true, true)
  server.before()
  // the mock serves a self-signed certificate for no host name, which fabric8 accepts only when told to trust it
  System.setProperty("kubernetes.trust.certificates", "true")
  private val dir: Path = Files.createTempDirectory("mr3-k8s")
  private val token = Files.write(dir.resolve("token"), "token".getBytes).toString
  private val caCert = Files.write(dir.resolve("ca.crt"), Array.empty[Byte]).toString
  // the mock's own client asks for TLS 1.0, which the JDK no longer allows
  private val k8s = KubernetesClientFactory.createKubernetesClient(conf("kubernetes"))

  @AfterEach def stopServer(): Unit = { k8s.close(); server.after() }

  private def conf(masterMode: String) = new MR3ConfBuilder(false)
    .set(MR3Conf.MR3_MASTER_MODE, masterMode).set(MR3Conf.MR3_AM_WORKER_MODE, "kubernetes")
    .set(MR3Conf.MR3_CONTAINER_RESOURCESCHEDULER_TYPE, "kubernetes")
    .setBoolean(MR3Conf.MR3_AM_SESSION_MODE, true).setInt(MR3Conf.MR3_AM_SHUTDOWN_SLEEP_MAX_MS, 2000)
    .set(MR3Conf.MR3_KUBERNETES_API_SERVER_URL, server.getClient.getMasterUrl.toString)
    .set(MR3Conf.MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH, token)
    .set(MR3Conf.MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH, caCert)
    .setInt(MR3Conf.MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS, 300)
    .setInt(MR3Conf.MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS, 300)
    // with no watch events from the mock, a deleted Pending Pod is given up only after this timeout
    .setInt(MR3Conf.MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS, 3000)
    .set(MR3Conf.MR3_KUBERNETES_POD_MASTER_SERVICE_ACCOUNT, "mr3-master")
    .set(MR3Conf.MR3_KUBERNETES_POD_MASTER_IMAGE, "mr3/master").set(MR3Conf.MR3_KUBERNETES_POD_MASTER_USER, "mr3")
    .set(MR3Conf.MR3_KUBERNETES_POD_MASTER_EMPTYDIRS, "/opt/mr3/work")
    .set(MR3Conf.MR3_KUBERNETES_POD_WORKER_IMAGE, "mr3/worker").set(MR3Conf.MR3_KUBERNETES_POD_WORKER_USER, "mr3")
    .set(MR3Conf.MR3_KUBERNETES_POD_WORKER_EMPTYDIRS, "/opt/mr3/work")
    .set(MR3Conf.MR3_KUBERNETES_CONF_DIR_CONFIGMAP, "mr3conf-dir").set(MR3Conf.MR3_KUBERNETES_CONF_DIR_MOUNT_DIR, "/opt/mr3/conf")
    .build

  private def waitFor[T](what: => Option[T]): T = {
    var result = what
    while (result.isEmpty) { Thread.sleep(100); result = what }
    result.get
  }

  private def setPhase(pod: String, phase: String): Unit =
    k8s.pods.withName(pod).edit.editOrNewStatus.withPhase(phase).withHostIP("127.0.0.1").endStatus.done

  private def workerPods = k8s.pods.withLabel(MR3Constants.KUBERNETES_POD_ROLE_LABEL,
    MR3Constants.KUBERNETES_POD_WORKER_ROLE).list.getItems.asScala.map(_.getMetadata.getName).toSet

  @Test @Timeout(value = 90, unit = TimeUnit.SECONDS)
  def clientCreatesMasterServicesAndReplicationController(): Unit = {
    val client = MR3SessionClient("KubernetesModeTest", conf("kubernetes"), None, Map.empty, None, Map.empty)
    // plays the ReplicationController manager: the master Pod comes up Running
    val rcManager = new Thread(new Runnable { def run(): Unit = {
      val rc = waitFor(k8s.replicationControllers.list.getItems.asScala.headOption)
      k8s.pods.create(new PodBuilder().withNewMetadata.withName(rc.getMetadata.getName + "-x1")
        .withLabels(rc.getSpec.getTemplate.getMetadata.getLabels).endMetadata
        .withNewStatus.withPhase("Running").endStatus.build)
    }})
    rcManager.setDaemon(true)
    rcManager.start()
    client.start()
    try {
      val appId = client.getApplicationId
      val rcName = k8s.replicationControllers.list.getItems.asScala.map(_.getMetadata.getName)
      assertEquals(Seq(K8sCommon.masterPodName(appId)), rcName)
      // a container runtime hands each element of args to java as one argument
      val args = k8s.replicationControllers.list.getItems.get(0).getSpec.getTemplate.getSpec.getContainers.get(0).getArgs
      assertTrue(args.contains("-server") && args.asScala.forall(!_.contains(' ')), args.toString)
      assertNotNull(k8s.configMaps.withName("mr3conf-configmap-master").get)
      def services = k8s.services.list.getItems.asScala.map(_.getMetadata.getName).toSet
      assertEquals(Set(K8sCommon.masterServiceName(appId), K8sCommon.workerServiceName), services)
      assertEquals(YarnApplicationState.RUNNING, client.getApplicationReport().get.getYarnApplicationState)
      client.shutdownAppMasterToTerminateApplication()
      assertEquals(Set(K8sCommon.workerServiceName), services)
      assertTrue(k8s.replicationControllers.list.getItems.isEmpty)
    } finally client.close()
  }

  @Test @Timeout(value = 120, unit = TimeUnit.SECONDS)
  def schedulerCreatesFollowsAndDeletesWorkerPods(): Unit = {
    k8s.nodes.create(new NodeBuilder().withNewMetadata.withName("node1").withLabels(Map("kubernetes.io/hostname" -> "node1").asJava).endMetadata
      .withNewStatus.withAllocatable(Map("memory" -> new Quantity("4Gi"), "cpu" -> new Quantity("8")).asJava)
      .addNewCondition.withType("Ready").withStatus("True").endCondition.endStatus.build)
    val client = MR3SessionClient("KubernetesModeTest", conf("local-thread"), None, Map.empty, None, Map.empty)
    client.start()
    try {
      val input = Files.write(dir.resolve("in.txt"), "a b\n".getBytes).toString
      client.submitDag(Map.empty, None, WordCount.dag("wc", input, dir.resolve("out").toString, 2, 2))
      val first = waitFor(Some(workerPods).filter(_.size == 2))
      assertNotNull(k8s.configMaps.withName("mr3conf-configmap-worker").get)
      // the shuffle-handler process (ending in true) runs beside the ContainerWorker (ending in false), not before it
      val shell = k8s.pods.withName(first.head).get.getSpec.getContainers.get(0).getArgs.asScala
      assertTrue(shell.head == "-c" && shell(1).matches(".* true & .* false"), shell.toString)
      // plays the kubelet: the API server has the Pods Pending, then one runs and fails
      first.foreach(setPhase(_, "Pending"))
      val pod = first.min
      setPhase(pod, "Running")
      Thread.sleep(1000)  // the mock (4.6.4, CRUD mode) serves no watches: a polling round sees Running
      setPhase(pod, "Failed")
      // the failed Pod is deleted and its place goes to a new Pod
      val next = waitFor(Some(workerPods).filter(p => p.size == 2 && !p.contains(pod)))
      assertEquals(1, (next intersect first).size)
      client.shutdownAppMasterToTerminateApplication()
      waitFor(Some(workerPods).filter(_.isEmpty))
    } finally client.close()
  }
}
