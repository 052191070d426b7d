/*
 * Submits one DAG per call by creating a new YARN application for it, since the client refuses
 * session mode. submitDag runs under the instance lock, so submissions never overlap with start or
 * close. It obtains a fresh application ID and builds job credentials holding a session token made
 * for that ID. It then prepares local resources, submits the built context and returns a DAGClient
 * bound to a remote handler for the new application. Any exception on this path is rethrown
 * wrapped in an MR3Exception.
 */
package com.pelbevex.mr3.client

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.client.{DAGClient, MR3Client, MR3JobClient}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception}
import com.pelbevex.mr3.client.fs.ClientLocalResourceUtils
import com.pelbevex.mr3.common.security.TokenCache
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationId, LocalResource}

private[mr3] class MR3JobClientImpl(name: String, mr3Conf: MR3Conf)
  extends MR3ClientBase(mr3Conf) with MR3JobClient {

  // Construction fails with IllegalArgumentException when the configuration enables session mode.
  require(!mr3Conf.getAmSessionMode,
    s"MR3JobClient must start in non-session mode: ${MR3Conf.MR3_AM_SESSION_MODE}")

  /**
   * Holds the ID of the most recent successful submission; it is null before the first one and
   * overwritten by each later one.
   */
  private[this] var lastAppId: ApplicationId = _

  override def start(): Unit = synchronized {
    super.start()
    MR3Client.LOG.info(s"Starting MR3JobClient $name in non-session mode")
  }

  override def close(): Unit = synchronized {
    super.close()
  }

  override def submitDag(
    amLocalResources: Map[String, LocalResource],
    amCredentials: Option[Credentials],
    dagProto: DAGAPI.DAGProto
  ): DAGClient = synchronized {
    startApplication(amLocalResources, amCredentials, dagProto)
  }

  @throws[MR3Exception]
  private def startApplication(
    amLocalResources: Map[String, LocalResource],
    amCredentials: Option[Credentials],
    dagProto: DAGAPI.DAGProto
  ): DAGClient = {
    try {
      val newAppId: ApplicationId = frameworkClient.createApplication()
      MR3Client.LOG.info(s"Starting DAGAppMaster with ApplicationID $newAppId in non-session mode")

      val jobCredentials = new Credentials()
      // The token is derived from the new application's ID string, so no two submissions share a
      // token.
      val jobToken = ClientUtils.createSessionToken(newAppId.toString(), jobTokenSecretManager)
      TokenCache.setSessionToken(jobToken, jobCredentials)

      val (jobLocalResources, usingSingleArchive) = ClientLocalResourceUtils.setupLocalResourcesCredentials(
        mr3Conf, newAppId, jobCredentials)

      val appSubmitContextBuilder = new ApplicationSubmissionContextBuilder(
        name,
        newAppId,
        Some(dagProto),
        mr3Conf,
        amCredentials,
        amLocalResources,
        jobCredentials,
        jobLocalResources,
        usingSingleArchive
      )

      val appSubmitContext = appSubmitContextBuilder.build()

      frameworkClient.submitApplication(appSubmitContext)

      val appReport = frameworkClient.getApplicationReport(newAppId)
      MR3Client.LOG.info(s"URL to track MR3 DAGAppMaster: " + appReport.getTrackingUrl)
      MR3Client.LOG.info(s"Submitted DAG ${dagProto.getName} to MR3 with ApplicationID $newAppId")

      // Assigned only after submitApplication returns, so a failed submission leaves the previous
      // ID in place.
      lastAppId = newAppId
      val dagClientHandler = frameworkClient.createRemoteDagClientHandler(lastAppId)
      dagClientHandler.setupProxy()

      DAGClientImpl(
        lastAppId,
        mr3Conf,
        frameworkClient,
        dagClientHandler,
        None,
        true,
        acknowledgeExecutionContext
      )
    } catch {
      // Also catches MR3Exception, which therefore arrives wrapped inside another MR3Exception.
      case e: Exception =>
        throw new MR3Exception("MR3JobClient.submitDagApplication()", e)
    }
  }
}
