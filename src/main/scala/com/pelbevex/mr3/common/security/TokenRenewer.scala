/*
 * Periodically refreshes HDFS and Hive delegation tokens held by a base UGI, by extra UGIs and by
 * extra Credentials objects. The companion object decides which tokens count as renewable and
 * reads the configured renewal intervals. The abstract class submits a loop to the given executor.
 * On each round the loop asks renewTokensIfExpired how long until the earliest token set is due,
 * then sleeps that long, until stop or an interrupt. When a set is due, new Credentials come from
 * the subclass's defaultRenewStrategy and are merged into every renewable UGI and Credentials.
 * Subclasses supply tokenLifeTime and defaultRenewStrategy.
 */
package com.pelbevex.mr3.common.security

import java.io.{ByteArrayInputStream, DataInputStream, IOException}
import java.security.PrivilegedExceptionAction
import java.util.{Comparator, Arrays => JArrays}

import scala.collection.JavaConverters._
import scala.concurrent.duration.{Duration, _}
import scala.concurrent.ExecutionContextExecutorService

import org.apache.hadoop.fs.{FileStatus, FileSystem, Path, PathFilter}
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier
import org.apache.hadoop.io.Text
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.security.token.Token

import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants}
import com.pelbevex.mr3.common.fs.StagingDirUtils

private[mr3] object TokenRenewer {
  val LOG = Logger(org.slf4j.LoggerFactory.getLogger(TokenRenewer.getClass.getSimpleName))

  type RenewStrategy = () => Credentials

  val HIVE_DELEGATION_KIND = new Text("HIVE_DELEGATION_TOKEN")

  /**
   * Only the HDFS delegation kind and the Hive kind count as renewable; every check below ignores
   * tokens of any other kind.
   */
  def isRenewableToken(token: Token[_]): Boolean = {
    token.getKind == DelegationTokenIdentifier.HDFS_DELEGATION_KIND ||
        token.getKind == HIVE_DELEGATION_KIND
  }

  /**
   * True if at least one token is renewable, so an empty Credentials gives false.
   */
  def isRenewable(credentials: Credentials): Boolean = {
    credentials.getAllTokens.asScala.exists(isRenewableToken)
  }

  val confHdfsTokenRenewalInterval = "dfs.namenode.delegation.token.renew-interval"
  val confHiveTokenRenewalInterval = "hive.cluster.delegation.token.renew-interval"

  def getHdfsTokenRenewalInterval(mr3Conf: MR3Conf): Option[Duration] = {
    // The value is read as milliseconds, so "3600000" becomes 1 hour; a non-numeric value makes
    // toLong throw NumberFormatException.
    mr3Conf.getOption(confHdfsTokenRenewalInterval).map(_.toLong.millis)
  }

  def getHiveTokenRenewalInterval(mr3Conf: MR3Conf): Option[Duration] = {
    mr3Conf.getOption(confHiveTokenRenewalInterval).map(_.toLong.millis)
  }
}

/**
 * A class for renewing HDFS and Hive delegation tokens periodically.
 *
 * @param baseUgi           UGI for the current user
 * @param mr3Conf           MR3Conf
 * @param getAdditionalUgis get additional UGIs so that we can add new Credentials to them as well
 */
private[mr3] abstract class TokenRenewer(
    baseUgi: UserGroupInformation,
    appIdStr: String,
    mr3Conf: MR3Conf,
    executionContext: ExecutionContextExecutorService,
    getAdditionalUgis: () => List[UserGroupInformation],
    additionalCredentials: List[Credentials],
    keytabPath: String) {

  /**
   * Created once and shared by every method; initialize changes it in place, so that call must
   * come before the renew path reads it.
   */
  protected val conf = mr3Conf.createHadoopConf
  /**
   * Used together with keytabPath when loginFromKeytab logs in again.
   */
  private[this] val principal = mr3Conf.getPrincipal

  /**
   * A negative configured value is clamped to zero; with zero, the loop falls back to the
   * 60-second after-expiry sleep.
   */
  private[this] val tokenRenewalRetryInterval: Duration = mr3Conf.getTokenRenewalRetryInterval.max(0).millis
  private[this] val tokenRenewalRetryIntervalAfterExpiry: Duration = 60.seconds

  /**
   * Smallest interval among the enabled token kinds, e.g. HDFS 86400000 ms and Hive 3600000 ms
   * give 1 hour; it is zero if neither kind is enabled. The asserts fail when an enabled kind has
   * no interval key in mr3Conf.
   */
  protected val tokenRenewalInterval: Duration = {
    var minInterval: Long = 0
    if (mr3Conf.getTokenRenewalHdfsEnabled) {
      val hdfsTokenRenewalInterval = TokenRenewer.getHdfsTokenRenewalInterval(mr3Conf)
      assert(hdfsTokenRenewalInterval.isDefined)
      minInterval = hdfsTokenRenewalInterval.get.toMillis
    }
    if (mr3Conf.getTokenRenewalHiveEnabled) {
      val hiveTokenRenewalInterval = TokenRenewer.getHiveTokenRenewalInterval(mr3Conf)
      assert(hiveTokenRenewalInterval.isDefined)
      minInterval =
        if (mr3Conf.getTokenRenewalHdfsEnabled) minInterval.min(hiveTokenRenewalInterval.get.toMillis)
        else hiveTokenRenewalInterval.get.toMillis
    }
    minInterval.millis
  }

  /**
   * Clamped into the range 0.0 to 1.0.
   */
  protected val tokenRenewalFraction: Double = mr3Conf.getTokenRenewalFraction.max(0.0).min(1.0)

  /**
   * Volatile because stop() writes it from a caller thread while the loop thread reads it; the
   * loop's interrupt handler also sets it.
   */
  @volatile private[this] var stopped: Boolean = false

  /**
   * Volatile because setCredentialsFromAmTokenRenewer writes it on a caller thread and the renew
   * path reads it when credentials are passed via memory.
   */
  @volatile private[this] var latestCredentialsFromAmTokenRenewer: Credentials = new Credentials()

  // should be defined by the subclasses
  protected def tokenLifeTime: Duration

  /**
   * Invoked each time a renewal is due. tryGetNewRenewableCredentials turns an IOException or
   * ReflectiveOperationException into None, but an InterruptedException reaches the loop.
   */
  @throws[InterruptedException]
  @throws[IOException]
  @throws[ReflectiveOperationException]
  protected def defaultRenewStrategy: TokenRenewer.RenewStrategy

  //
  // public interface
  ///////////////////////////////////////////////////////////////////////////////////////////////

  def initialize(): Unit = {
    // disable caching so that the renewer can always get a new FileSystem object
    conf.setBoolean("fs.hdfs.impl.disable.cache", true)
  }

  /**
   * A zero or negative lifetime would make every token look due at once, so the loop is not
   * submitted at all.
   */
  def start(): Unit = {
    if (tokenLifeTime > Duration.Zero) {
      executionContext.submit(tokenRenewerRunnable)
      TokenRenewer.LOG.info("TokenRenewer started")
    } else {
      TokenRenewer.LOG.warn(s"TokenRenewer did not start because of invalid token lifetime: $tokenLifeTime")
    }
  }

  /**
   * The flag is only checked at the top of each round, so a sleeping loop ends when its current
   * sleep ends.
   */
  def stop(): Unit = {
    stopped = true
  }

  /**
   * Replaces the previous Credentials rather than merging into them.
   */
  def setCredentialsFromAmTokenRenewer(newCredentials: Credentials): Unit = {
    TokenRenewer.LOG.info("Setting latestCredentialsFromAmTokenRenewer")
    latestCredentialsFromAmTokenRenewer = newCredentials
  }

  //
  // Get new Credentials periodically
  ////////////////////////////////////////////////////////////////////////////////////////

  private def tokenRenewerRunnable: Runnable = {
    new Runnable() {
      override def run(): Unit = {
        // A zero or negative result means renewal failed to produce a later time, so the loop
        // waits a fixed 60 seconds instead of spinning.
        while (!stopped) {
          try {
            val remainingTime = renewTokensIfExpired()
            if (remainingTime > Duration.Zero) {
              TokenRenewer.LOG.info(s"Scheduling next token renewal in $remainingTime")
              Thread.sleep(remainingTime.toMillis)
            } else {
              // do not want busy-wait in any case
              TokenRenewer.LOG.warn(s"Token has expired, retrying in $tokenRenewalRetryIntervalAfterExpiry")
              Thread.sleep(tokenRenewalRetryIntervalAfterExpiry.toMillis)
            }
          } catch {
            // An interrupt during a sleep or a renewal ends the loop by setting stopped.
            case _: InterruptedException =>
              TokenRenewer.LOG.warn("TokenRenewer is interrupted")
              stopped = true
          }
        }
        TokenRenewer.LOG.info("TokenRenewer stopped")
      }
    }
  }

  // try to renew Credentials; return time to next token renewal
  @throws[InterruptedException]
  private def renewTokensIfExpired(): Duration = {
    // Evaluated again after a renewal, so UGIs returned by getAdditionalUgis at that moment also
    // receive the new Credentials.
    def getRenewableUgis(): List[UserGroupInformation] = {
      (baseUgi +: getAdditionalUgis()).filter(ugi => TokenRenewer.isRenewable(ugi.getCredentials))
    }

    val additionalRenewableCredentials = additionalCredentials.filter(TokenRenewer.isRenewable)
    val allRenewableCredentials =
        getRenewableUgis().map(_.getCredentials) ++ additionalRenewableCredentials

    if (allRenewableCredentials.nonEmpty) {
      TokenRenewer.LOG.info("renewTokensIfExpired() trying to renew Credentials: " +
                  allRenewableCredentials.length)
      // it is possible that different Credentials have different renewal schedules
      val (minRemainingTime, minCredentials) =
        getMinRemainingTimeCredentials(allRenewableCredentials)

      // Positive means nothing is due yet; the loop sleeps until the earliest set needs renewal.
      if (minRemainingTime > Duration.Zero) {
        TokenRenewer.LOG.info(s"no need to renew tokens: minimal remaining time = $minRemainingTime")
        minRemainingTime
      } else {
        // minRemainingTime <= 0 so it's time to renew tokens
        val newCredentialsOpt = tryGetNewRenewableCredentials(
          minCredentials, Some(defaultRenewStrategy))
        // New Credentials are merged into each renewable holder, and the next wake-up is computed
        // from the new tokens' issue date.
        val nextTimeToRenew: Option[Duration] =
          if (newCredentialsOpt.isDefined) {
            val credentials = newCredentialsOpt.get
            getRenewableUgis().foreach(_.addCredentials(credentials))
            additionalRenewableCredentials.foreach(_.addAll(credentials))
            Some(getRemainingTimeToNextTokenRenewal(credentials))
          } else {
            None
          }
        // Without new Credentials, the stale set's remaining time is usually still zero or less,
        // so the loop retries after 60 seconds.
        nextTimeToRenew.getOrElse {
          TokenRenewer.LOG.warn("tryGetNewCredentials() returns no new Credentials, so do not update")
          getRemainingTimeToNextTokenRenewal(minCredentials)
        }
      }
    } else {
      TokenRenewer.LOG.warn("No Credentials are renewable")
      // The retry interval is returned; if it was clamped to zero, the loop sleeps the
      // after-expiry interval instead.
      tokenRenewalRetryInterval
    }
  }

  // return (minimum of remaining time, Credentials that has given that minimum remaining time)
  private def getMinRemainingTimeCredentials(allCredentials: List[Credentials])
    : (Duration, Credentials) = {
    // The caller guarantees a non-empty list, since minBy throws on an empty one; on ties, the
    // first Credentials wins.
    allCredentials.map(credentials => {
      (getRemainingTimeToNextTokenRenewal(credentials), credentials)
    }).minBy(_._1)
  }

  // return None if there is no need to update Credentials
  @throws[InterruptedException]
  def tryGetNewRenewableCredentials(
      currentCredentials: Credentials,
      renewStrategyOpt: Option[TokenRenewer.RenewStrategy]): Option[Credentials] = {
    try {
      // The renewability check comes first, because getRemainingTimeToNextTokenRenewal asserts it.
      if (TokenRenewer.isRenewable(currentCredentials)) {  // need at least one renewable token
        val currentRemainingTime = getRemainingTimeToNextTokenRenewal(currentCredentials)
        if (currentRemainingTime > Duration.Zero) {
          TokenRenewer.LOG.info(s"tryGetNewCredentials() returns None: remaining time = $currentRemainingTime")
          None
        } else {
          TokenRenewer.LOG.warn(s"Credentials should have been renewed earlier at " +
                      s"$currentRemainingTime, so renew now")

          // Without a strategy, the fallback takes the Credentials handed over by the AM token
          // renewer, either from memory or from the staging directory.
          val renewStrategy = renewStrategyOpt getOrElse {
            () => obtainLatestCredentialsFromAmTokenRenewer()
          }
          val newCredentials = renewStrategy()

          // New Credentials without any renewable token are discarded, so the caller keeps the
          // current ones.
          if (TokenRenewer.isRenewable(newCredentials)) {
            TokenRenewer.LOG.info("Obtained renewable Credentials: " + newCredentials.getAllTokens)
            Some(newCredentials)
          } else {
            // we do not want this to happen, but we cannot throw an exception here
            TokenRenewer.LOG.warn("New Credentials is not renewable: " + newCredentials.getAllTokens)
            None
          }
        }
      } else {
        TokenRenewer.LOG.warn("No Tokens in currentCredentials are renewable: " +
                    currentCredentials.getAllTokens)
        None
      }
    } catch {
      // Only these failures are caught and turned into None; an InterruptedException propagates to
      // the loop, which stops.
      case e @ (_: IOException | _: ReflectiveOperationException) =>
        // just logging the exception
        TokenRenewer.LOG.error("tryGetNewCredentials() failed to get new Credentials", e)
        None
    }
  }

  /**
   * Computes the remaining time as issue date plus tokenLifeTime minus now. For example, with an
   * issue date of 1,000,000 ms and a lifetime of 600,000 ms, a current time of 1,500,000 ms leaves
   * 100,000 ms, while 1,700,000 ms gives -100,000 ms and triggers renewal. Only the first
   * renewable token decides, and Hive tokens are parsed with the HDFS identifier type too. If the
   * identifier cannot be read, the retry interval is returned.
   */
  private def getRemainingTimeToNextTokenRenewal(credentials: Credentials): Duration = {
    assert(TokenRenewer.isRenewable(credentials))
    val tokenToRenew =
        credentials.getAllTokens.asScala.find(TokenRenewer.isRenewableToken).get  // using first renewable token
    try {
      val tokenIdentifier = new DelegationTokenIdentifier()
      tokenIdentifier.readFields(new DataInputStream(new ByteArrayInputStream(tokenToRenew.getIdentifier())))
      val tokenIssueTime = tokenIdentifier.getIssueDate.millis
      // It is safe to assume that nextTokenRenewalTime does not overflow.
      val nextTokenRenewalTime = tokenIssueTime + tokenLifeTime
      nextTokenRenewalTime - System.currentTimeMillis.millis
    } catch {
      case _: IOException =>
        TokenRenewer.LOG.warn("Failed to read Token, returning a default interval: " + tokenRenewalRetryInterval)
        tokenRenewalRetryInterval
    }
  }

  @throws[InterruptedException]
  @throws[IOException]
  protected def obtainLatestCredentialsFromAmTokenRenewer(): Credentials = {
    // The configuration chooses between the copy pushed through setCredentialsFromAmTokenRenewer
    // and the newest credentials file in the system staging directory.
    if (mr3Conf.getTokenRenewalPassCredentialsViaMemory) {
      TokenRenewer.LOG.info("Returning latestCredentialsFromAmTokenRenewer")
      latestCredentialsFromAmTokenRenewer
    } else {
      loginFromKeytab {
        val systemStagingDir = StagingDirUtils.getSystemStagingDir(mr3Conf, appIdStr)
        // Only files whose names start with the constant prefix are listed, sorted oldest first,
        // so last is the most recently modified.
        val credentialsFiles = listFilesSorted(systemStagingDir, MR3Constants.MR3_TOKEN_RENEWAL_CREDENTIALS_FILE_NAME)
        // The empty Credentials returned here hold no renewable token, so
        // tryGetNewRenewableCredentials yields None.
        if (credentialsFiles.isEmpty) {
          TokenRenewer.LOG.warn(s"No credentials file found in $systemStagingDir, returning empty Credentials")
          new Credentials()
        } else {
          // use the last credentials file
          val credentialsPath = credentialsFiles.last.getPath
          val newCredentials = Credentials.readTokenStorageFile(credentialsPath, conf)
          TokenRenewer.LOG.info("Obtained new Credentials from: " + credentialsPath)
          newCredentials
        }
      }
    }
  }

  @throws[InterruptedException]
  @throws[IOException]
  protected def loginFromKeytab[T](action: => T): T = {
    TokenRenewer.LOG.info("Trying loginFromKeytab(): " + keytabPath)
    // Logs in from the keytab on every call, and the action runs as that user, so file system
    // access uses its Kerberos login.
    val newUgi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, keytabPath)
    newUgi.doAs(new PrivilegedExceptionAction[T]() {
      override def run(): T = action
    })
  }

  // list files in modification time ordering
  @throws[IOException]
  protected def listFilesSorted(dir: Path, prefix: String): Array[FileStatus] = {
    // A new instance for the current doAs user, so closing it leaves any cached FileSystem open.
    val fs = FileSystem.newInstance(conf)
    // The FileSystem is closed in finally before sorting; the returned FileStatus array stays
    // usable after the close.
    val fileStatuses = try fs.listStatus(dir, new PathFilter {
      override def accept(path: Path): Boolean = {
        path.getName.startsWith(prefix)
      }
    }) finally fs.close()
    // Sorts by ascending modification time; Arrays.sort on objects is stable, so files with equal
    // times keep their listing order.
    JArrays.sort(fileStatuses, new Comparator[FileStatus]() {
      override def compare(o1: FileStatus, o2: FileStatus): Int = {
        val a = o1.getModificationTime
        val b = o2.getModificationTime
        if (a < b) -1 else if (a > b) 1 else 0
      }
    })
    fileStatuses
  }
}
