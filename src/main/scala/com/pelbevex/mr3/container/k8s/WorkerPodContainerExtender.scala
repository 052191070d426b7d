/*
 * Builds the Kubernetes Pod and container specs for ContainerWorker Pods and manages the
 * Kubernetes resources they depend on. Each public builder returns a PodContainerExtenderFn that
 * takes a PodContainer (Pod plus main container) and returns a modified copy, so callers chain
 * them to assemble one Pod. initialize must run before any Pod is launched, because it creates the
 * ConfigMap that mountConfigMapSecretVolumes mounts. Local-directory PersistentVolumeClaims follow
 * a naming scheme derived from the Pod name: createLocalDirPersistentVolumeClaims creates them,
 * mountLocalDirPersistentVolumeClaims mounts them, and deleteLocalDirPersistentVolumeClaims
 * recomputes the same names to remove them.
 */
package com.pelbevex.mr3.container.k8s

import scala.collection.JavaConverters.{asScalaBufferConverter, mapAsJavaMapConverter, mapAsScalaMapConverter, seqAsJavaListConverter}
import scala.util.control.NonFatal

import io.fabric8.kubernetes.api.model.{ConfigMap, Container, ContainerBuilder, EnvVarBuilder, EnvVarSource, LocalObjectReference, LocalObjectReferenceBuilder, ObjectFieldSelector, PersistentVolumeClaim, PodBuilder, Quantity, QuantityBuilder, SecurityContextBuilder}
import io.fabric8.kubernetes.client.KubernetesClient
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.common.{CommonUtils, OptionUtils}
import com.pelbevex.mr3.container.k8s.WorkerPodContainerExtender.LOG
import com.pelbevex.mr3.common.k8s.{K8sCommon, PodContainer}
import com.pelbevex.mr3.common.k8s.PodContainer.PodContainerExtenderFn
import com.pelbevex.mr3.container.{ContainerID, K8sContainer}
import com.pelbevex.mr3.worker.ContainerWorker

/**
 * Most settings are read once from mr3Conf at construction. A missing conf-dir ConfigMap or mount
 * directory, or sysctls configured without an init-container image, fails construction with
 * IllegalArgumentException.
 */
private[container] class WorkerPodContainerExtender(
    appContext: AppContext,
    k8sClient: KubernetesClient,
    mr3Conf: MR3Conf)
{
  private[this] val hostAliasMap: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sHostAliases)

  /**
   * A def, so mr3Conf is consulted on each call rather than cached.
   */
  private def k8sImagePullPolicy: String = mr3Conf.getK8sPodImagePullPolicy
  private[this] val k8sWorkerImage: String = mr3Conf.getK8sPodWorkerImage
  private[this] val k8sWorkerUser: String = mr3Conf.getK8sPodWorkerUser
  /**
   * The comma-separated setting is trimmed and blanks are dropped, e.g. " /e1, ,/e2" gives
   * Seq("/e1", "/e2").
   */
  private[this] val k8sWorkerEmptyDirs: Seq[String] =
    mr3Conf.getK8sPodWorkerEmptyDirs.split(",").map(_.trim).filter(_.nonEmpty).toSeq
  private[this] val k8sWorkerHostPaths: Seq[String] =
    mr3Conf.getK8sPodWorkerHostPaths.split(",").map(_.trim).filter(_.nonEmpty).toSeq

  private[this] val appAttemptIdStr = appContext.appAttemptId.toString

  private[this] val k8sWorkerNodeSelector: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sPodWorkerNodeSelector)

  private[this] val k8sWorkerSecurityContextSysctls: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sPodWorkerSecurityContextSysctls)
  private[this] val k8sWorkerInitContainerImage: String = mr3Conf.getK8sPodWorkerInitContainerImage

  private[this] val k8sImagePullSecrets: Array[LocalObjectReference] =
    CommonUtils.getTrimmedStrings(mr3Conf.getK8sPodImagePullSecrets).map { secret =>
      new LocalObjectReferenceBuilder().withName(secret).build()
    }

  private def confDirConfigMap: String = mr3Conf.getK8sConfDirConfigMap
  private def confDirMountDir: String = mr3Conf.getK8sConfDirMountDir
  private def keytabSecret: String = mr3Conf.getK8sKeytabSecret
  private def keytabMountDir: String = mr3Conf.getK8sKeytabMountDir

  /**
   * The worker's MR3 configuration file is mounted under the worker working directory, at the path
   * built here.
   */
  private[this] val mr3ConfMountPath: String = {
    mr3Conf.getK8sWorkerWorkingDir + "/" + MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE
  }

  private[this] val workerPersistentVolumeClaimMountMap: Map[String, String] =
    CommonUtils.getKeyValueMap(mr3Conf.getK8sWorkerPersistentVolumeClaimMounts)

  private[this] val MR3CONF_CONFIGMAP_WORKER: String = "mr3conf-configmap-worker"
  /**
   * Assigned only by initialize, from the ConfigMap it creates under MR3CONF_CONFIGMAP_WORKER.
   */
  private[this] var mr3ConfConfigMap: ConfigMap = _

  private[this] val localDirPersistentVolumes: Seq[String] =
    mr3Conf.getK8sWorkerLocalDirPersistentVolumes.split(",").map(_.trim).filter(_.nonEmpty).toSeq
  private[this] val localDirPersistentVolumeStorageClass: String =
    mr3Conf.getK8sLocalDirPersistentVolumeStorageClass
  private[this] val localDirPersistentVolumeStorage: String =
    mr3Conf.getK8sLocalDirPersistentVolumeStorage

  /**
   * Becomes the LOCAL_DIRS environment variable, ordered emptyDirs, then hostPaths, then
   * PersistentVolume paths, e.g. "/e1", "/h1" and "/p1" give "/e1,/h1,/p1"; initialize rejects an
   * empty result.
   */
  private[this] val k8sLocalDirs: String =
    (k8sWorkerEmptyDirs ++ k8sWorkerHostPaths ++ localDirPersistentVolumes).mkString(",")

  /**
   * Clamped to at least 1.0 so the limits built in setupPodContainer never fall below the
   * requests; a configured 0.5 becomes 1.0.
   */
  private[this] val cpuMaxMultiplier: Double =
    math.max(mr3Conf.getK8sPodCpuCoresMaxMultiplier, 1.0)
  private[this] val memoryMaxMultiplier: Double =
    math.max(mr3Conf.getK8sPodMemoryMaxMultiplier, 1.0)

  /**
   * Memory for a separate shuffle handler process, never below 256 MB.
   */
  private[this] val shuffleHandlerProcessMemoryMb: Int =
    math.max(mr3Conf.getK8sShuffleHandlerProcessMemoryMb, 256)

  {
    require((mr3Conf.getK8sConfDirConfigMap.nonEmpty && mr3Conf.getK8sConfDirMountDir.nonEmpty),
      "Config directory should be specified")
    require(k8sWorkerSecurityContextSysctls.isEmpty || k8sWorkerInitContainerImage.nonEmpty,
      s"Image for initial containers should be specified by ${MR3Conf.MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_IMAGE}")
  }

  LOG.info(s"Created PodContainerExtender: $k8sWorkerImage $k8sWorkerUser $k8sWorkerEmptyDirs " +
    s"$k8sWorkerHostPaths / $confDirConfigMap $confDirMountDir / $keytabSecret $keytabMountDir / " +
    s"$cpuMaxMultiplier,$memoryMaxMultiplier")

  /**
   * The require checks throw IllegalArgumentException; MR3Exception is raised only when building
   * or submitting the ConfigMap fails. Because of createOrReplace, a ConfigMap left from an
   * earlier run is overwritten rather than causing an error.
   */
  @throws[MR3Exception]
  def initialize(): Unit = {
    require(k8sWorkerImage.nonEmpty,
      s"Worker container image should be specified by ${MR3Conf.MR3_KUBERNETES_POD_WORKER_IMAGE}")
    require(k8sWorkerUser.nonEmpty,
      s"Worker user name should be specified by ${MR3Conf.MR3_KUBERNETES_POD_WORKER_USER}")
    require(k8sLocalDirs.nonEmpty,
      s"At least one emptyDir/hostPath/localDirPersistentVolume should be specified by " +
      s"${MR3Conf.MR3_KUBERNETES_POD_WORKER_EMPTYDIRS}/${MR3Conf.MR3_KUBERNETES_POD_WORKER_HOSTPATHS}/" +
      s"${MR3Conf.MR3_KUBERNETES_WORKER_LOCAL_DIR_PERSISTENTVOLUMES}")
    require(!mr3Conf.getTokenRenewalEnabled || (mr3Conf.getK8sKeytabSecret.nonEmpty && mr3Conf.getK8sKeytabMountDir.nonEmpty),
      s"Keytab should be specified by ${MR3Conf.MR3_KUBERNETES_KEYTAB_SECRET}/${MR3Conf.MR3_KUBERNETES_KEYTAB_MOUNT_DIR}: " +
      s"${mr3Conf.getK8sKeytabSecret} ${mr3Conf.getK8sKeytabMountDir}")
    require(localDirPersistentVolumes.isEmpty ||
      (localDirPersistentVolumeStorageClass.nonEmpty && localDirPersistentVolumeStorage.nonEmpty),
      s"StorageClass and size should be specified by " +
      s"${MR3Conf.MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGECLASS}/" +
      s"${MR3Conf.MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGE}")

    try {
      mr3ConfConfigMap = K8sCommon.createMr3ConfConfigMap(mr3Conf,
        MR3CONF_CONFIGMAP_WORKER, expandVars = false)
      k8sClient.configMaps().createOrReplace(mr3ConfConfigMap)
    } catch {
      case NonFatal(e) =>
        throw new MR3Exception(s"Failed to initialize ConfigMap ${MR3CONF_CONFIGMAP_WORKER}", e)
    }
  }

  /**
   * Holds no resources of its own, so closing is a no-op.
   */
  def close(): Unit = {
    // do nothing
  }

  /**
   * Sets the Pod name, labels, hostname, restart policy, node selector and pull secrets, then
   * overrides the main container's name, image, pull policy and CPU and memory resources.
   */
  def setupPodContainer(k8sContainer: K8sContainer): PodContainerExtenderFn = {
    (podContainer: PodContainer) =>
      val name: String = k8sContainer.getId.podName
      // hostname keeps at most the last 63 characters of the Pod name
      val hostname: String = name.substring(Math.max(0, name.length - 63))

      // These labels tie the Pod to the worker role, the current application attempt, its own
      // worker id and the worker Service.
      val roleLabels = Map(
        MR3Constants.KUBERNETES_POD_ROLE_LABEL -> MR3Constants.KUBERNETES_POD_WORKER_ROLE,
        MR3Constants.KUBERNETES_POD_APP_ATTEMPT_ID_LABEL -> appAttemptIdStr,
        MR3Constants.KUBERNETES_WORKER_POD_ID_LABEL -> k8sContainer.getId.id.toString,
        MR3Constants.KUBERNETES_WORKER_SERVICE_LABEL -> K8sCommon.workerServiceName)

      val newPod = new PodBuilder(podContainer.pod)
        .editOrNewMetadata()
          .withName(name)
          .withLabels(roleLabels.asJava)
          .endMetadata()
        .editOrNewSpec()
          .withHostname(hostname)
          .withRestartPolicy("Never")
          .withNodeSelector(k8sWorkerNodeSelector.asJava)
          .addToImagePullSecrets(k8sImagePullSecrets: _*)
          .endSpec()
        .build()

      // Requests use multiplier 1.0 while limits use the configured multipliers, so for a
      // multiplier of 2.0 the limit is computed with twice the multiplier of the request.
      val cpuQuantity: Quantity = new QuantityBuilder(false)
        .withAmount(k8sContainer.getResource.coresAmount(1.0))
        .build()

      val cpuMaxQuantity: Quantity = new QuantityBuilder(false)
        .withAmount(k8sContainer.getResource.coresAmount(cpuMaxMultiplier))
        .build()

      val memoryQuantity: Quantity = new QuantityBuilder(false)
        .withAmount(k8sContainer.getResource.memoryAmount(1.0))
        .build()

      val memoryMaxQuantity: Quantity = new QuantityBuilder(false)
        .withAmount(k8sContainer.getResource.memoryAmount(memoryMaxMultiplier))
        .build()

      // override container name, image and pull policy
      val newContainer = new ContainerBuilder(podContainer.container)
        .withName("worker")
        .withImage(k8sWorkerImage)
        .withImagePullPolicy(k8sImagePullPolicy)
        .withNewResources()
          .addToRequests("cpu", cpuQuantity)
          .addToLimits("cpu", cpuMaxQuantity)
          .addToRequests("memory", memoryQuantity)
          .addToLimits("memory", memoryMaxQuantity)
        .endResources()
        .build()

      PodContainer(newPod, newContainer)
  }

  /**
   * Returns None when no sysctls are configured; otherwise it returns a privileged init container
   * that applies them before the worker starts.
   */
  def buildInitContainer(): Option[Container] = {
    if (k8sWorkerSecurityContextSysctls.isEmpty) {
      None
    } else {
      val securityContext = new SecurityContextBuilder()
        .withPrivileged(true)
        .build()

      // Each pair becomes one command, e.g. net.core.somaxconn -> 1024 gives "sysctl -w
      // net.core.somaxconn=1024". Joining with "; " lets later commands run even if an earlier one
      // fails.
      val sysctlsCommands: String = k8sWorkerSecurityContextSysctls.map {
        case (k, v) => s"sysctl -w $k=$v"
      }.mkString("; ")
      val args = List("-c", sysctlsCommands)

      val container: Container = new ContainerBuilder()
        .withName(s"init-sysctl")
        .withImage(k8sWorkerInitContainerImage)
        .withCommand("/bin/sh")
        .withArgs(args.asJava)
        .withSecurityContext(securityContext)
        .build()
      Some(container)
    }
  }

  /**
   * Adds the environment and replaces the container command with a /bin/sh invocation that runs
   * the worker, plus a separate shuffle handler process when requested.
   */
  def extendEnvCommand(
      container: K8sContainer,
      containerLaunchContext: ContainerLaunchContext): PodContainerExtenderFn = {
    (podContainer: PodContainer) =>
      val envVarsFromContext = containerLaunchContext.getEnvironment.asScala

      val workerFlag = (MR3Constants.KUBERNETES_POD_WORKER_FLAG, true.toString)
      val tokens = (MR3Constants.KUBERNETES_POD_WORKER_CREDENTIAL_ENV_NAME,
        CommonUtils.encodeByteBufferToString(containerLaunchContext.getTokens))
      val jvmPid = ("JVM_PID", "$$")
      val user = (ApplicationConstants.Environment.USER.name(), k8sWorkerUser)
      val localDirs = (ApplicationConstants.Environment.LOCAL_DIRS.name(), k8sLocalDirs)
      val containerId =
        (ApplicationConstants.Environment.CONTAINER_ID.name(),
        s"${ContainerID.prefixInContainerWorkerEnv}_${container.getId}")

      // Adding the fixed pairs to the mutable map from the launch context replaces any context
      // entry with the same name, so these values take precedence.
      val allEnvVars = (envVarsFromContext ++ Seq(
        workerFlag, tokens, jvmPid, user, localDirs, containerId)).map {
        case (name: String, value: String) =>
          new EnvVarBuilder()
            .withName(name)
            .withValue(value)
            .build()
      }.toSeq

      // The Kubernetes downward API fills NM_HOST with the Pod IP at runtime.
      val nmHostEnvVar = new EnvVarBuilder()
        .withName(ApplicationConstants.Environment.NM_HOST.name())
        .withValueFrom(new EnvVarSource(null, new ObjectFieldSelector(null, "status.podIP"), null, null))
        .build()

      // Filled with the IP of the node hosting the Pod.
      val physicalHostEnvVar = new EnvVarBuilder()
        .withName(MR3Constants.PHYSICAL_HOST_ENV_VAR)
        .withValueFrom(new EnvVarSource(null, new ObjectFieldSelector(null, "status.hostIP"), null, null))
        .build()

      val workerCommands = containerLaunchContext.getCommands.asScala
      // the worker command ends with "false"
      assert(workerCommands.last == false.toString)

      val shuffleCommands = getShuffleHandlerProcessCommands(containerLaunchContext)
      // the shuffle handler command, if any, ends with "true"
      assert(shuffleCommands.isEmpty || shuffleCommands.last == true.toString)

      val workerCommand: String = workerCommands.mkString(" ")
      // The shell starts the shuffle handler command in the background and the worker command beside
      // it; the shuffle handler process exits once the worker has written its completion marker.
      val args = if (shuffleCommands.isEmpty) {
        List("-c", workerCommand)
      } else {
        val shuffleCommand: String = shuffleCommands.mkString(" ")
        // With a shuffle command the shell line is "shuffleCommand & workerCommand", which
        // backgrounds the first and runs the second in the foreground.
        List("-c", List(shuffleCommand, workerCommand).mkString(" & "))
      }

      // Only the container changes here; the Pod passes through as given.
      val newPod = podContainer.pod
      // addAllToEnv appends to any environment already on the container rather than replacing it.
      val newContainer = new ContainerBuilder(podContainer.container)
        .addAllToEnv(allEnvVars.asJava)
        .addToEnv(nmHostEnvVar)
        .addToEnv(physicalHostEnvVar)
        .withCommand("/bin/sh")
        .withArgs(args.asJava)
        .build()

      PodContainer(newPod, newContainer)
  }

  /**
   * Returns the shuffle handler process command only when the launch environment value is "0"; any
   * other value yields an empty Seq.
   */
  private def getShuffleHandlerProcessCommands(
      containerLaunchContext: ContainerLaunchContext): Seq[String] = {

    val useDaemonShuffleHandler: String = containerLaunchContext
      .getEnvironment.get(ContainerWorker.containerUseDaemonShuffleHandler)
    // The launch context must always carry this variable; a missing key fails the assertion.
    assert(useDaemonShuffleHandler != null)

    val createShuffleHandlerProcess: Boolean = useDaemonShuffleHandler == 0.toString
    if (createShuffleHandlerProcess) {
      // Works on a clone, so the launch context's own command list keeps its final "false".
      val workerCommands = containerLaunchContext.getCommands.asScala.clone()

      // Element 1 holds the worker's Java options; they are rewritten with
      // shuffleHandlerProcessMemoryMb for the shuffle handler process.
      val javaOptsForWorker = workerCommands(1)
      val javaOptsUpdatedXmx = OptionUtils.addDefaultMemoryJavaOpts(javaOptsForWorker,
        shuffleHandlerProcessMemoryMb, 0)
      workerCommands.update(1, javaOptsUpdatedXmx)

      // Element 2 is expected to be the java.io.tmpdir option, confirming the command layout
      // assumed above.
      assert(workerCommands(2).startsWith(MR3Constants.MR3_JAVA_IO_TMPDIR_OPT))

      // update the last element to "true"
      workerCommands.update(workerCommands.length - 1, true.toString)
      workerCommands
    } else {
      Seq.empty
    }
  }

  /**
   * The keytab Secret is mounted when mounting it is explicitly enabled or when token renewal is
   * enabled.
   */
  def mountConfigMapSecretVolumes: PodContainerExtenderFn = {
    PodContainer.mountConfigMapSecretVolumes(
      MR3CONF_CONFIGMAP_WORKER,
      mr3ConfMountPath,
      confDirConfigMap,
      confDirMountDir,
      keytabSecret,
      keytabMountDir,
      mr3Conf.getK8sMountKeytabSecret || mr3Conf.getTokenRenewalEnabled)
  }

  def mountEmptyDirVolumes: PodContainerExtenderFn = {
    PodContainer.mountEmptyDirVolumes(k8sWorkerEmptyDirs)
  }

  def mountHostPathVolumes: PodContainerExtenderFn = {
    PodContainer.mountHostPathVolumes(k8sWorkerHostPaths)
  }

  def mountPersistentVolumeClaims: PodContainerExtenderFn = {
    PodContainer.mountPersistentVolumeClaims(workerPersistentVolumeClaimMountMap)
  }

  def addHostAliases: PodContainerExtenderFn = {
    PodContainer.addHostAliases(hostAliasMap)
  }

  /**
   * pvcNames must match localDirPersistentVolumes one for one, so a list of names shortened by
   * failed creations fails this assertion. For example, ("w-1", "w-2") with ("/d1", "/d2") mounts
   * w-1 at /d1 and w-2 at /d2.
   */
  def mountLocalDirPersistentVolumeClaims(pvcNames: Seq[String]): PodContainerExtenderFn = {
    assert(pvcNames.length == localDirPersistentVolumes.length,
      s"${pvcNames} ${localDirPersistentVolumes}")
    val localDirPersistentVolumeClaimMountMap = pvcNames.zip(localDirPersistentVolumes).toMap
    PodContainer.mountPersistentVolumeClaims(localDirPersistentVolumeClaimMountMap)
  }

  /**
   * Each claim is created separately; failures are logged and left out, so the result holds only
   * the names that were created.
   */
  def createLocalDirPersistentVolumeClaims(podName: String): Seq[String] = {
    val pvcNames = getLocalDirPersistentVolumeClaimNames(podName)
    pvcNames.flatMap { pvcName =>
      try {
        LOG.info(s"Creating PersistentVolumeClaim for ContainerWorker Pod $podName: $pvcName")
        val pvc = getLocalDirPersistentVolumeClaim(pvcName)
        k8sClient.persistentVolumeClaims().create(pvc)
        Some(pvcName)
      } catch {
        case NonFatal(e) =>
          LOG.error(s"Failed to create PersistentVolumeClaim for ContainerWorker Pod $podName: $pvcName", e)
          None
      }
    }
  }

  /**
   * Names are recomputed from the Pod name, so deletion is requested even for claims that failed
   * to be created; each failure is logged and the loop continues.
   */
  def deleteLocalDirPersistentVolumeClaims(podName: String): Unit = {
    val pvcNames = getLocalDirPersistentVolumeClaimNames(podName)
    pvcNames.foreach { pvcName =>
      try {
        k8sClient.persistentVolumeClaims().withName(pvcName).delete()
        LOG.info(s"Requested deleting PersistentVolumeClaim: $podName, $pvcName")
      } catch {
        case NonFatal(e) =>
          LOG.error(s"Failed to request deleting PersistentVolumeClaim: $podName, $pvcName", e)
      }
    }
  }

  /**
   * Every claim gets the same configured StorageClass and size.
   */
  private def getLocalDirPersistentVolumeClaim(pvcName: String): PersistentVolumeClaim = {
    val storage: Quantity = new QuantityBuilder(false)
      .withAmount(localDirPersistentVolumeStorage)
      .build()

    K8sCommon.createPersistentVolumeClaim(pvcName, localDirPersistentVolumeStorageClass, storage)
  }

  private def getLocalDirPersistentVolumeClaimNames(podName: String): Seq[String] = {
    // Names are podName-1 to podName-N, one for each local-directory PersistentVolume, e.g. "w"
    // with two volumes gives "w-1" and "w-2", and an empty Seq when none are configured.
    1.to(localDirPersistentVolumes.length).map(index => s"$podName-$index")
  }
}

private[container] object WorkerPodContainerExtender {
  /**
   * Logger named after the class's simple name, used by the class through its import of LOG.
   */
  val LOG = Logger(LoggerFactory.getLogger(classOf[WorkerPodContainerExtender].getSimpleName))
}
