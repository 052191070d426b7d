package com.pelbevex.mr3.client

import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, ApplicationSubmissionContext}
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.common.{Logger, MR3Conf}

private[client] object AMYarnClient {
  val LOG = Logger(LoggerFactory.getLogger("client." + classOf[AMYarnClient].getSimpleName))
}

/**
 * FrameworkClient for master mode yarn. DAGAppMaster runs in a container launched by the YARN
 * ResourceManager, whose reports give the host, RPC port and ClientToAMToken of DAGAppMaster.
 */
private[client] class AMYarnClient(mr3Conf: MR3Conf) extends FrameworkClient {
  import AMYarnClient.LOG

  private[this] val yarnClient = new YarnClient(mr3Conf)

  override def start(): Unit = yarnClient.start()

  override def close(): Unit = yarnClient.close()

  override def createApplication(): ApplicationId = yarnClient.createApplication()

  override def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId =
    yarnClient.submitApplication(appSubmitContext)

  override def getApplicationReport(appId: ApplicationId): ApplicationReport =
    yarnClient.getApplicationReport(appId)

  override def killApplication(appId: ApplicationId): Unit = yarnClient.killApplication(appId)

  override def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler =
    new DAGClientRPC(appId, mr3Conf, this)

  override def destroyLocalApplication(appId: ApplicationId): Unit = {}

  /** Fails with MR3Exception if the ResourceManager does not know appId. */
  override def registerApplication(appId: ApplicationId): Unit = {
    val state = yarnClient.getApplicationReport(appId).getYarnApplicationState
    LOG.info(s"Registered Application $appId in state $state")
  }

  // A new attempt of DAGAppMaster may run on another host.
  override def canStopProxy(): Boolean = true
}
