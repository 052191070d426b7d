/*
 * Manages a DAGAppMaster that runs as a Kubernetes Pod on behalf of a client. Submitting an
 * application creates the master Service, then a replication controller for the master Pod, then a
 * headless worker Service, polling once a second until each one is listed. Reports combine the
 * base report with the phases of Pods whose names start with the master Pod name. Known
 * application ids live in a synchronized set that report and kill calls check. start() must run
 * before any Kubernetes call, because it creates the client and the container extender that every
 * other step uses.
 */
package com.pelbevex.mr3.client

import java.io.IOException
import java.util.UUID

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._

import io.fabric8.kubernetes.api.model.{IntOrString, Pod, Service, ServiceBuilder, ServicePortBuilder}
import io.fabric8.kubernetes.client.KubernetesClient
import org.apache.hadoop.yarn.api.records._
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception}
import com.pelbevex.mr3.common.EnvironmentUtils
import com.pelbevex.mr3.common.k8s.{K8sCommon, KubernetesClientFactory, ReplicationControllerContainer}

private[client] object AMK8sClient {
  /**
   * The logger name gets a "client." prefix before the object's simple class name.
   */
  val LOG = Logger(LoggerFactory.getLogger("client." + AMK8sClient.getClass.getSimpleName))
  /**
   * getAppIdTimestampFromEnv parses the value of this variable as a Long.
   */
  val MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME = "MR3_APPLICATION_ID_TIMESTAMP"
}

/**
 * An AMClient for communicating with DAGAppMaster Pod in Kubernetes mode.
 * Operations on DAGAppMaster are requested by calling Kubernetes API.
 */
private[client] class AMK8sClient(mr3Conf: MR3Conf) extends AMLocalClient(mr3Conf) {
  import AMK8sClient.LOG

  /**
   * Guarded by synchronizing on the set itself. Ids are added by submitApplication and
   * registerApplication and removed by killApplication; checkAppId rejects any id not in it.
   */
  private[this] val allDagAppMasters = mutable.Set.empty[ApplicationId]

  /**
   * Evaluated once, at construction. Without the environment variable the key is a fresh random
   * UUID, so it differs between client instances.
   */
  private[this] val clientToAmTokenKey: String = {
    val envName = MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME
    val keyFromEnv: Option[String] = EnvironmentUtils.getEnvString(envName)
    if (!keyFromEnv.isEmpty) {
      LOG.info(s"Using the key in environment variable $envName")
    }
    if (!keyFromEnv.isEmpty) {
      keyFromEnv.get
    } else {
      LOG.warn(s"Environment variable $envName not found, using a random key")
      UUID.randomUUID().toString
    }
  }

  /**
   * Both fields stay null until start(); close() uses the null check to skip teardown when start()
   * never ran.
   */
  private[this] var k8sClient: KubernetesClient = _
  private[this] var replicationControllerContainerExtender: AMReplicationControllerContainerExtender = _

  // Construction fails with IllegalArgumentException when no master service account is configured.
  require(mr3Conf.getK8sPodMasterServiceAccount != null,
    s"ServiceAccount for DAGAppMaster should be specified by ${MR3Conf.MR3_KUBERNETES_POD_MASTER_SERVICE_ACCOUNT}")

  override def start(): Unit = {
    super.start()
    try {
      // Only IOException is wrapped in MR3Exception; any other exception propagates unchanged.
      k8sClient = KubernetesClientFactory.createKubernetesClient(mr3Conf)
      replicationControllerContainerExtender = new AMReplicationControllerContainerExtender(k8sClient, mr3Conf)
      replicationControllerContainerExtender.initialize()
      LOG.info("Created KubernetesClient for DAGAppMaster")
    } catch {
      case e: IOException =>
        throw new MR3Exception("Failed to create KubernetesClient for DAGAppMaster", e)
    }
  }

  override def close(): Unit = {
    if (k8sClient != null) {
      try {
        // The extender is closed before the client. If either close throws, MR3Exception is raised
        // and super.close() is not reached.
        replicationControllerContainerExtender.close()
        k8sClient.close()
        LOG.info("Closed Kubernetes Client")
      } catch {
        case ex: Exception =>
          throw new MR3Exception("Failed to close KubernetesClient", ex)
      }
    }
    super.close()
  }

  def canStopProxy: Boolean = false

  override def createApplication(): ApplicationId = {
    // With the variable set, every call returns the same id, with sequence number 0. For example,
    // a value of 42 always yields the id (42, 0).
    val appIdTimestampFromEnv: Option[Long] = getAppIdTimestampFromEnv
    if (appIdTimestampFromEnv.isDefined) {
      LOG.info(s"Using the timestamp in environment variable ${AMK8sClient.MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME}")
      ApplicationId.newInstance(appIdTimestampFromEnv.get, 0)
    } else {
      super.createApplication()
    }
  }

  def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    try {
      // Only the id is used; the second element of the pair is ignored.
      val (appId, _)= submitBaseApplication(appSubmitContext)

      // Each step blocks until its resource is listed. The id is recorded only after all three
      // steps return, so checkAppId rejects it until then.
      tryCreateK8sMasterService(appId)
      tryCreateK8sMasterPod(appSubmitContext, appId)
      tryCreateK8sWorkerHeadlessService()

      allDagAppMasters.synchronized {
        allDagAppMasters += appId
      }

      appId
    } catch {
      case e: InterruptedException =>
        // Restores the interrupt flag that Thread.sleep cleared before wrapping the exception.
        Thread.currentThread().interrupt()
        throw new MR3Exception("submitApplication() interrupted", e)
    }
  }

  @throws[InterruptedException]
  private def tryCreateK8sMasterService(appId: ApplicationId): Unit = {
    val serviceName: String = K8sCommon.masterServiceName(appId)
    val serviceLabel: String = K8sCommon.masterServiceLabel(appId)
    tryCreateK8sService(serviceName, "DAGAppMaster Service",
      () => createK8sMasterService(serviceName, serviceLabel))
  }

  @throws[InterruptedException]
  private def tryCreateK8sWorkerHeadlessService(): Unit = {
    val serviceName = K8sCommon.workerServiceName
    tryCreateK8sService(serviceName, "ContainerWorker headless Service",
      () => createK8sWorkerHeadlessService(serviceName))
  }

  /** Try until creator() creates a new Service or finds an existing Service */
  @throws[InterruptedException]
  private def tryCreateK8sService(
     serviceName: String,
     name: String,
     creator: () => Unit): Unit = {
    // Errors thrown by creator are logged, not rethrown, and the loop then waits for the Service
    // to appear. The method returns only once the Service is listed and has no timeout.
    var serviceExists = checkK8sService(serviceName)
    if (!serviceExists) {
      try {
        LOG.info(s"Trying to create $name: $serviceName")
        creator()
      } catch {
        case ex: Exception => LOG.error(s"Error in creating $name: $serviceName", ex)
      }

      while (!serviceExists) {
        Thread.sleep(1.second.toMillis)
        serviceExists = checkK8sService(serviceName)
      }
    } else {
      LOG.info(s"$name exists")
    }
  }

  private def checkK8sService(serviceName: String): Boolean = {
    LOG.info(s"Checking all Services for $serviceName")
    try {
      // Matches by exact name. Any error while listing yields false, so a polling caller simply
      // tries again a second later.
      val services: Seq[Service] = k8sClient.services().list().getItems.asScala
      services.foreach { service =>
        LOG.info(s"Service with name ${service.getMetadata.getName}")
      }
      services.exists { service =>
        val name = service.getMetadata.getName
        name == serviceName
      }
    } catch {
      case ex: Exception =>
        LOG.error(s"Failed to check service: $serviceName", ex)
        false
    }
  }

  private def createK8sMasterService(
      serviceName: String,
      serviceLabel: String): Unit = {
    // Clients reach the Service port, and traffic is forwarded to the target port on the selected
    // Pod.
    val servicePort = new ServicePortBuilder()
      .withName("dag-client-server")
      .withPort(MR3Constants.KUBERNETES_MASTER_SERVICE_PORT)
      .withTargetPort(new IntOrString(MR3Constants.KUBERNETES_MASTER_SERVICE_TARGET_PORT))
      .build()

    // The selector picks Pods labelled with the master label key and serviceLabel as the value,
    // which ties this Service to the one application's master Pod.
    val service: Service = new ServiceBuilder()
      .withNewMetadata()
        .withName(serviceName)
        .endMetadata()
      .withNewSpec()
        .withPorts(servicePort)
        .withSelector(Map(MR3Constants.KUBERNETES_MASTER_SERVICE_LABEL -> serviceLabel).asJava)
        .endSpec()
      .build()

    k8sClient.services().create(service)
  }

  private def createK8sWorkerHeadlessService(serviceName: String): Unit = {
    // Setting clusterIP to "None" makes the Service headless in Kubernetes, so DNS resolves to the
    // selected Pod IPs directly. Worker Pods are selected by using the Service name itself as the
    // label value.
    val service: Service = new ServiceBuilder()
      .withNewMetadata()
        .withName(serviceName)
        .endMetadata()
      .withNewSpec()
        .withClusterIP("None")
        .withSelector(Map(MR3Constants.KUBERNETES_WORKER_SERVICE_LABEL -> serviceName).asJava)
        .endSpec()
      .build()

    k8sClient.services().create(service)
  }

  @throws[InterruptedException]
  private def tryCreateK8sMasterPod(
      appSubmitContext: ApplicationSubmissionContext,
      appId: ApplicationId): Unit = {
    // Pods are matched by name prefix because Pods created by a replication controller get
    // generated suffixes after the controller's name.
    var podExists: Boolean = checkK8sPod(appId)
    if (!podExists) {
      val masterPodName = K8sCommon.masterPodName(appId)
      // The volume claims are created before the Pod. If Pod creation throws, they are deleted
      // again, but the loop below still waits for a Pod to appear.
      val pvcNames: Seq[String] = replicationControllerContainerExtender.createLocalDirPersistentVolumeClaims(masterPodName)

      try {
        LOG.info(s"Trying to create DAGAppMaster Pod: $appId")
        createK8sPod(appSubmitContext, appId, pvcNames)
      } catch {
        case ex: Exception =>
          LOG.error(s"Error in creating DAGAppMaster Pod: $appId", ex)
          replicationControllerContainerExtender.deleteLocalDirPersistentVolumeClaims(masterPodName)
      }

      while (!podExists) {
        Thread.sleep(1.second.toMillis)
        podExists = checkK8sPod(appId)
      }
    } else {
      LOG.info("DAGAppMaster Pod detected")
    }
  }

  /** Check if Pod for DAGAppMaster exists. */
  private def checkK8sPod(appId: ApplicationId): Boolean = {
    val masterPodName = K8sCommon.masterPodName(appId)
    LOG.info(s"Checking all Pods for DAGAppMaster Pod $masterPodName")
    try {
      val pods: Seq[Pod] = k8sClient.pods().list().getItems.asScala
      pods.foreach { pod =>
        LOG.info(s"Found Pod with name ${pod.getMetadata.getName}")
      }
      pods.exists{ pod =>
        // A prefix match, so any Pod whose name begins with the master Pod name counts as present.
        pod.getMetadata.getName.startsWith(masterPodName)
      }
    } catch {
      case ex: Exception =>
        LOG.error(s"Failed to check Pod: $masterPodName", ex)
        false
    }
  }

  @throws[IOException]
  private def createK8sPod(
      appSubmitContext: ApplicationSubmissionContext,
      appId: ApplicationId,
      pvcNames: Seq[String]): Unit = {
    // The stages are composed with andThen and run left to right on a fresh container, each
    // receiving the result of the previous one. Reordering them changes which settings a later
    // stage sees.
    val initReplicationControllerContainer = ReplicationControllerContainer.createNew
    val finalReplicationControllerContainer = (
      replicationControllerContainerExtender.setupReplicationControllerContainer(appSubmitContext) andThen
      replicationControllerContainerExtender.addPodAffinityMatchLabel andThen
      replicationControllerContainerExtender.extendEnvCommand(clientToAmTokenKey, appSubmitContext) andThen
      replicationControllerContainerExtender.mountConfigMapSecretVolumes andThen
      replicationControllerContainerExtender.mountEmptyDirVolumes andThen
      replicationControllerContainerExtender.mountHostPathVolumes andThen
      replicationControllerContainerExtender.mountPersistentVolumeClaims andThen
      replicationControllerContainerExtender.mountLocalDirPersistentVolumeClaims(pvcNames) andThen
      replicationControllerContainerExtender.addHostAliases andThen
      replicationControllerContainerExtender.addReadinessProbe andThen
      replicationControllerContainerExtender.addLivenessProbe
    )(initReplicationControllerContainer)

    val launchReplicationController = ReplicationControllerContainer.buildReplicationController(
      finalReplicationControllerContainer,
      None)

    // The replication controller, rather than a bare Pod, is what gets created. killApplication
    // later deletes it by the master Pod name.
    k8sClient.replicationControllers().create(launchReplicationController)
  }

  def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    checkAppId(appId)
    try {
      // The base report is taken first, then its token, host, port, state and final status are
      // overwritten.
      val report: ApplicationReport = getBaseApplicationReport(appId)
      setTokenHostPort(appId, report)

      val masterPodName = K8sCommon.masterPodName(appId)
      val masterPods: Seq[Pod] = getMasterPods(appId)
      // This exception is caught below and wrapped again in "Failed to getApplicationReport()". An
      // unknown id throws from checkAppId before the try block and is not wrapped.
      if (masterPods.isEmpty) {
        throw new MR3Exception(s"No Pod found for DAGAppMaster: $masterPodName, $appId")
      }

      // getYarnApplicationState only returns these four states, so the assertion holds for every
      // Pod.
      val states: Seq[YarnApplicationState] = masterPods.map(getYarnApplicationState)
      assert(states.forall(Seq(
        YarnApplicationState.RUNNING,
        YarnApplicationState.SUBMITTED,
        YarnApplicationState.FINISHED,
        YarnApplicationState.KILLED).contains))
      // The most active state wins. For example, a terminating Pod (KILLED, priority 1) next to a
      // RUNNING replacement (priority 4) reports RUNNING.
      val newYarnApplicationState = states.maxBy(yarnAppStatePriority)
      report.setYarnApplicationState(newYarnApplicationState)

      // Only FINISHED maps to SUCCEEDED. Because a Pod in phase Failed maps to FINISHED, it also
      // reports SUCCEEDED.
      val newFinalApplicationStatus = getFinalApplicationStatus(newYarnApplicationState)
      report.setFinalApplicationStatus(newFinalApplicationStatus)

      report
    } catch {
      case ex: Exception =>
        LOG.error("Error in getApplicationReport()", ex)
        throw new MR3Exception("Failed to getApplicationReport()", ex)
    }
  }

  protected def getAmHostPort(appId: ApplicationId): (String, Int) = {
    // For example, master Service "m" in namespace "ns" gives host "m.ns.svc.cluster.local".
    val host = K8sCommon.masterServiceName(appId) + "." +
      mr3Conf.getK8sNamespace + ".svc.cluster.local"
    val port = MR3Constants.KUBERNETES_MASTER_SERVICE_PORT
    (host, port)
  }

  /** setTokenHostPort() performs differently depending on workerMode */
  private def setTokenHostPort(
      appId: ApplicationId,
      report: ApplicationReport): Unit = {
    // workerMode comes from the parent class. The match has no default case, so any other value
    // throws MatchError.
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        // The token is derived from the key fixed at construction, which is the same key passed to
        // the master through extendEnvCommand.
        val clientToAMToken =
          createClientToAmToken(appId, clientToAmTokenKey)
        report.setClientToAMToken(clientToAMToken)

        val (amHost, amPort) = getAmHostPort(appId)
        report.setHost(amHost)
        report.setRpcPort(amPort)

      case MR3Constants.MR3_WORKER_MODE_YARN =>
      // do nothing
    }
  }

  /** Returns all Pods whose names start with the name of the DAGAppMaster Pod. */
  private def getMasterPods(appId: ApplicationId): Seq[Pod] = {
    val masterPodName = K8sCommon.masterPodName(appId)
    k8sClient.pods().list().getItems.asScala.filter { pod =>
      pod.getMetadata.getName.startsWith(masterPodName)
    }
  }

  private def getYarnApplicationState(masterPod: Pod): YarnApplicationState = {
    val name = masterPod.getMetadata.getName
    val phase = masterPod.getStatus.getPhase
    // A set deletion timestamp means the Pod is terminating, so it counts as KILLED whatever its
    // phase.
    val isDeleted = masterPod.getMetadata.getDeletionTimestamp != null
    LOG.info(s"Pod found for DAGAppMaster: $name, $phase, $isDeleted")

    if (isDeleted) {
      YarnApplicationState.KILLED
    } else {
      // The phase is lowercased, so "Running" and "running" match alike.
      masterPod.getStatus.getPhase.toLowerCase match {
        case "running"   => YarnApplicationState.RUNNING
        case "pending" => YarnApplicationState.SUBMITTED
        case "succeeded" | "failed" =>
          YarnApplicationState.FINISHED
        // An unrecognised phase is logged and treated as FINISHED rather than failing the report.
        case unknown =>
          LOG.warn(s"Unknown phase $unknown for Pod ${masterPod.getMetadata.getName}")
          YarnApplicationState.FINISHED
      }
    }
  }

  /**
   * maxBy uses these values, and a higher value wins. Only the four states that
   * getYarnApplicationState produces are covered.
   */
  private def yarnAppStatePriority(state: YarnApplicationState): Int = {
    state match {
      case YarnApplicationState.RUNNING => 4
      case YarnApplicationState.SUBMITTED => 3
      case YarnApplicationState.FINISHED => 2
      case YarnApplicationState.KILLED => 1
    }
  }

  /**
   * Every state other than FINISHED, including KILLED, maps to UNDEFINED.
   */
  private def getFinalApplicationStatus(currentState: YarnApplicationState): FinalApplicationStatus = {
    if (YarnApplicationState.FINISHED == currentState)
      FinalApplicationStatus.SUCCEEDED
    else
      FinalApplicationStatus.UNDEFINED
  }

  def killApplication(appId: ApplicationId): Unit = {
    // An unknown id throws before anything is deleted. After that, each deletion failure is only
    // logged, so the later steps and the removal from the set still run.
    checkAppId(appId)

    // Delete the Master Service first
    val serviceName = K8sCommon.masterServiceName(appId)
    try {
      k8sClient.services().withName(serviceName).delete()
      LOG.info(s"Requested stopping Master service: $serviceName")
    } catch {
      case ex: Exception =>
        LOG.error(s"Failed to stop Master service: $serviceName", ex)
    }

    val masterPodName = K8sCommon.masterPodName(appId)
    try {
      // Deleting the controller by the master Pod name matches the name that tryCreateK8sMasterPod
      // used for the Pod.
      k8sClient.replicationControllers().withName(masterPodName).delete()
      LOG.info(s"Requested stopping Master Pod: $masterPodName")
    } catch {
      case ex: Exception =>
        LOG.error(s"Failed to stop Master Pod: $masterPodName", ex)
    }

    // The claims are removed after the controller, so they are released even when the earlier
    // deletions logged errors.
    replicationControllerContainerExtender.deleteLocalDirPersistentVolumeClaims(masterPodName)

    allDagAppMasters.synchronized {
      allDagAppMasters -= appId
    }
  }

  def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler = {
    // Every call builds a new handler that holds this client.
    new DAGClientRPC(appId, mr3Conf, this)
  }

  def destroyLocalApplication(appId: ApplicationId): Unit = {
    // Do nothing
  }

  @throws[MR3Exception]
  private def checkAppId(appId: ApplicationId): Unit = {
    // The contains check runs under the same lock as every add and remove.
    allDagAppMasters.synchronized {
      if (!allDagAppMasters.contains(appId)) {
        throw new MR3Exception(s"unknown $appId")
      }
    }
  }

  override def registerApplication(appId: ApplicationId): Unit = {
    LOG.info(s"Registering Application $appId")
    allDagAppMasters.synchronized {
      // No Kubernetes resources are created here. The id is only recorded, so later report and
      // kill calls accept it.
      allDagAppMasters += appId
    }
  }

  /** Stop DAGAppMaster Pod unless appId uses the timestamp from the environment variable. */
  def shutdownAppMasterPod(appId: ApplicationId): Unit = {
    // Only the cluster timestamp is compared. With the variable set to 42, the id (42, 0) is kept
    // running, while an id with any other timestamp is killed.
    val useTimestampFromEnv = getAppIdTimestampFromEnv.contains(appId.getClusterTimestamp)
    if (useTimestampFromEnv) {
      LOG.warn(s"Cannot stop DAGAppMaster because $appId is from ${AMK8sClient.MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME}")
    } else {
      LOG.info(s"Ready to stop DAGAppMaster because $appId is not shared")
      killApplication(appId)
    }
  }

  /**
   * The variable is read again on each call. A non-numeric value such as "abc" is logged and
   * treated as absent, so createApplication falls back to the parent class.
   */
  private def getAppIdTimestampFromEnv: Option[Long] = {
    val envName = AMK8sClient.MR3_APPLICATION_ID_TIMESTAMP_ENV_NAME
    val envString = EnvironmentUtils.getEnvString(envName)
    if (envString.isEmpty) {
      None
    } else {
      try {
        Some(envString.get.toLong)
      } catch {
        case ex: NumberFormatException =>
          LOG.error(s"$envName invalid: ${envString.get}", ex)
          None
      }
    }
  }
}
