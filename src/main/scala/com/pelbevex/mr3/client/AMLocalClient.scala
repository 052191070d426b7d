/*
 * Prepares an MR3 application master that runs on the client's own node, either with no cluster or
 * as an unmanaged YARN application. AMLocalClient branches on the configured worker mode. In local
 * and Kubernetes modes it invents application IDs and reports without contacting any cluster. In
 * YARN mode it submits through YarnClient, polls until the attempt is launched, and returns the
 * AM-RM token as credentials. LocalDAGAppMasterBuilder takes the submission context and those
 * credentials; init() must run before build(), because build() reads the fields that init() fills.
 */
package com.pelbevex.mr3.client

import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.sys.process._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.security.token.SecretManager
import org.apache.hadoop.util.Shell
import org.apache.hadoop.yarn.api.protocolrecords.GetNewApplicationResponse
import org.apache.hadoop.yarn.api.records.{ApplicationAttemptId, ApplicationId, ApplicationReport, ApplicationSubmissionContext, ContainerId, LocalResource, Token, YarnApplicationAttemptState, YarnApplicationState}
import org.apache.hadoop.yarn.client.api.YarnClientApplication
import org.apache.hadoop.yarn.security.client.{ClientToAMTokenIdentifier, ClientToAMTokenSecretManager}
import org.apache.hadoop.yarn.util.{Clock, MonotonicClock, Records}

import com.pelbevex.mr3.{BuildInfo, MR3Runtime}
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception}
import com.pelbevex.mr3.common.{CommonUtils, SyncHandling}
import com.pelbevex.mr3.master.{DAGAppMaster, DAGAppMasterEvent}
import com.pelbevex.mr3.common.fs.{FSUtils, Localize}

/**
 * Companion object holding the logger shared by both classes in this file, named with a "client."
 * prefix.
 */
private[client] object AMLocalClient {
  val LOG = Logger(org.slf4j.LoggerFactory.getLogger("client." + getClass.getSimpleName))
}

/** AMLocalClient contains code that must be executed by a client running on the same node as a launched DAGAppMaster.
  *
  * [tasks performed by a client running on the same node as a launched DAGAppMaster]
  * (1) createApplication(): creates and returns an application ID.
  * (2) submitBaseApplication(): submits an application for an application ID.
  * (3) createClientToAmToken(): creates a client-to-AM token
  * (4) getBaseApplicationReport(): returns an application report for an application ID.
  * (5) killYarnApplication(): kills an application for an application ID.
  */
private[client] abstract class AMLocalClient(mr3Conf: MR3Conf) extends FrameworkClient {

  import AMLocalClient._

  /**
   * Every mode branch below matches only these three constants, so any other value raises a
   * MatchError while yarnClient is being initialized.
   */
  protected[this] val workerMode = mr3Conf.getAmWorkerMode

  /**
   * A YarnClient exists only in YARN mode, and the YARN-only helpers call yarnClient.get, so they
   * must be reached only from YARN branches.
   */
  private[this] val yarnClient: Option[YarnClient] = workerMode match {
    case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
      None
    case MR3Constants.MR3_WORKER_MODE_YARN =>
      Some(new YarnClient(mr3Conf))
  }

  /**
   * Fixed at construction, so it is the same in every ID this instance creates; appAttemptNumber
   * supplies the part that differs between them.
   */
  private[this] val timeStamp: Long = System.currentTimeMillis()
  private[this] var appAttemptNumber = 0

  /**
   * Does nothing unless a YarnClient exists, and the same holds for close().
   */
  override def start(): Unit = {
    yarnClient.foreach(_.start())
  }

  override def close(): Unit = {
    yarnClient.foreach(_.close())
  }

  /**
   * Local and Kubernetes modes build the ID in-process; YARN mode asks the ResourceManager for
   * one.
   */
  override def createApplication(): ApplicationId = {
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        createLocalYarnClientApplication()
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        yarnClient.get.createApplication()
    }
  }

  /** Kills an application through YarnClient, if one is in use. */
  @throws[MR3Exception]
  protected def killYarnApplication(appId: ApplicationId): Unit = {
    yarnClient.foreach(_.killApplication(appId))
  }

  /**
   * In local and Kubernetes modes the context must already carry its ID, for example from
   * createApplication(), and no credentials are returned. In YARN mode the AM-RM token is fetched
   * only after the attempt reaches LAUNCHED.
   */
  @throws[InterruptedException]
  @throws[MR3Exception]
  protected def submitBaseApplication(appSubmitContext: ApplicationSubmissionContext): (ApplicationId, Option[Credentials]) = {
    workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        (appSubmitContext.getApplicationId, None)
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        val appId = submitUnmanagedApplication(appSubmitContext)
        waitUntilApplicationAttemptLaunched(appId)
        val amRmCredentials = getAmRmCredentials(appId)
        (appId, Some(amRmCredentials))
    }
  }

  /** Returns an application report for an application ID.
    * We do not actually connect to DAGAppMaster.
    */
  @throws[MR3Exception]
  protected def getBaseApplicationReport(appId: ApplicationId): ApplicationReport = {
    // Local and Kubernetes modes return a fresh record that holds only the ID; every field set
    // below is then overwritten in both modes.
    val appReport: ApplicationReport = workerMode match {
      case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES =>
        val localReport = Records.newRecord(classOf[ApplicationReport])
        localReport.setApplicationId(appId)
        localReport
      case MR3Constants.MR3_WORKER_MODE_YARN =>
        yarnClient.get.getApplicationReport(appId)
    }
    val diagnostics = List.empty[String]
    // Passes the string of an empty Scala List, which is "List()", not an empty string.
    appReport.setDiagnostics(diagnostics.toString())
    appReport.setTrackingUrl("N/A")
    appReport.setFinishTime(0)
    appReport.setApplicationResourceUsageReport(null)
    appReport.setOriginalTrackingUrl("N/A")
    // Clears the AM-RM token so the returned report never carries it to the caller.
    appReport.setAMRMToken(null)
    appReport
  }

  @throws[IOException]
  @throws[SecretManager.InvalidToken]
  protected def createClientToAmToken(appId: ApplicationId, clientToAmTokenKey: String): Token = {
    // Attempt number 0 matches the attempt ID that LocalDAGAppMasterBuilder gives the master, so a
    // secret manager built from the same key derives the same password.
    val appAttemptId = ApplicationAttemptId.newInstance(appId, 0)
    val client = UserGroupInformation.getCurrentUser.getUserName  // use the current user instead of loginUser

    // create a client-to-AM token
    val identifier = new ClientToAMTokenIdentifier(appAttemptId, client)
    // The key string is turned into bytes with the platform default charset.
    val secretManager = new ClientToAMTokenSecretManager(appAttemptId, clientToAmTokenKey.getBytes)
    val password = secretManager.retrievePassword(identifier)

    val kind = ClientToAMTokenIdentifier.KIND_NAME.toString
    Token.newInstance(identifier.getBytes, kind, password, "")
  }

  //
  // from now on, private methods
  //

  private def createLocalYarnClientApplication(): ApplicationId = {
    // see YarnClientImpl::getNewApplication()
    appAttemptNumber += 1
    // The cluster-timestamp part comes from the pid and start time; the counter keeps successive
    // IDs from this instance distinct.
    val appId = ApplicationId.newInstance(getPidTimeStamp, appAttemptNumber)

    // see YarnClientImpl::submitApplication()
    val newAppResponse = Records.newRecord(classOf[GetNewApplicationResponse])
    newAppResponse.setApplicationId(appId)
    val appSubmitContext = Records.newRecord(classOf[ApplicationSubmissionContext])
    appSubmitContext.setApplicationId(appId)
    // Wraps the records the way a real YarnClient would; the ID read back is the appId set on
    // newAppResponse.
    val app = new YarnClientApplication(newAppResponse, appSubmitContext)
    val appId2 = app.getNewApplicationResponse.getApplicationId
    appId2
  }

  /**
   * Combines a pid prefix with the millisecond start time into one Long. For example,
   * Long.MaxValue has 19 digits, so maxLength is 18; with a 13-digit timeStamp, prefixLength is 5.
   * A pid of "1234567" is cut to "12345", giving 18 digits. A pid of "4321" is kept whole, giving
   * 17 digits.
   */
  private def getPidTimeStamp: Long = {
    // Shell.getProcessId() works only if Shell.LINUX is true
    // However, java.lang.management.ManagementFactory.getRuntimeMXBean().getName() is unreliable as it may fail to return pid
    // So use 'echo $PPID' to get the pid of the process running 'java'.
    // It works as $PPID is a shell variable storing the pid of the parent process.

    // MAX_VALUE = 9,223,372,036,854,775,807 (19 digits)

    val pid =
      if (Shell.LINUX) Seq("sh", "-c", "echo $PPID").!!.trim()
      else Math.abs(UUID.randomUUID().getLeastSignificantBits).toString

    // Keeping one digit below Long.MaxValue's length means any digit string fits in a Long,
    // whatever its leading digits.
    val maxLength = Long.MaxValue.toString.length - 1
    val prefixLength = maxLength - timeStamp.toString.length
    val prefix = pid.substring(0, Math.min(prefixLength, pid.length()))
    val pidTimeStamp = prefix + timeStamp.toString
    // The substring above already caps the length, so this holds whenever the pid prefix is
    // shorter than the room left.
    assert(pidTimeStamp.length <= maxLength, pidTimeStamp)

    pidTimeStamp.toLong
  }

  @throws[MR3Exception]
  private def submitUnmanagedApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    // Marks the AM as unmanaged, so YARN launches no AM container and the master runs in this
    // process instead.
    appSubmitContext.setUnmanagedAM(true)
    yarnClient.get.submitApplication(appSubmitContext)
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  private def waitUntilApplicationAttemptLaunched(appId: ApplicationId): Unit = {
    assert(yarnClient.nonEmpty)
    // ACCEPTED is the only success. The terminal states are listed so that polling stops for an
    // application that ends before acceptance; such a state is then reported by the exception
    // below.
    val expectedYarnApplicationStates = Seq(YarnApplicationState.ACCEPTED, YarnApplicationState.FINISHED,
                                            YarnApplicationState.FAILED, YarnApplicationState.KILLED)
    val yarnApplicationState = waitForYarnApplicationState(appId, expectedYarnApplicationStates)
    if (yarnApplicationState != YarnApplicationState.ACCEPTED) {
      throw new MR3Exception(s"Current state = $yarnApplicationState, expected states: $expectedYarnApplicationStates")
    }
    // The attempt ID is taken from a fresh report after acceptance, because the attempt to wait on
    // is the current one.
    val appAttemptId = yarnClient.get.getApplicationReport(appId).getCurrentApplicationAttemptId
    waitUntilLaunchedAfterAccepted(appAttemptId)
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  private def waitForYarnApplicationState(appId: ApplicationId, expectedStates: Seq[YarnApplicationState]): YarnApplicationState = {

    @throws[MR3Exception]
    def getState(): YarnApplicationState = {
      yarnClient.get.getApplicationReport(appId).getYarnApplicationState
    }

    assert(yarnClient.nonEmpty)
    var state = getState()
    // Polls every 100 ms with no timeout; only a matching state, an interrupt, or a failing report
    // call ends the loop.
    while (!expectedStates.contains(state)) {
      LOG.info(s"YarnApplicationState of $appId is $state")
      Thread.sleep((100 millis).toMillis)
      state = getState()
    }
    LOG.info(s"YarnApplicationState of $appId is $state")
    state
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  private def waitUntilLaunchedAfterAccepted(appAttemptId: ApplicationAttemptId): Unit = {

    @throws[MR3Exception]
    def getState(): YarnApplicationAttemptState = {
      yarnClient.get.getApplicationAttemptReport(appAttemptId).getYarnApplicationAttemptState
    }

    assert(yarnClient.nonEmpty)
    var state = getState()
    // Only LAUNCHED ends this loop; no other attempt state stops it.
    while (state != YarnApplicationAttemptState.LAUNCHED) {
      LOG.info(s"YarnApplicationAttemptState of $appAttemptId is $state")
      Thread.sleep((100 millis).toMillis)
      state = getState()
    }
    LOG.info(s"YarnApplicationAttemptState of $appAttemptId is $state")
  }

  @throws[MR3Exception]
  private def getAmRmCredentials(appId: ApplicationId): Credentials = {
    val amRmToken = yarnClient.get.getAMRMToken(appId)
    // A null token is turned into an MR3Exception rather than returned as empty credentials.
    if (amRmToken == null) {
      LOG.error(s"Failed to get AMRMToken when using a secure cluster")
      throw new MR3Exception(s"Failed to get AMRMToken when using a secure cluster")
    }
    val amRmCredentials = new Credentials()
    // The token is stored under its own service name as the alias.
    amRmCredentials.addToken(amRmToken.getService, amRmToken)
    amRmCredentials
  }
}

/**
 * Collects everything a DAGAppMaster needs. The mutable fields stay at their null or zero defaults
 * until init() succeeds.
 */
private[client] class LocalDAGAppMasterBuilder(val appSubmitContext: ApplicationSubmissionContext, amRmCredentials: Option[Credentials], mr3Conf: MR3Conf) {

  import AMLocalClient._

  var conf: Configuration = _
  var nodeHost: String = _
  var appId: ApplicationId = _
  var appAttemptId: ApplicationAttemptId = _
  var containerId: ContainerId = _
  var clock: Clock = _
  var appSubmitTime: Long = _
  var sessionMode: Boolean = _
  var workingDir: String = _
  var localDir: String = _
  var logDir: String = _
  var localResources: Map[String, LocalResource] = _
  var jobUserName: String = _
  var amCredentials: Credentials = _

  @throws[MR3Exception]
  def init(): Unit = {
    try {
      conf = mr3Conf.toHadoopConf
      nodeHost = InetAddress.getLocalHost.getHostName
      appId = appSubmitContext.getApplicationId
      // Attempt 0 and container 0 are fixed, since this master is launched once, locally.
      appAttemptId = ApplicationAttemptId.newInstance(appId, 0)
      containerId = ContainerId.newContainerId(appAttemptId, 0)
      clock = new MonotonicClock
      appSubmitTime = clock.getTime()
      sessionMode = mr3Conf.getAmSessionMode

      {
        // create local working directory
        val baseAmLocalWorkingDir = mr3Conf.getAmLocalWorkingDir
        // Subdirectories named after appId keep different applications apart under the same base
        // directories.
        val amLocalWorkingDir = new Path(baseAmLocalWorkingDir, appId.toString)
        workingDir = FSUtils.createLocalFsDir(conf, amLocalWorkingDir).toString
        LOG.info("Created working directory: " + workingDir)

        val localDirPath = new Path(workingDir, MR3Constants.MR3_LOCAL_SUB_DIR)
        localDir = FSUtils.createLocalFsDir(conf, localDirPath).toString
        LOG.info("Created local directory: " + localDir)

        val baseAmLocalLogDir = mr3Conf.getAmLocalLogDir
        val amLocalLogDir = new Path(baseAmLocalLogDir, appId.toString)
        logDir = FSUtils.createLocalFsDir(conf, amLocalLogDir).toString
        LOG.info("Created log directory: " + logDir)
      }

      // localizes the LocalResources of the AM container into the working directory
      localResources = appSubmitContext.getAMContainerSpec.getLocalResources.asScala.toMap
      // overwrite = true lets resources already in the working directory be replaced instead of
      // failing.
      Localize.localizeLocalResources(conf, UserGroupInformation.getCurrentUser, workingDir, localResources,
        overwrite = true)

      jobUserName = UserGroupInformation.getCurrentUser.getShortUserName

      // A context without tokens gives empty credentials; otherwise the serialized bytes in the
      // buffer's backing array are decoded.
      val tokens: ByteBuffer = appSubmitContext.getAMContainerSpec.getTokens
      amCredentials =
        if (tokens == null) new Credentials()
        else CommonUtils.convertBytesToCredentials(tokens.array())

      // In YARN mode the AM-RM token is added on top of the submitted tokens.
      amRmCredentials.foreach(amCredentials.addAll)
    } catch {
      // Any failure, including directory creation or localization, is logged and rethrown as
      // MR3Exception with the cause attached.
      case ex: Exception =>
        LOG.error("Error in init()", ex)
        throw new MR3Exception("Failed to init()", ex)
    }
  }

  @throws[IOException]
  def build(): DAGAppMaster = {
    // Depends on init() having set localDir, logDir and the other fields; calling it first would
    // pass nulls.
    MR3Runtime.env.initializeLocalDirs(mr3Conf, Array(localDir))
    new DAGAppMaster(
      nodeHost,
      0,
      appAttemptId,
      clock,
      appSubmitTime,
      sessionMode,
      workingDir,
      Array(localDir),
      Array(logDir),
      BuildInfo.version,
      jobUserName,
      amCredentials,
      None,
      false,
      mr3Conf) with SyncHandling[DAGAppMasterEvent]
  }
}
