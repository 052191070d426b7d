/*
 * Pairs a Kubernetes ReplicationController with one Container so that both can be extended
 * together and then merged into a single ReplicationController. Each mount or alias method returns
 * an extender function that changes the controller, the container, or both. The mount extenders
 * add volumes to the controller and the matching volume mounts to the container. When a mount
 * method gets empty input, it returns the identity function instead. Extenders can be chained as
 * ordinary functions starting from createNew, and buildReplicationController then places the
 * container into the controller's pod template.
 */
package com.pelbevex.mr3.common.k8s

import io.fabric8.kubernetes.api.model.ReplicationControllerBuilder
import io.fabric8.kubernetes.api.{model => K8s}

private[mr3] case class ReplicationControllerContainer(
    replicationController: K8s.ReplicationController,
    container: K8s.Container)

private[mr3] object ReplicationControllerContainer {

  /**
   * Plain Scala functions, so extenders compose with andThen or compose.
   */
  type ReplicationControllerContainerExtenderFn = ReplicationControllerContainer => ReplicationControllerContainer

  private def idFn(replicationControllerContainer: ReplicationControllerContainer): ReplicationControllerContainer = {
    replicationControllerContainer
  }

  /**
   * Builds a new pair whose halves are transformed separately; neither function sees the other
   * half.
   */
  private def buildFn(
      replicationControllerFn: K8s.ReplicationController => K8s.ReplicationController,
      containerFn: K8s.Container => K8s.Container): ReplicationControllerContainerExtenderFn = {
    (replicationControllerContainer: ReplicationControllerContainer) => {
      ReplicationControllerContainer(
        replicationController = replicationControllerFn(replicationControllerContainer.replicationController),
        container = containerFn(replicationControllerContainer.container))
    }
  }

  /**
   * Builds ReplicationController from 'replicationControllerContainer'.
   * If 'initContainer' is specified, adds it to ReplicationController.
   *
   * @param initContainer Container to be used as init containers in ReplicationController
   */
  def buildReplicationController(
      replicationControllerContainer: ReplicationControllerContainer,
      initContainer: Option[K8s.Container]): K8s.ReplicationController = {
    val builder0: ReplicationControllerBuilder =
      new ReplicationControllerBuilder(replicationControllerContainer.replicationController)

    // editOrNewSpec creates the controller spec if it is absent; the paired container is then
    // appended to any containers already in the pod template spec.
    val builder1 =
      builder0.editOrNewSpec()
        .editTemplate()
        .editSpec()
        .addToContainers(replicationControllerContainer.container)

    // The builder is mutable, so the result of addToInitContainers need not be reassigned:
    // builder1 still carries the init container when the specs are closed below.
    if (!initContainer.isEmpty)
      builder1.addToInitContainers(initContainer.get)

    // The end calls close the nested builders in reverse order of opening, and build produces the
    // final controller.
    builder1.endSpec().endTemplate().endSpec().build()
  }

  def createNew: ReplicationControllerContainer = {
    ReplicationControllerContainer(
      replicationController = ReplicationController.createNew,
      container = Container.createNew)
  }

  def mountConfigMapSecretVolumes(
      mr3ConfConfigMap: String,
      mr3ConfMountPath: String,
      confDirConfigMap: String,
      confDirMountDir: String,
      keytabSecret: String,
      keytabMountDir: String,
      mountKeytabSecret: Boolean): ReplicationControllerContainerExtenderFn = {
    // The controller gets the volumes by ConfigMap and Secret name, while the container gets the
    // matching mount paths; the same mountKeytabSecret flag is passed to both halves.
    val replicationControllerFn: K8s.ReplicationController => K8s.ReplicationController =
      ReplicationController.addConfigMapSecretVolumes(
        mr3ConfConfigMap,
        confDirConfigMap,
        keytabSecret,
        mountKeytabSecret)

    val containerFn: K8s.Container => K8s.Container =
      Container.mountConfigMapSecretVolumes(
        mr3ConfMountPath,
        confDirMountDir,
        keytabMountDir,
        mountKeytabSecret)

    buildFn(replicationControllerFn, containerFn)
  }

  def mountEmptyDirVolumes(emptyDirs: Seq[String]): ReplicationControllerContainerExtenderFn = {
    // An empty list yields idFn, so neither volumes nor mounts are touched.
    if (emptyDirs.nonEmpty) {
      val (emptyDirVolumes, emptyDirVolumeMounts) = K8sCommon.getEmptyDirVolumesMounts(emptyDirs)
      val replicationControllerFn = ReplicationController.extendWithVolumes(emptyDirVolumes)
      val containerFn = Container.extendWithVolumeMounts(emptyDirVolumeMounts)
      buildFn(replicationControllerFn, containerFn)
    } else {
      idFn
    }
  }

  def mountHostPathVolumes(hostPaths: Seq[String]): ReplicationControllerContainerExtenderFn = {
    if (hostPaths.nonEmpty) {
      val (hostPathVolumes, hostPathVolumeMounts) = K8sCommon.getHostPathVolumesMounts(hostPaths)
      val replicationControllerFn = ReplicationController.extendWithVolumes(hostPathVolumes)
      val containerFn = Container.extendWithVolumeMounts(hostPathVolumeMounts)
      buildFn(replicationControllerFn, containerFn)
    } else {
      idFn
    }
  }

  def mountPersistentVolumeClaims(
      persistentVolumeClaimMountMap: Map[String, String]): ReplicationControllerContainerExtenderFn = {
    // As with the other mount extenders, an empty map yields the identity function.
    if (persistentVolumeClaimMountMap.nonEmpty) {
      val (persistentVolumes, persistentVolumeMounts) =
        K8sCommon.getPersistentVolumesMounts(persistentVolumeClaimMountMap)
      val replicationControllerFn = ReplicationController.extendWithVolumes(persistentVolumes)
      val containerFn = Container.extendWithVolumeMounts(persistentVolumeMounts)
      buildFn(replicationControllerFn, containerFn)
    } else {
      idFn
    }
  }

  /**
   * Only the controller changes here, and the container is passed through as is. Unlike the mount
   * extenders, there is no empty-input shortcut, so an empty map still goes through
   * ReplicationController.addHostAliases.
   */
  def addHostAliases(hostAliasMap: Map[String, String]): ReplicationControllerContainerExtenderFn = { rcc =>
    val replicationControllerFn = ReplicationController.addHostAliases(hostAliasMap)
    ReplicationControllerContainer(
      replicationController = replicationControllerFn(rcc.replicationController),
      container = rcc.container)
  }
}
