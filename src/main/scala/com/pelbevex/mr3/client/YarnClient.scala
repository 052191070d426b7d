/*
 * Wraps a Hadoop YARN client that is created and initialized from the MR3 configuration when the
 * object is constructed. start() must be called before the other calls, following the Hadoop
 * service lifecycle of init then start. Every method except start() passes its call straight to
 * the Hadoop client and rethrows any Exception as an MR3Exception tagged with the method name.
 * getApplicationAttemptReport is the only method that retries.
 */
package com.pelbevex.mr3.client

import scala.concurrent.duration.DurationInt

import org.apache.hadoop.security.token.Token
import org.apache.hadoop.yarn.api.records._
import org.apache.hadoop.yarn.client.api.{YarnClient => HadoopYarnClient}
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Exception}

private[client] class YarnClient(mr3Conf: MR3Conf) {

  private val yarnClient = HadoopYarnClient.createYarnClient()

  // init runs once, in the constructor, so a new instance is initialized but not started until
  // start() is called.
  yarnClient.init(mr3Conf.toHadoopConf)

  def start(): Unit = yarnClient.start()

  @throws[MR3Exception]
  def close(): Unit = {
    try yarnClient.close()
    catch {
      case ex: Exception => throw new MR3Exception("YarnClient.close()", ex)
    }
  }

  @throws[MR3Exception]
  def createApplication(): ApplicationId = {
    try {
      yarnClient.createApplication()
        .getNewApplicationResponse
        .getApplicationId
    }
    catch {
      case ex: Exception => throw new MR3Exception("YarnClient.createApplication()", ex)
    }
  }

  @throws[MR3Exception]
  def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    try yarnClient.submitApplication(appSubmitContext)
    catch {
      case ex: Exception => throw new MR3Exception("YarnClient.submitApplication()", ex)
    }
  }

  @throws[MR3Exception]
  def killApplication(appId: ApplicationId): Unit = {
    try yarnClient.killApplication(appId)
    catch {
      case ex: Exception => throw new MR3Exception("YarnClient.killApplication()", ex)
    }
  }

  @throws[MR3Exception]
  def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    try yarnClient.getApplicationReport(appId)
    catch {
      case ex: Exception => throw new MR3Exception("YarnClient.getApplicationReport()", ex)
    }
  }

  @throws[MR3Exception]
  def getApplicationAttemptReport(appAttemptId: ApplicationAttemptId): ApplicationAttemptReport = {

    // retries until no IllegalArgumentException is thrown
    def run(): ApplicationAttemptReport = {
      try yarnClient.getApplicationAttemptReport(appAttemptId)
      catch {
        case _: IllegalArgumentException =>
          val waitTime = 100.millis
          YarnClient.LOG.warn(s"Failed to getApplicationAttemptReport(), retry after $waitTime")
          Thread.sleep(waitTime.toMillis)
          run()
      }
    }

    // Any other exception from the lookup, including an InterruptedException thrown by
    // Thread.sleep during a retry, ends the retries and is wrapped here.
    try run()
    catch {
      case ex: Exception => throw new MR3Exception("YarnClient.ApplicationAttemptReport()", ex)
    }
  }

  @throws[MR3Exception]
  def getAMRMToken(appId: ApplicationId): Token[AMRMTokenIdentifier] = {
    try yarnClient.getAMRMToken(appId)
    catch {
      case ex: Exception => throw new MR3Exception("YarnClient.getAMRMToken()", ex)
    }
  }
}

private[client] object YarnClient {
  /**
   * One logger is shared by every YarnClient instance; its name begins with "client.".
   */
  val LOG: Logger = Logger(LoggerFactory.getLogger("client." + getClass.getSimpleName))
}
