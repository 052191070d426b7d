package com.pelbevex.mr3.common.k8s

import scala.collection.mutable

import io.fabric8.kubernetes.api.model.{HostAliasBuilder, Pod => FabricPod, PodBuilder, Volume}

private[k8s] object Pod {
  type PodExtenderFn = FabricPod => FabricPod

  /**
   * One step applied to an open spec builder, so several steps can be chained into a single edit.
   */
  private type PodEditSpec = io.fabric8.kubernetes.api.model.PodFluent.SpecNested[PodBuilder] => io.fabric8.kubernetes.api.model.PodFluent.SpecNested[PodBuilder]

  def createNew: FabricPod = {
    val pod = new PodBuilder()
      .withNewMetadata()
      .endMetadata()
      .withNewSpec()
      .endSpec()
      .build()

    pod
  }

  /**
   * Create a function that extends a Pod with the given ConfigMap, Secret volumes
   *
   * @param mr3ConfConfigMap  The name of the ConfigMap for mr3conf
   * @param confDirConfigMap  The name of the ConfigMap for HADOOP_CONF_DIR
   * @param keytabSecret  The name of the Secret for a keytab
   * @param mountKeytabSecret  whether to add the Secret volume for the keytab
   *
   * @return an extender that adds the given ConfigMap, Secret volumes.
   */
  def addConfigMapSecretVolumes(
      mr3ConfConfigMap: String,
      confDirConfigMap: String,
      keytabSecret: String,
      mountKeytabSecret: Boolean): PodExtenderFn =
  { pod =>
    // The spec stays open until endSpec below, so every queued edit applies to the same builder.
    val newPodBuilder = new PodBuilder(pod).editSpec

    val accumPod = mutable.ListBuffer.empty[PodEditSpec]

    accumPod += addConfigMap(K8sCommon.MR3CONF_VOLUME, mr3ConfConfigMap)
    accumPod += addConfigMap(K8sCommon.MR3CONF_DIR_VOLUME, confDirConfigMap)
    if (mountKeytabSecret) accumPod += addSecret(K8sCommon.MR3_KEYTAB_VOLUME, keytabSecret)

    // The buffer never reaches reduce empty, because both ConfigMap edits are always added.
    // Volumes are added in queue order: mr3conf, conf dir, then the optional keytab.
    val newPod = accumPod.reduce(_ andThen _)
      .apply(newPodBuilder)
      .endSpec()
      .build()

    newPod
  }

  /**
   * Appends to the pod's existing volumes without checking for repeated names.
   */
  def extendWithVolumes(volumes: Seq[Volume]): PodExtenderFn = { pod =>
    new PodBuilder(pod)
      .editSpec()
      .addToVolumes(volumes: _*)
      .endSpec()
      .build()
  }

  def addHostAliases(hostAliasMap: Map[String, String]): PodExtenderFn = { pod =>
    // The map's keys are distinct, so each hostname gets exactly one HostAlias carrying that one
    // name.
    val hostAliases = hostAliasMap.map { case (hostname, ip) =>
      new HostAliasBuilder().withHostnames(hostname).withIp(ip).build()
    }.toSeq

    new PodBuilder(pod)
      .editSpec()
      .addToHostAliases(hostAliases: _*)
      .endSpec()
      .build()
  }

  private def addConfigMap(volume: String, configMap: String): PodEditSpec = { editSpec =>
    editSpec.addNewVolume()
      .withName(volume)
      .withNewConfigMap()
      .withName(configMap)
      .endConfigMap()
      .endVolume()
  }

  private def addSecret(volume: String, secret: String): PodEditSpec = { editSpec =>
    editSpec.addNewVolume()
      .withName(volume)
      .withNewSecret()
      .withSecretName(secret)
      .endSecret()
      .endVolume()
  }
}
