/*
 * Runs an MR3 application in session mode, where one application accepts many DAG submissions.
 * Either start() creates and submits a new application or connect() attaches to an existing one,
 * and each sets appId and dagClientHandler under the object's lock. The DAG and status methods
 * read both fields through getCurrentDagClientHandlerAppId, which fails before either call and
 * after close(). Shutdown either kills the AM Pod on Kubernetes, or asks the AM to stop and then
 * waits for it and cleans up.
 */
package com.pelbevex.mr3.client

import com.pelbevex.mr3.common.security.TokenCache
import com.pelbevex.mr3.api.client.{DAGClient, MR3Client, MR3SessionClient, SessionStatus}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception, MR3UncheckedException}
import com.pelbevex.mr3.client.fs.ClientLocalResourceUtils
import com.pelbevex.mr3.DAGAPI
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, LocalResource, LocalResourceType}
import coop.plausible.nx.UncheckedExceptions

import scala.util.Try

private[mr3] class MR3SessionClientImpl(
    name: String,
    mr3Conf: MR3Conf,
    initAmCredentials: Option[Credentials],
    initAmLocalResources: Map[String, LocalResource],
    additionalSessionCredentials: Option[Credentials],
    additionalSessionLocalResources: Map[String, LocalResource])
  extends MR3ClientBase(mr3Conf)
  with MR3SessionClient {

  // Checked at construction, so a configuration without session mode fails with
  // IllegalArgumentException before any client is started.
  require(mr3Conf.getAmSessionMode, s"MR3SessionClient must start in session mode: ${MR3Conf.MR3_AM_SESSION_MODE}")

  /**
   * appId and dagClientHandler stay null until start() or connect() succeeds, and guarded methods
   * test dagClientHandler for null to tell whether the client is running.
   */
  private[this] var appId: ApplicationId = null
  private[this] var dagClientHandler: RemoteDAGClientHandler = null
  private[this] var closed: Boolean = false

  override def start(): Unit = synchronized {
    // Because startApplication sets dagClientHandler, this also rejects start() after connect().
    require(dagClientHandler == null, "MR3SessionClient can be started only once")
    MR3Client.LOG.info(s"Starting MR3SessionClient ${name}")
    super.start()
    startApplication()
    assert(dagClientHandler != null)
  }

  override def close(): Unit = synchronized {
    require(dagClientHandler != null, "MR3SessionClient cannot be closed if not started")
    require(!closed, "MR3SessionClient can be closed only once")
    // closed is set only after the handler closes, so if handler.close() throws, closed stays
    // false.
    dagClientHandler.close()
    closed = true
    super.close()
    MR3Client.LOG.info(s"Closed MR3SessionClient ${name}")
  }

  def submitDag(
      amLocalResources: Map[String, LocalResource],
      amCredentials: Option[Credentials],
      dagProto: DAGAPI.DAGProto): DAGClient = {
    // Both values are taken together under the lock, and the rest of the submission runs without
    // holding it.
    val (currentDagClientHandler, currentAppId) = getCurrentDagClientHandlerAppId
    // The IOException is wrapped in the checked MR3Exception that callers of this client handle.
    val dagUserName = try {
      UserGroupInformation.getCurrentUser.getShortUserName
    } catch {
      case ex : java.io.IOException =>
        throw new MR3Exception("Failed to getCurrentUser()", ex)
    }

    // only LocalResources of type FILE are accepted
    amLocalResources.foreach {
      case (key, value) =>
        // A null type is rejected too, so a map with one ARCHIVE entry throws before anything is
        // sent to the AM.
        if (value.getType == null || !value.getType.equals(LocalResourceType.FILE)) {
          throw new MR3UncheckedException(s"LocalResourceType ${value.getType} in ${key} is not supported")
        }
    }

    MR3Client.LOG.info(s"Submitting DAG ${dagProto.getName} to Application ${currentAppId} as ${dagUserName}")
    val dagIdStr: String = currentDagClientHandler.submitDag(
      dagProto, dagUserName, amLocalResources, amCredentials)
    MR3Client.LOG.info(s"Created DAG with ${dagIdStr}")
    // The returned client shares this session's handler and is bound to the new DAG id.
    DAGClientImpl(currentAppId, mr3Conf, frameworkClient,
      currentDagClientHandler, Some(dagIdStr), false)
  }

  def connect(appId: ApplicationId): Unit = synchronized {
    require(dagClientHandler == null, "MR3SessionClient can connect to an existing Application only once")
    MR3Client.LOG.info(s"Connecting to Application ${appId}")
    // As in start(), the base client is started before frameworkClient is used.
    super.start()

    frameworkClient.registerApplication(appId)
    this.appId = appId
    dagClientHandler = frameworkClient.createRemoteDagClientHandler(appId)
    dagClientHandler.setupProxy()
    assert(dagClientHandler != null)
  }

  def getApplicationId: ApplicationId = synchronized {
    require(appId != null, "ApplicationID is available only after MR3SessionClient starts")
    appId
  }

  /**
   * Only the snapshot is taken under the lock, and the shutdown calls run outside it.
   */
  def shutdownAppMasterToTerminateApplication(): Unit = {
    val p = getCurrentDagClientHandlerAppId
    // on Kubernetes, the AM Pod is killed directly
    frameworkClient match {
      case frameworkClient: AMK8sClient =>
        MR3Client.LOG.info(s"shutdownAppMasterToTerminateApplication(): kill AM Pod for ${p._2}")
        frameworkClient.shutdownAppMasterPod(p._2)
      case _ =>
        p._1.shutdownAppMasterToTerminateApplication()
        // Outside Kubernetes, the AM is first asked to stop, then the latch is awaited, and only
        // then is the local application destroyed.
        frameworkClient.waitAmCountDownLatch(p._2)
        frameworkClient.destroyLocalApplication(p._2)
    }
  }

  def getAllDags(): List[String] = {
    getCurrentDagClientHandlerAppId._1.getAllDags()
  }

  def getSessionStatus(): SessionStatus.Value = {
    getCurrentDagClientHandlerAppId._1.getSessionStatus()
  }

  private def getCurrentDagClientHandlerAppId: (RemoteDAGClientHandler, ApplicationId) = synchronized {
    require(dagClientHandler != null && !closed, s"MR3SessionClient ${name} not running")
    (dagClientHandler, appId)
  }

  @UncheckedExceptions
  def getApplicationReport(): Option[ApplicationReport] = {
    val p = getCurrentDagClientHandlerAppId
    // Any exception from the report lookup becomes None instead of propagating.
    Try(frameworkClient.getApplicationReport(p._2)).toOption
  }

  def getNumContainerWorkers(taskMemoryInMb: Int): Int =
    getCurrentDagClientHandlerAppId._1.getNumContainerWorkers(taskMemoryInMb)

  @throws[MR3Exception]
  private def startApplication(): Unit = {
    try {
      // newAppId is shared between finalSessionLocalResources and appSubmitContext
      val newAppId = frameworkClient.createApplication()
      MR3Client.LOG.info(s"Starting DAGAppMaster with ApplicationID ${newAppId} in session mode")
      // setup LocalResources and Credentials for Application
      val sessionCredentials = new Credentials
      val sessionToken = ClientUtils.createSessionToken(
        newAppId.toString, jobTokenSecretManager)
      TokenCache.setSessionToken(sessionToken, sessionCredentials)
      val (sessionLocalResources, usingSingleArchive) =
        ClientLocalResourceUtils.setupLocalResourcesCredentials(mr3Conf, newAppId, sessionCredentials)

      // The additional credentials are merged into the set that already holds the session token.
      additionalSessionCredentials.foreach {
        sessionCredentials.mergeAll(_)
      }
      // On a duplicate key, Map ++ keeps the right-hand value, so an additional resource replaces
      // a same-named session resource.
      val finalSessionLocalResources = sessionLocalResources ++ additionalSessionLocalResources

      val appSubmitContextBuilder =
        new ApplicationSubmissionContextBuilder(
          name,
          newAppId,
          None,
          mr3Conf,
          initAmCredentials,
          initAmLocalResources,
          sessionCredentials,
          finalSessionLocalResources,
          usingSingleArchive)

      val appSubmitContext = appSubmitContextBuilder.build()
      frameworkClient.submitApplication(appSubmitContext)

      val appReport = frameworkClient.getApplicationReport(newAppId)
      MR3Client.LOG.info("URL to track MR3 DAGAppMaster: " + appReport.getTrackingUrl)

      // postpone assigning to appId and dagClientHandler until ApplicationSubmissionContext is submitted
      appId = newAppId
      dagClientHandler = frameworkClient.createRemoteDagClientHandler(appId)
      dagClientHandler.setupProxy()
    } catch {
      // Every failure, including unchecked ones, leaves as an MR3Exception with the cause
      // attached.
      case ex: Exception =>
        throw new MR3Exception(s"MR3SessionClient.startApplication()", ex)
    }
  }
}
