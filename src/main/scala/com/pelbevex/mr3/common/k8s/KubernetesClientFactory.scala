/*
 * Builds a fabric8 Kubernetes client from MR3Conf settings: API server URL, namespace,
 * service-account token file and CA certificate path. The resulting config disables websocket
 * pings, and the HTTP client's request dispatcher is replaced with one backed by a daemon cached
 * thread pool.
 */
package com.pelbevex.mr3.common.k8s

import java.io.File

import com.google.common.base.Charsets
import com.google.common.io.Files
import io.fabric8.kubernetes.client._
import io.fabric8.kubernetes.client.utils.HttpClientUtils
import okhttp3.Dispatcher

import com.pelbevex.mr3.api.common.MR3Conf
import com.pelbevex.mr3.common.Utils

private[mr3] object KubernetesClientFactory {
  val KUBERNETES_API_VERSION = "v1"

  /**
   * The token file is read eagerly, so a missing or unreadable file fails here with an IOException
   * before any client is built.
   */
  @throws[java.io.IOException]
  def createKubernetesClient(mr3Conf: MR3Conf): KubernetesClient = {
    val apiServerUrl = mr3Conf.getK8sApiServerUrl
    val namespace = mr3Conf.getK8sNamespace
    val serviceAccountTokenFile = mr3Conf.getK8sServiceAccountTokenPath
    val serviceAccountCaCertFile = mr3Conf.getK8sServiceAccountCaCertPath

    // Kubernetes config
    // create config from service account
    val config = new ConfigBuilder()
      .withApiVersion(KUBERNETES_API_VERSION)
      .withMasterUrl(apiServerUrl)
      .withNamespace(namespace)
      .withWebsocketPingInterval(0)
      .withCaCertFile(serviceAccountCaCertFile)
      .withOauthToken(Files.toString(new File(serviceAccountTokenFile), Charsets.UTF_8))
      .build

    // Kubernetes client (akin to connection pool)
    // the dispatcher runs on daemon threads
    val executionContext = Utils.newCachedThreadPool(
      s"DAGAppMaster-K8s", false, ugi = None, isDaemon = true)
    val dispatcher = new Dispatcher(executionContext)
    val baseHttpClient = HttpClientUtils.createHttpClient(config)
    // newBuilder keeps the base client's config-derived TLS and auth settings and swaps only the
    // dispatcher.
    val httpClientWithCustomDispatcher = baseHttpClient.newBuilder()
      .dispatcher(dispatcher)
      .build()

    new DefaultKubernetesClient(httpClientWithCustomDispatcher, config)
  }
}
