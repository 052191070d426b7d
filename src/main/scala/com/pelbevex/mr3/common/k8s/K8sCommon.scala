/*
 * Builds the Kubernetes objects and names that MR3 pods use: master pod and service names derived
 * from a YARN ApplicationId, a ConfigMap that holds an MR3Conf as a Java properties file,
 * environment variables, and volume and mount pairs for emptyDir, hostPath and
 * persistent-volume-claim storage, plus a new claim. Each volume helper returns two parallel
 * sequences whose entries share a volume name, so a caller adds both to the same pod spec. The
 * methods keep no state and can be called in any order.
 */
package com.pelbevex.mr3.common.k8s

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants}
import io.fabric8.kubernetes.api.model.{ConfigMap, ConfigMapBuilder, EnvVar, EnvVarBuilder, HostPathVolumeSource, PersistentVolumeClaim, PersistentVolumeClaimBuilder, PersistentVolumeClaimVolumeSource, Quantity, Volume, VolumeBuilder, VolumeMount, VolumeMountBuilder}
import org.apache.hadoop.yarn.api.records.ApplicationId

import java.io.StringWriter
import java.util.Properties

private[mr3] object K8sCommon {

  private[k8s] val MR3CONF_VOLUME = "mr3conf-volume"

  private[k8s] val MR3CONF_DIR_VOLUME = "mr3conf-dir-volume"

  private[k8s] val MR3_KEYTAB_VOLUME = "mr3-keytab-volume"

  private[k8s] val MR3_EMPTYDIR_VOLUME = "mr3-emptydir"

  private[k8s] val MR3_HOSTPATH_VOLUME = "mr3-hostpath"

  def masterPodName(appId: ApplicationId): String = {
    // Only the last four digits of the cluster timestamp are kept, so timestamp 1234567 with id 5
    // gives prefix-4567-5.
    MR3Constants.KUBERNETES_POD_MASTER_NAME_PREFIX + "-" +
      (appId.getClusterTimestamp % 10000) + "-" + appId.getId;
  }

  def masterServiceName(appId: ApplicationId): String = {
    // Uses the same timestamp-and-id suffix as masterPodName, so an application's master pod and
    // service end alike.
    MR3Constants.KUBERNETES_SERVICE_MASTER_PREFIX +  "-" + (appId.getClusterTimestamp % 10000) + "-" + appId.getId
  }

  def masterServiceLabel(appId: ApplicationId): String =
    "mr3-master-" + appId.toString

  val workerServiceName: String = "service-worker"

  @throws[java.io.IOException]
  def createMr3ConfConfigMap(mr3Conf: MR3Conf, mr3ConfConfigMap: String, expandVars: Boolean): ConfigMap = {
    // create properties
    val properties: Properties = new Properties()
    // With expandVars, values come through mr3Conf.get for each key; otherwise the raw stored
    // values are copied.
    if (expandVars) {
      // expand variables with values
      mr3Conf.keyValues.foreach { case (key, _) =>
        properties.setProperty(key, mr3Conf.get(key))
      }
    } else {
      // do not expand variables
      mr3Conf.keyValues.foreach { case (key, value) =>
        properties.setProperty(key, value)
      }
    }

    val propertiesWriter: StringWriter = new StringWriter()
    // Properties.store also writes a header comment and a date line; the whole text becomes a
    // single ConfigMap data entry.
    properties.store(propertiesWriter, s"Properties built for ${mr3ConfConfigMap}")

    new ConfigMapBuilder()
      .withNewMetadata().withName(mr3ConfConfigMap).endMetadata()
      .addToData(MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE, propertiesWriter.toString)
      .build()
  }

  def buildEnvVar(key: String, value: String): EnvVar = {
    new EnvVarBuilder().withName(key).withValue(value).build()
  }

  def buildEnvVars(envVars: Map[String,String]): Seq[EnvVar] = {
    // Keys are unique because the input is a Map, and the output order follows the map's iteration
    // order.
    envVars.map { p => buildEnvVar(p._1, p._2) }.toSeq
  }

  private def createVolumeMount(name: String, mountPath: String): VolumeMount = {
    new VolumeMountBuilder().withName(name).withMountPath(mountPath).build()
  }

  def getEmptyDirVolumesMounts(emptyDirs: Seq[String]): (Seq[Volume], Seq[VolumeMount]) = {
    emptyDirs.zipWithIndex.map { case (x, p) =>
      // Volumes are numbered from 1 by position, so Seq("/a", "/b") gives mr3-emptydir-1 at /a and
      // mr3-emptydir-2 at /b.
      val volumeName = s"${K8sCommon.MR3_EMPTYDIR_VOLUME}-${p + 1}"
      val volume: Volume = new VolumeBuilder().withName(volumeName).withNewEmptyDir().endEmptyDir().build()
      val volumeMount: VolumeMount = createVolumeMount(volumeName, x)
      (volume, volumeMount)
    }.unzip
  }

  // k8s guarantees that type 'Directory' performs the following checks in advance:
  // a directory exists at the given path
  def getHostPathVolumesMounts(hostPaths: Seq[String]): (Seq[Volume], Seq[VolumeMount]) = {
    hostPaths.zipWithIndex.map { case (x, p) =>
      val volumeName = s"${K8sCommon.MR3_HOSTPATH_VOLUME}-${p + 1}"
      val volume: Volume = new VolumeBuilder().withName(volumeName)
        .withHostPath(new HostPathVolumeSource(x, "Directory")).build()
      // The host directory is mounted at the same path inside the container.
      val volumeMount: VolumeMount = createVolumeMount(volumeName, x)
      (volume, volumeMount)
    }.unzip
  }

  def getPersistentVolumesMounts(persistentVolumeClaimMountMap: Map[String,String])
    : (Seq[Volume], Seq[VolumeMount]) = {

    // Mapping a Map yields an Iterable of pairs, so the unzipped halves are converted to Seq
    // below.
    val (persistentVolumes, persistentVolumeMounts) = persistentVolumeClaimMountMap.map { case(claimName, mountPath) =>
        // A claim named work gives the volume work-volume; the readOnly flag false leaves the
        // mount writable.
        val volumeName = s"${claimName}-volume"
        val volume: Volume = new VolumeBuilder()
          .withName(volumeName)
          .withPersistentVolumeClaim(new PersistentVolumeClaimVolumeSource(claimName, false))
          .build()
        val volumeMount: VolumeMount = createVolumeMount(volumeName, mountPath)
        (volume, volumeMount)
    }.unzip

    (persistentVolumes.toSeq, persistentVolumeMounts.toSeq)
  }

  def createPersistentVolumeClaim(pvcName: String, storageClass: String, storage: Quantity): PersistentVolumeClaim = {
    new PersistentVolumeClaimBuilder()
      .withNewMetadata()
      .withName(pvcName)
      .endMetadata()
      .withNewSpec()
      .withStorageClassName(storageClass)
      .withAccessModes("ReadWriteOnce")
      .withNewResources()
      .addToRequests("storage", storage)
      .endResources()
      .endSpec()
      .build()
  }
}
