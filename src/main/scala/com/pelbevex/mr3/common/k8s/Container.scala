package com.pelbevex.mr3.common.k8s

import com.pelbevex.mr3.api.common.MR3Constants
import io.fabric8.kubernetes.api.model.{Container => K8sContainer, ContainerBuilder => K8sContainerBuilder, VolumeMount => K8sVolumeMount}

import scala.collection.mutable

/** MR3 Container creation and 'extender' functions which return a modified copy of a base container. */
private[k8s] object Container {
  type ContainerExtenderFn = K8sContainer => K8sContainer
  /**
   * Each edit returns the builder, so edits compose with andThen.
   */
  private type ContainerEdit = K8sContainerBuilder => K8sContainerBuilder

  /** Creates a new stub container. */
  def createNew: K8sContainer = new K8sContainerBuilder().build()

  /**
   * Returns an 'extender' function which mounts ConfigMap/Secret volumes to a container.
   *
   * MR3 conf volume, MR3 conf file ==> mr3ConfMountPath
   * MR3 conf dir volume ==> confDirMountDir
   * keytab volume (only if mountKeytabSecret) ==> keytabMountDir
   */
  def mountConfigMapSecretVolumes(mr3ConfMountPath: String, confDirMountDir: String, keytabMountDir: String,
                                  mountKeytabSecret: Boolean): ContainerExtenderFn = {
    (container: K8sContainer) =>
      val newContainerBuilder = new K8sContainerBuilder(container)
      var accumContainer = mutable.ListBuffer.empty[ContainerEdit]

      // The list always holds at least these two edits, so the reduce below never runs on an empty
      // list.
      accumContainer += mountVolumeSubPath(K8sCommon.MR3CONF_VOLUME, mr3ConfMountPath, MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE)
      accumContainer += mountVolume(K8sCommon.MR3CONF_DIR_VOLUME, confDirMountDir)
      if (mountKeytabSecret)
        accumContainer += mountVolume(K8sCommon.MR3_KEYTAB_VOLUME, keytabMountDir)

      // chain all edits and apply them to the builder in the order they were added
      val newContainer = accumContainer.reduce(_ andThen _)(newContainerBuilder).build()

      newContainer
  }

  /**
   * Appends after the mounts already on the container; nothing is checked for duplicate names or
   * paths.
   */
  def extendWithVolumeMounts(volumeMounts: Seq[K8sVolumeMount]): ContainerExtenderFn =
    (container: K8sContainer) => new K8sContainerBuilder(container).addToVolumeMounts(volumeMounts: _*).build()

  /**
   * With a subPath only that one entry of the volume appears at mountPath, so mountPath names a
   * file, not a directory.
   */
  private def mountVolumeSubPath(volume: String, mountPath: String, subPath: String): ContainerEdit =
    _.addNewVolumeMount.withName(volume).withMountPath(mountPath).withSubPath(subPath).endVolumeMount()

  private def mountVolume(volume: String, mountPath: String): ContainerEdit =
    _.addNewVolumeMount.withName(volume).withMountPath(mountPath).endVolumeMount()
}
