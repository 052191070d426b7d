/*
 * Builds fabric8 ReplicationController objects and returns functions that each take one
 * controller, copy it into a builder, add volumes or host aliases to its pod template spec and
 * build a new controller. Callers can start from createNew, which has empty metadata and spec, and
 * chain the returned functions. For config map and secret volumes, edit steps on a nested spec
 * builder are collected and composed first, and the spec is closed and built only once at the end.
 */
package com.pelbevex.mr3.common.k8s

import io.fabric8.kubernetes.api.model._

import scala.collection.mutable

import com.pelbevex.mr3.common.k8s.K8sCommon._

/** kubernetes ReplicationController.
  */
private[k8s] object ReplicationController {

  type ReplicationControllerExtenderFn =
    ReplicationController => ReplicationController

  def createNew: ReplicationController = {
    new ReplicationControllerBuilder()
      .withNewMetadata().endMetadata()
      .withNewSpec().endSpec()
      .build()
  }

  def addConfigMapSecretVolumes(
      mr3ConfConfigMap: String,
      confDirConfigMap: String,
      keytabSecret: String,
      mountKeytabSecret: Boolean
    ): ReplicationControllerExtenderFn = { replicationController: ReplicationController =>

    val newReplicationControllerBuilder: ReplicationControllerFluent.SpecNested[ReplicationControllerBuilder] =
      new ReplicationControllerBuilder(replicationController).editSpec()

    // Collects edit steps in the order their volumes are added to the pod template.
    val accumReplicationController = mutable.ListBuffer.empty[ReplicationControllerEditSpec]

    // mandatory volumes
    accumReplicationController += addConfigMap(MR3CONF_VOLUME, mr3ConfConfigMap)
    accumReplicationController += addConfigMap(MR3CONF_DIR_VOLUME, confDirConfigMap)

    // The keytab secret volume is added only when asked for, after both config map volumes.
    if (mountKeytabSecret) {
      accumReplicationController += addSecret(MR3_KEYTAB_VOLUME, keytabSecret)
    }

    // The buffer always holds at least two steps, so reduce never sees an empty list; the composed
    // step runs on the open spec builder before it is closed.
    accumReplicationController.reduce(_ andThen _)(newReplicationControllerBuilder)
      .endSpec()
      .build()
  }

  def extendWithVolumes(volumes: Seq[Volume]): ReplicationControllerExtenderFn = {
    replicationController: ReplicationController =>
      new ReplicationControllerBuilder(replicationController)
      .editSpec()
        .editTemplate()
          .editSpec()
            .addToVolumes(volumes: _*)
          .endSpec()
        .endTemplate()
      .endSpec()
      .build()
  }

  def addHostAliases(hostAliasMap: Map[String, String]): ReplicationControllerExtenderFn = {
    replicationController: ReplicationController =>
      // Each map entry becomes one alias with one hostname, so an empty map adds no aliases.
      val hostAliases: Seq[HostAlias] = hostAliasMap.map { case (hostname, ip) =>
        new HostAliasBuilder()
        .withHostnames(hostname)
        .withIp(ip)
        .build()
      }.toSeq

      new ReplicationControllerBuilder(replicationController)
      .editSpec()
        .editTemplate()
          .editSpec()
            .addToHostAliases(hostAliases: _*)
          .endSpec()
        .endTemplate()
      .endSpec()
      .build()
  }

  /**
   * Edits an open spec builder and returns it still open, so steps can be chained before one
   * endSpec.
   */
  private type ReplicationControllerEditSpec =
    ReplicationControllerFluent.SpecNested[ReplicationControllerBuilder] =>
      ReplicationControllerFluent.SpecNested[ReplicationControllerBuilder]

  private def addConfigMap(volume: String, configMap: String)
  : ReplicationControllerEditSpec = { editSpec =>
    editSpec
      .editTemplate()
        .editSpec()
          .addNewVolume()
            .withName(volume)
            .withNewConfigMap().withName(configMap).endConfigMap()
          .endVolume()
        .endSpec()
      .endTemplate()
  }

  private def addSecret(volume: String, secret: String)
  : ReplicationControllerEditSpec = { editSpec =>
    editSpec
      .editTemplate()
        .editSpec()
          .addNewVolume()
            .withName(volume)
            .withNewSecret().withSecretName(secret).endSecret()
          .endVolume()
        .endSpec()
      .endTemplate()
  }
}
