/*
 * Pairs a Kubernetes pod with its main container so that changes needing both a pod-level volume
 * and a container-level mount can be chained as plain PodContainer => PodContainer functions.
 * buildFn applies one pod function and one container function to their halves separately. The
 * mount helpers return the identity function when given no input, so composing them stays
 * harmless. buildPod comes last: it puts the container, and an optional init container, into the
 * pod spec, so every container change must be applied before it.
 */
package com.pelbevex.mr3.common.k8s

import io.fabric8.kubernetes.api.model.{Container => K8sContainer, Pod => K8sPod, PodBuilder}

/**
 * A data class to keep a [[K8sPod]] and a [[K8sContainer]] inside.
 *
 * The helper functions are functions:
 *   [[PodContainer]] => [[PodContainer]]
 * which contain a [[K8sPod]] function [[K8sPod]] => [[K8sPod]] or a [[K8sContainer]] function [[K8sContainer]] =>
 * [[K8sContainer]].
 */
private[mr3] case class PodContainer(pod: K8sPod, container: K8sContainer)

private[mr3] object PodContainer {
  type PodContainerExtenderFn = PodContainer => PodContainer

  def createNew: PodContainer = {
    val pod = Pod.createNew
    val container = Container.createNew
    PodContainer(pod, container)
  }

  /**
   * editOrNewSpec creates a spec if the pod has none, then appends the container to any containers
   * already listed.
   */
  def buildPod(podContainer: PodContainer, initContainer: Option[K8sContainer]): K8sPod = {
    val builder = new PodBuilder(podContainer.pod)
      .editOrNewSpec()
      .addToContainers(podContainer.container)

    // The nested builder is changed in place, so the returned value can be ignored; an init
    // container is added only for Some.
    if (!initContainer.isEmpty)
      builder.addToInitContainers(initContainer.get)

    builder.endSpec.build
  }

  private def idFn(podContainer: PodContainer): PodContainer = podContainer

  /**
   * Neither function sees the other half; the volume names on the pod and the mount names on the
   * container have to match through their arguments.
   */
  private def buildFn(
      podFn: Pod.PodExtenderFn,
      containerFn: Container.ContainerExtenderFn): PodContainerExtenderFn = {
    podContainer: PodContainer =>
      PodContainer(podFn(podContainer.pod), containerFn(podContainer.container))
  }

  def mountConfigMapSecretVolumes(
      mr3ConfConfigMap: String,
      mr3ConfMountPath: String,
      confDirConfigMap: String,
      confDirMountDir: String,
      keytabSecret: String,
      keytabMountDir: String,
      mountKeytabSecret: Boolean): PodContainerExtenderFn = {
    // mountKeytabSecret goes to both sides, so the keytab volume and its mount are added together
    // or not at all.
    val podFn = Pod.addConfigMapSecretVolumes(
      mr3ConfConfigMap,
      confDirConfigMap,
      keytabSecret,
      mountKeytabSecret)

    val containerFn = Container.mountConfigMapSecretVolumes(
      mr3ConfMountPath,
      confDirMountDir,
      keytabMountDir,
      mountKeytabSecret)

    buildFn(podFn, containerFn)
  }

  def mountEmptyDirVolumes(emptyDirs: Seq[String]): PodContainerExtenderFn = {
    // With an empty sequence, idFn returns the pair unchanged and adds no empty volume list.
    if (emptyDirs.nonEmpty) {
      val (emptyDirVolumes, emptyDirVolumeMounts) = K8sCommon.getEmptyDirVolumesMounts(emptyDirs)
      val podFn = Pod.extendWithVolumes(emptyDirVolumes)
      val containerFn = Container.extendWithVolumeMounts(emptyDirVolumeMounts)
      buildFn(podFn, containerFn)
    } else
      idFn
  }

  def mountHostPathVolumes(hostPaths: Seq[String]): PodContainerExtenderFn = {
    if (hostPaths.nonEmpty) {
      val (hostPathVolumes, hostPathVolumeMounts) = K8sCommon.getHostPathVolumesMounts(hostPaths)
      val podFn = Pod.extendWithVolumes(hostPathVolumes)
      val containerFn = Container.extendWithVolumeMounts(hostPathVolumeMounts)
      buildFn(podFn, containerFn)
    } else
      idFn
  }

  def mountPersistentVolumeClaims(
      persistentVolumeClaimMountMap: Map[String, String]): PodContainerExtenderFn = {
    if (persistentVolumeClaimMountMap.nonEmpty) {
      val (persistentVolumes, persistentVolumeMounts) =
        K8sCommon.getPersistentVolumesMounts(persistentVolumeClaimMountMap)

      val podFn = Pod.extendWithVolumes(persistentVolumes)
      val containerFn = Container.extendWithVolumeMounts(persistentVolumeMounts)
      buildFn(podFn, containerFn)
    } else
      idFn
  }

  /**
   * Only the pod changes. Unlike the mount helpers, this applies Pod.addHostAliases even when the
   * map is empty.
   */
  def addHostAliases(hostAliasMap: Map[String, String]): PodContainerExtenderFn = { podContainer =>
    val podFn = Pod.addHostAliases(hostAliasMap)
    PodContainer(podFn(podContainer.pod), podContainer.container)
  }
}
