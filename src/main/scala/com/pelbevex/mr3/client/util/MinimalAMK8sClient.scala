/*
 * Provides a Kubernetes application-master client whose only supported operation is building an
 * application report, which the remote DAG client can use to reach the application master.
 * Lifecycle, submission and kill methods throw MR3Exception. The client-to-AM token key is read
 * from the environment when the object is constructed, so a missing variable fails construction
 * before any call is made.
 */
package com.pelbevex.mr3.client.util

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants, MR3Exception}
import com.pelbevex.mr3.client.{AMK8sClient, RemoteDAGClientHandler}
import com.pelbevex.mr3.common.EnvironmentUtils

import org.apache.hadoop.yarn.api.records._

class MinimalAMK8sClient(mr3Conf: MR3Conf)
  extends AMK8sClient(mr3Conf) {

  // We assume that CLIENT_TO_AM_TOKEN_KEY_ENV_NAME be set.
  private[this] val clientToAmTokenKey: String = {
    val keyFromEnv = EnvironmentUtils.getEnvString(MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME)
    if (keyFromEnv.isEmpty) {
      throw new MR3Exception(s"${MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME} not found")
    }
    keyFromEnv.get
  }

  override def start(): Unit = throw new MR3Exception("Unimplemented")

  override def close(): Unit = throw new MR3Exception("Unimplemented")

  override def createApplication(): ApplicationId =
    throw new MR3Exception("Unimplemented")

  override def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId =
    throw new MR3Exception("Unimplemented")

  override def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    val report = getBaseApplicationReport(appId)

    // Any workerMode other than local, Kubernetes or YARN matches no case and raises a MatchError.
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        // Set ClientToAMToken and HostPort for AppMasterAddress
        report.setClientToAMToken(createClientToAmToken(appId, clientToAmTokenKey))
        val (amHost, amPort) = getAmHostPort(appId)
        report.setHost(amHost)
        report.setRpcPort(amPort)
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        // Do not fill any more fields.
    }
    // The state is set to RUNNING in every matched mode, whatever the base report held.
    report.setYarnApplicationState(YarnApplicationState.RUNNING)
    report
  }

  override def killApplication(appId: ApplicationId): Unit =
    // Killing through this client always fails with MR3Exception; the killDag command instead goes
    // through the DAG client's tryKillDag.
    throw new MR3Exception("Cannot kill from command-line")

  override def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler =
    throw new MR3Exception("Unimplemented")

  override def destroyLocalApplication(appId: ApplicationId): Unit =
    throw new MR3Exception("Unimplemented")

}
