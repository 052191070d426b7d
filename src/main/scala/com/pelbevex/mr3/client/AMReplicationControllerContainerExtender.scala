/*
 * Builds the Kubernetes ReplicationController and container that run the master pod (called
 * DAGAppMaster in its log messages) for a submitted application, from settings read once out of
 * MR3Conf. initialize() must run first: it checks the required settings and creates or replaces
 * the ConfigMap holding MR3Conf, which the master later mounts. Most public methods return a
 * ReplicationControllerContainerExtenderFn, a function that takes one
 * ReplicationControllerContainer and returns a new one built from it, so callers can chain them.
 * Local-dir PersistentVolumeClaims are named from a pod name plus a 1-based index, so creating,
 * mounting and deleting them agree on names when given the same pod name.
 */
package com.pelbevex.mr3.client

import java.io.IOException

import scala.collection.JavaConverters._
import scala.util.control.NonFatal
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.{ApplicationAttemptId, ApplicationSubmissionContext, ContainerId}
import org.apache.hadoop.yarn.util.MonotonicClock
import org.slf4j.LoggerFactory
import io.fabric8.kubernetes.api.model.{ConfigMap, ContainerBuilder, EnvVarBuilder, EnvVarSource, IntOrString, LocalObjectReferenceBuilder, ObjectFieldSelector, QuantityBuilder, ReplicationControllerBuilder}
import io.fabric8.kubernetes.api.model.{LocalObjectReference, PersistentVolumeClaim}
import io.fabric8.kubernetes.client.KubernetesClient
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Exception}
import com.pelbevex.mr3.api.common.MR3Conf.{MR3_KUBERNETES_KEYTAB_MOUNT_DIR, MR3_KUBERNETES_KEYTAB_SECRET, MR3_KUBERNETES_MASTER_LOCAL_DIR_PERSISTENTVOLUMES, MR3_KUBERNETES_POD_MASTER_EMPTYDIRS, MR3_KUBERNETES_POD_MASTER_HOSTPATHS, MR3_KUBERNETES_POD_MASTER_IMAGE, MR3_KUBERNETES_POD_MASTER_USER}
import com.pelbevex.mr3.api.common.MR3Constants._
import com.pelbevex.mr3.common.{CommonUtils, EnvironmentUtils}
import com.pelbevex.mr3.common.k8s.{K8sCommon, ReplicationControllerContainer}
import com.pelbevex.mr3.common.k8s.ReplicationControllerContainer.ReplicationControllerContainerExtenderFn

/**
 * Holds the logger shared by every instance, named after the class's simple name.
 */
private[client] object AMReplicationControllerContainerExtender {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[AMReplicationControllerContainerExtender].getSimpleName))
}

/**
 * Reads its settings from mr3Conf once at construction, except the defs just below, which reread
 * mr3Conf on each call; k8sClient is used only for the ConfigMap and the PersistentVolumeClaims.
 */
private[client] class AMReplicationControllerContainerExtender(
    k8sClient: KubernetesClient,
    mr3Conf: MR3Conf) {
  import k8sClient.{configMaps, persistentVolumeClaims}
  import AMReplicationControllerContainerExtender.LOG

  private def k8sImagePullPolicy: String =
    mr3Conf.getK8sPodImagePullPolicy

  private def confDirConfigMap: String =
    mr3Conf.getK8sConfDirConfigMap

  private def confDirMountDir: String =
    mr3Conf.getK8sConfDirMountDir

  private def keytabSecret: String =
    mr3Conf.getK8sKeytabSecret

  private def keytabMountDir: String =
    mr3Conf.getK8sKeytabMountDir

  private[this] val hostAliasMap: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sHostAliases)

  private[this] val k8sMasterImage: String =
    mr3Conf.getK8sPodMasterImage

  private[this] val k8sMasterUser: String =
    mr3Conf.getK8sPodMasterUser

  /**
   * Blank entries are dropped after trimming, so " /a, ,/b" gives Seq("/a", "/b") and an empty
   * setting gives an empty Seq.
   */
  private[this] val k8sMasterEmptyDirs: Seq[String] =
    mr3Conf.getK8sPodMasterEmptyDirs.split(",").map(_.trim).filter(_.nonEmpty).toSeq

  private[this] val k8sMasterHostPaths: Seq[String] =
    mr3Conf.getK8sPodMasterHostPaths.split(",").map(_.trim).filter(_.nonEmpty).toSeq

  private[this] val k8sMasterNodeSelector: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sPodMasterNodeSelector)

  /**
   * Each trimmed secret name becomes a reference that is added to the pod's imagePullSecrets.
   */
  private[this] val k8sImagePullSecrets: Array[LocalObjectReference] =
    CommonUtils.getTrimmedStrings(mr3Conf.getK8sPodImagePullSecrets).map { secret =>
      new LocalObjectReferenceBuilder().withName(secret).build()
    }

  /**
   * The MR3Conf ConfigMap file is mounted at this path inside the master's working directory.
   */
  private[this] val mr3ConfMountPath: String =
    mr3Conf.getK8sMasterWorkingDir + "/" + KUBERNETES_MR3_CONF_CONFIGMAP_FILE

  private[this] val masterPersistentVolumeClaimMountMap: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sMasterPersistentVolumeClaimMounts)

  /**
   * Accepts exactly one non-empty key and value: "app=hive" gives Some(("app", "hive")), while
   * "app=", "=hive", "a=b=c" and "" all give None, which leaves pod affinity off.
   */
  private[this] val masterPodAffinityMatchLabel: Option[(String, String)] = {
    val parts = mr3Conf.getK8sMasterPodAffinityMatchLabel.split("=")
    if (parts.length == 2 && parts(0).length > 0 && parts(1).length > 0)
      Some((parts(0), parts(1)))
    else
      None
  }

  private[this] val MR3CONF_CONFIGMAP_MASTER: String = "mr3conf-configmap-master"

  /**
   * Mount paths for local dirs backed by PersistentVolumeClaims; the claim for the j-th path is
   * named "<podName>-j".
   */
  private[this] val localDirPersistentVolumes: Seq[String] = {
    mr3Conf.getK8sMasterLocalDirPersistentVolumes.split(",")
      .map(_.trim).filter(_.nonEmpty).toSeq
  }

  private[this] val localDirPersistentVolumeStorageClass: String =
    mr3Conf.getK8sLocalDirPersistentVolumeStorageClass

  private[this] val localDirPersistentVolumeStorage: String =
    mr3Conf.getK8sLocalDirPersistentVolumeStorage

  /**
   * Joined in the order emptyDirs, hostPaths, persistent volumes, so "/e", "/h" and "/p" give
   * "/e,/h,/p"; this becomes LOCAL_DIRS and must not be empty, which initialize checks.
   */
  private[this] val k8sLocalDirs: String =
    (k8sMasterEmptyDirs ++ k8sMasterHostPaths ++ localDirPersistentVolumes).mkString(",")

  // set in initialize()
  private[this] var mr3ConfConfigMap: ConfigMap = _

  {
    // Logs the settings as read, before initialize has validated any of them.
    LOG.info(s"Created AMReplicationControllerContainerExtender: $k8sMasterImage " +
      s"$k8sMasterUser $k8sMasterEmptyDirs " +
      s"$k8sMasterHostPaths / $confDirConfigMap " +
      s"$confDirMountDir / $keytabSecret $keytabMountDir / $masterPodAffinityMatchLabel")
  }

  /**
   * The require checks throw IllegalArgumentException rather than MR3Exception; only a failure to
   * build or store the ConfigMap is wrapped in MR3Exception.
   */
  @throws[MR3Exception]
  def initialize(): Unit = {
    require(k8sMasterImage.nonEmpty,
      s"Worker container image should be specified by $MR3_KUBERNETES_POD_MASTER_IMAGE")

    require(k8sMasterUser.nonEmpty,
      s"Worker user name should be specified by $MR3_KUBERNETES_POD_MASTER_USER")

    require(k8sLocalDirs.nonEmpty,
      "At least one emptyDir/hostPath/localDirPersistentVolume should be specified by " +
        s"$MR3_KUBERNETES_POD_MASTER_EMPTYDIRS/$MR3_KUBERNETES_POD_MASTER_HOSTPATHS/" +
        s"$MR3_KUBERNETES_MASTER_LOCAL_DIR_PERSISTENTVOLUMES")

    // A keytab secret and mount dir are required only when token renewal is on; otherwise the
    // check always passes.
    require(
      if (mr3Conf.getTokenRenewalEnabled)
        mr3Conf.getK8sKeytabSecret.nonEmpty && mr3Conf.getK8sKeytabMountDir.nonEmpty
      else
        true,
      "Keytab should be specified by " +
        s"$MR3_KUBERNETES_KEYTAB_SECRET/$MR3_KUBERNETES_KEYTAB_MOUNT_DIR: " +
        s"${mr3Conf.getK8sKeytabSecret} ${mr3Conf.getK8sKeytabMountDir}")

    LOG.info(s"Trying to create ConfigMap $MR3CONF_CONFIGMAP_MASTER")
    try {
      // createOrReplace overwrites a ConfigMap of the same name, and any non-fatal error from
      // building or storing it is rethrown as MR3Exception with the cause kept.
      mr3ConfConfigMap = K8sCommon.createMr3ConfConfigMap(
        mr3Conf, MR3CONF_CONFIGMAP_MASTER, expandVars = true)
      configMaps.createOrReplace(mr3ConfConfigMap)
    } catch {
      case NonFatal(e) =>
        throw new MR3Exception(
          s"Failed to initialize ConfigMap $MR3CONF_CONFIGMAP_MASTER - check if it already exists", e)
    }
  }

  /**
   * Does nothing; nothing created here, not the ConfigMap or the claims, is released by it.
   */
  def close(): Unit = {
  }

  /**
   * Names the controller and its pod template after the application, asks for one replica that
   * always restarts, and sets labels, service account, hostname, node selector and pull secrets;
   * the container gets its image and equal CPU and memory requests and limits.
   */
  def setupReplicationControllerContainer(
      appSubmitContext: ApplicationSubmissionContext)
    : ReplicationControllerContainerExtenderFn = { replicationControllerContainer =>

    val appId = appSubmitContext.getApplicationId
    val amResource = appSubmitContext.getResource

    val name = K8sCommon.masterPodName(appId)
    val serviceAccount = mr3Conf.getK8sPodMasterServiceAccount
    // Keeps the last 63 characters, so a 70-character name loses its first 7 and a shorter name
    // stays whole.
    val hostname = name.substring(Math.max(0, name.length - 63))  // a DNS label is limited to 63 characters

    // These labels go on the pod template and tie the pod to the master role, the application id,
    // its numeric id and the master service.
    val roleLabels = Map(
      KUBERNETES_POD_ROLE_LABEL -> KUBERNETES_POD_MASTER_ROLE,
      KUBERNETES_POD_APP_ID_LABEL -> appId.toString,
      KUBERNETES_POD_APP_ID_ID_LABEL -> appId.getId.toString,
      KUBERNETES_MASTER_SERVICE_LABEL -> K8sCommon.masterServiceLabel(appId)
    )

    val newReplicationController = new ReplicationControllerBuilder(
      replicationControllerContainer.replicationController)
      .editOrNewMetadata()
        .withName(name)
        .endMetadata()
      .editOrNewSpec()
        .withReplicas(1)
        .editOrNewTemplate()
          .editOrNewMetadata()
            .withName(name)
            .withLabels(roleLabels.asJava)
            .endMetadata()
          .editOrNewSpec()
            .withServiceAccountName(serviceAccount)
            .withHostname(hostname)
            .withRestartPolicy("Always")
            .withNodeSelector(k8sMasterNodeSelector.asJava)
            .addToImagePullSecrets(k8sImagePullSecrets: _*)
            .endSpec()
          .endTemplate()
        .endSpec()
      .build()

    // Memory comes from the submitted AM resource in mebibytes, so 4096 becomes the quantity
    // "4096Mi".
    val memoryQuantity =
      new QuantityBuilder(false)
        .withAmount(s"${amResource.getMemorySize.toString}Mi")
        .build()
    // CPU is the number of virtual cores as whole cores, so 2 becomes "2".
    val cpuQuantity =
      new QuantityBuilder(false)
        .withAmount(s"${amResource.getVirtualCores.toString}")
        .build()

    // Requests and limits are set to the same quantities for both memory and CPU.
    val newContainer = new ContainerBuilder(replicationControllerContainer.container)
      .withName("master")
      .withImage(k8sMasterImage)
      .withImagePullPolicy(k8sImagePullPolicy)
      .withNewResources()
        .addToRequests("memory", memoryQuantity)
        .addToLimits("memory", memoryQuantity)
        .addToRequests("cpu", cpuQuantity)
        .addToLimits("cpu", cpuQuantity)
        .endResources()
      .build()

    ReplicationControllerContainer(newReplicationController, newContainer)
  }

  /**
   * When a match label is set, adds a preferred pod affinity of weight 100 to pods carrying that
   * label on the same host; otherwise the controller is returned unchanged. It edits the template
   * and its spec rather than creating them, so it expects them to exist, as
   * setupReplicationControllerContainer makes them.
   */
  def addPodAffinityMatchLabel: ReplicationControllerContainerExtenderFn = {
    replicationControllerContainer =>

      val newReplicationController = masterPodAffinityMatchLabel.map {
        case (key, value) =>
          new ReplicationControllerBuilder(replicationControllerContainer.replicationController)
            .editOrNewSpec()
              .editTemplate()
                .editSpec()
                  .withNewAffinity()
                    .withNewPodAffinity()
                      .addNewPreferredDuringSchedulingIgnoredDuringExecution()
                        .withWeight(100)
                        .withNewPodAffinityTerm()
                          .withTopologyKey("kubernetes.io/hostname")
                          .withNewLabelSelector()
                            .addToMatchLabels(key, value)
                            .endLabelSelector()
                          .endPodAffinityTerm()
                        .endPreferredDuringSchedulingIgnoredDuringExecution()
                      .endPodAffinity()
                    .endAffinity()
                  .endSpec()
                .endTemplate()
              .endSpec()
            .build()
      }.getOrElse(replicationControllerContainer.replicationController)

      ReplicationControllerContainer(
        newReplicationController, replicationControllerContainer.container)
  }

  /**
   * Builds the master's environment and replaces its command and args with those from the AM
   * launch context.
   */
  @throws[IOException]
  def extendEnvCommand(
    clientToAmTokenKey: String,
    appSubmitContext: ApplicationSubmissionContext): ReplicationControllerContainerExtenderFn = {
    replicationControllerContainer =>

      val containerLaunchContext = appSubmitContext.getAMContainerSpec
      val envVarsFromContext = containerLaunchContext.getEnvironment.asScala

      // The ATS secret is passed on only when history logging is on and the client's own
      // environment has that variable.
      val atsSecret = if (mr3Conf.getHistoryLoggingEnabled)
        EnvironmentUtils.getEnvString(ATS_SECRET_KEY_ENV_NAME).map { s => (ATS_SECRET_KEY_ENV_NAME, s) }
      else
        None

      val masterFlag = (KUBERNETES_POD_MASTER_FLAG, true.toString)

      // With no tokens in the launch context an empty Credentials is encoded, so the credential
      // variable is always set.
      val amCredentials =
        if (appSubmitContext.getAMContainerSpec.getTokens == null)
          new Credentials()
        else
          CommonUtils.convertBytesToCredentials(appSubmitContext.getAMContainerSpec.getTokens.array())

      val amCredentialsEncoded =
        CommonUtils.encodeByteBufferToString(
          CommonUtils.convertCredentialsToByteBuffer(amCredentials))

      val credentials = (MR3_MASTER_CREDENTIAL_ENV_NAME, amCredentialsEncoded)
      val clientToAmToken = (CLIENT_TO_AM_TOKEN_KEY_ENV_NAME, clientToAmTokenKey)
      val jvmPid = ("JVM_PID", "$$")

      // The container id is made from the application id with attempt number 0 and container
      // number 0.
      val containerId: ContainerId = {
        val appId = appSubmitContext.getApplicationId
        val appAttemptId = ApplicationAttemptId.newInstance(appId, 0)
        ContainerId.newContainerId(appAttemptId, 0)
      }
      val containerId1 = (ApplicationConstants.Environment.CONTAINER_ID.name, containerId.toString)

      // The clock is read when the returned function runs, not when extendEnvCommand is called.
      val appSubmitTime = ("APP_SUBMIT_TIME_ENV", (new MonotonicClock()).getTime.toString)
      val clientVersion = (MR3_CLIENT_VERSION_ENV, MR3_CLIENT_VERSION_ENV_DEFAULT)

      val user = (ApplicationConstants.Environment.USER.name, k8sMasterUser)
      val localDirs = (ApplicationConstants.Environment.LOCAL_DIRS.name, k8sLocalDirs)
      val logDirs = (ApplicationConstants.Environment.LOG_DIRS.name, mr3Conf.getK8sMasterWorkingDir)

      // Because envVarsFromContext is a Map, joining keeps one entry per name with later ones
      // winning, so the fixed variables override same-named ones from the launch context, and the
      // final order follows the map rather than this listing.
      val allEnvVars = (envVarsFromContext ++ atsSecret ++
        Seq(masterFlag, credentials, clientToAmToken,
          jvmPid, containerId1, appSubmitTime, clientVersion,
          user, localDirs, logDirs)).map { case (k, v) =>
          K8sCommon.buildEnvVar(k, v)
      }.toSeq

      // NM_HOST is filled in by Kubernetes from the pod's own IP through the status.podIP field.
      val nmHostEnvVar = new EnvVarBuilder()
        .withName(ApplicationConstants.Environment.NM_HOST.name)
        .withValueFrom(
          new EnvVarSource(null, new ObjectFieldSelector(null, "status.podIP"), null, null))
        .build()

      // The first command becomes the container command and the rest its args, split on spaces (the
      // launch options come as one string) because no shell runs them; an empty command list makes
      // head throw.
      val commands = containerLaunchContext.getCommands.asScala
      val command: String = commands.head
      // For example, "-Xmx1g  -cp x" gives args "-Xmx1g", "-cp" and "x"; the empty piece from the
      // double space is dropped.
      val args = commands.tail.flatMap(_.split(" ")).filter(_.nonEmpty)

      val newReplicationController = replicationControllerContainer.replicationController
      val newContainer =
        // The new variables are added to whatever env the container already has, while command and
        // args are replaced.
        new ContainerBuilder(replicationControllerContainer.container)
          .addAllToEnv(allEnvVars.asJava)
          .addToEnv(nmHostEnvVar)
          .withCommand(command)
          .withArgs(args.asJava)
          .build()
      
      ReplicationControllerContainer(newReplicationController, newContainer)
  }

  /**
   * Mounts the MR3Conf ConfigMap, the conf dir ConfigMap and the keytab secret; the keytab is
   * mounted when asked for or when token renewal is on.
   */
  def mountConfigMapSecretVolumes: ReplicationControllerContainerExtenderFn = {
    ReplicationControllerContainer.mountConfigMapSecretVolumes(
      MR3CONF_CONFIGMAP_MASTER, mr3ConfMountPath,
      confDirConfigMap, confDirMountDir,
      keytabSecret, keytabMountDir,
      mr3Conf.getK8sMountKeytabSecret || mr3Conf.getTokenRenewalEnabled
    )
  }

  /**
   * Each configured emptyDir path is mounted as its own volume.
   */
  def mountEmptyDirVolumes: ReplicationControllerContainerExtenderFn = {
    ReplicationControllerContainer.mountEmptyDirVolumes(k8sMasterEmptyDirs)
  }

  def mountHostPathVolumes: ReplicationControllerContainerExtenderFn = {
    ReplicationControllerContainer.mountHostPathVolumes(k8sMasterHostPaths)
  }

  def mountPersistentVolumeClaims: ReplicationControllerContainerExtenderFn = {
    ReplicationControllerContainer.mountPersistentVolumeClaims(masterPersistentVolumeClaimMountMap)
  }

  def addHostAliases: ReplicationControllerContainerExtenderFn = {
    ReplicationControllerContainer.addHostAliases(hostAliasMap)
  }

  /**
   * Adds a TCP readiness probe on the master service target port only when both delay and period
   * are positive; a zero or negative value for either leaves the container as it is.
   */
  def addReadinessProbe: ReplicationControllerContainerExtenderFn = { replicationControllerContainer =>
    val initialDelay = mr3Conf.getK8sReadinessProbeInitialDelay
    val period = mr3Conf.getK8sReadinessProbePeriod

    if (initialDelay > 0 && period > 0) {
      val port = KUBERNETES_MASTER_SERVICE_TARGET_PORT

      val newContainer = new ContainerBuilder(replicationControllerContainer.container)
        .withNewReadinessProbe()
          .withNewTcpSocket()
            .withPort(new IntOrString(new Integer(port)))
            .endTcpSocket()
          .withInitialDelaySeconds(initialDelay)
          .withPeriodSeconds(period)
          .endReadinessProbe()
        .build()

      ReplicationControllerContainer(
        replicationControllerContainer.replicationController, newContainer)
    } else {
      replicationControllerContainer
    }
  }

  /**
   * Same rule as addReadinessProbe: no liveness probe unless both initial delay and period are
   * positive.
   */
  def addLivenessProbe: ReplicationControllerContainerExtenderFn = { replicationControllerContainer =>
    val initialDelay = mr3Conf.getK8sLivenessProbeInitialDelay
    val period = mr3Conf.getK8sLivenessProbePeriod

    if (initialDelay > 0 && period > 0) {
      val port = KUBERNETES_MASTER_SERVICE_TARGET_PORT

      val newContainer = new ContainerBuilder(replicationControllerContainer.container)
        .withNewLivenessProbe()
        .withNewTcpSocket()
        .withPort(new IntOrString(new Integer(port)))
        .endTcpSocket()
        .withInitialDelaySeconds(initialDelay)
        .withPeriodSeconds(period)
        .endLivenessProbe()
        .build()

      ReplicationControllerContainer(
        replicationControllerContainer.replicationController, newContainer)
    } else {
      replicationControllerContainer
    }
  }

  /**
   * Pairs claim names with mount paths by position, so for pod "p" with paths "/d1" and "/d2" it
   * mounts p-1 at /d1 and p-2 at /d2; the assertion fails if the counts differ.
   */
  def mountLocalDirPersistentVolumeClaims(
      pvcNames: Seq[String]): ReplicationControllerContainerExtenderFn = {
    assert(pvcNames.length == localDirPersistentVolumes.length, s"$pvcNames $localDirPersistentVolumes")
    val localDirPersistentVolumeClaimMountMap =
      pvcNames.zip(localDirPersistentVolumes).toMap
    ReplicationControllerContainer.mountPersistentVolumeClaims(localDirPersistentVolumeClaimMountMap)
  }

  /**
   * Returns only the names whose claims were created; a failure is logged and skipped, so the
   * result can be shorter than the number of local-dir paths.
   */
  def createLocalDirPersistentVolumeClaims(podName: String): Seq[String] = {
    val pvcNames: Seq[String] = getLocalDirPersistentVolumeClaimNames(podName)
    pvcNames.flatMap { pvcName =>
      try {
        LOG.info(s"Creating PersistentVolumeClaim for DAGAppMaster ReplicationController $podName: $pvcName")
        persistentVolumeClaims().create(getLocalDirPersistentVolumeClaim(pvcName))
        Some(pvcName)
      } catch {
        case NonFatal(e) =>
          LOG.error(s"Failed to create PersistentVolumeClaim for DAGAppMaster ReplicationController $podName: $pvcName", e)
          None
      }
    }
  }

  /**
   * Recomputes every name from podName, so it asks to delete all of them, even claims that were
   * never created; errors are logged, not thrown.
   */
  def deleteLocalDirPersistentVolumeClaims(podName: String): Unit = {
    val pvcNames: Seq[String] = getLocalDirPersistentVolumeClaimNames(podName)
    pvcNames.foreach { pvcName =>
      try {
        persistentVolumeClaims().withName(pvcName).delete()
        LOG.info(s"Requested deleting PersistentVolumeClaim: $podName, $pvcName")
      } catch {
        case NonFatal(e) =>
          LOG.error(s"Failed to request deleting PersistentVolumeClaim: $podName, $pvcName", e)
      }
    }
  }

  /**
   * Every claim gets the same configured storage class and size.
   */
  private def getLocalDirPersistentVolumeClaim(pvcName: String): PersistentVolumeClaim = {
    val storage = new QuantityBuilder(false).withAmount(localDirPersistentVolumeStorage).build()
    K8sCommon.createPersistentVolumeClaim(
      pvcName, localDirPersistentVolumeStorageClass, storage)
  }

  /**
   * Indexes start at 1, so two paths for pod "p" give "p-1" and "p-2", and no paths give an empty
   * Seq.
   */
  private def getLocalDirPersistentVolumeClaimNames(podName: String): Seq[String] = {
    (1 to localDirPersistentVolumes.length).map(j => s"$podName-$j")
  }
}
