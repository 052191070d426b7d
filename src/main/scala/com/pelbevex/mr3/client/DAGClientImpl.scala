package com.pelbevex.mr3.client

import scala.concurrent.ExecutionContext
import scala.util.Try

import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, YarnApplicationState}
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.client.{DAGClient, DAGStatus, VertexStatus}
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Exception}

private[client] object DAGClientImpl {
  val LOG = Logger(LoggerFactory.getLogger("client." + classOf[DAGClientImpl].getSimpleName))
}

/**
 * DAGClient for DAG dagIdStr, or for the default DAG of the DAGAppMaster if dagIdStr is None (job
 * mode). With ownsApplication, the DAGClient owns dagClientHandler and closes it; otherwise the
 * handler is shared with the session client. acknowledgeExecutionContext, if given, runs the
 * acknowledgement of the finished DAG, which lets a DAGAppMaster in job mode finish.
 */
private[client] case class DAGClientImpl(
    appId: ApplicationId,
    mr3Conf: MR3Conf,
    frameworkClient: FrameworkClient,
    dagClientHandler: RemoteDAGClientHandler,
    dagIdStr: Option[String],
    ownsApplication: Boolean,
    acknowledgeExecutionContext: ExecutionContext = null)
  extends DAGClient {

  import DAGClientImpl.LOG

  def getApplicationReport(): Option[ApplicationReport] =
    Try(frameworkClient.getApplicationReport(appId)).toOption

  def getDagStatus(includeCounters: Boolean): Option[DAGStatus] =
    callHandler("getDagStatus") { dagClientHandler.getDagStatus(dagIdStr, includeCounters) }

  def getDagStatusWait(includeCounters: Boolean, timeoutMillis: Long): Option[DAGStatus] =
    dagIdStr match {
      case Some(id) =>
        callHandler("getDagStatusWait") {
          dagClientHandler.getDagStatusWait(id, includeCounters, timeoutMillis)
        }
      case None =>
        // DAGAppMaster waits only on a named DAG, so the default DAG is polled.
        pollDagStatus(includeCounters, System.currentTimeMillis() + timeoutMillis)
    }

  def getVertexStatus(vertexName: String, includeCounters: Boolean): Option[VertexStatus] =
    callHandler("getVertexStatus") {
      dagClientHandler.getVertexStatus(dagIdStr, vertexName, includeCounters)
    }

  def tryKillDag(): Boolean =
    callHandler("tryKillDag") { dagClientHandler.tryKillDag(dagIdStr) }.isDefined

  /**
   * Polls every mr3.dag.status.pollinterval.ms until the DAG finishes or the application stops.
   * The final status is then acknowledged, after which DAGAppMaster may clear it.
   */
  def waitForCompletion(): Option[DAGStatus] = {
    val dagStatus = pollDagStatus(includeCounters = true, Long.MaxValue).filter(_.isFinished)
    if (dagStatus.isDefined) {
      val acknowledge = new Runnable {
        def run(): Unit = callHandler("acknowledgeDagFinished") {
          dagClientHandler.acknowledgeDagFinished(dagIdStr)
        }
      }
      Option(acknowledgeExecutionContext) match {
        case Some(executionContext) => executionContext.execute(acknowledge)
        case None => acknowledge.run()
      }
    }
    dagStatus
  }

  def close(): Boolean = {
    if (ownsApplication) {
      dagClientHandler.close()
    }
    true
  }

  def shutdownAppMaster(): Boolean =
    callHandler("shutdownAppMaster") {
      dagClientHandler.shutdownAppMasterToTerminateApplication()
    }.isDefined

  private def pollDagStatus(includeCounters: Boolean, deadline: Long): Option[DAGStatus] = {
    var dagStatus = getDagStatus(includeCounters)
    while (!dagStatus.exists(_.isFinished) && System.currentTimeMillis() < deadline &&
        isApplicationAlive) {
      Thread.sleep(mr3Conf.getDagStatusPollInterval)
      dagStatus = getDagStatus(includeCounters)
    }
    dagStatus
  }

  // Before DAGAppMaster runs, e.g. while its YARN application is ACCEPTED, calls to it fail.
  private def isApplicationAlive: Boolean =
    getApplicationReport().exists { report =>
      !Seq(YarnApplicationState.FINISHED, YarnApplicationState.FAILED, YarnApplicationState.KILLED)
        .contains(report.getYarnApplicationState)
    }

  private def callHandler[T](name: String)(call: => T): Option[T] = {
    try {
      Some(call)
    } catch {
      case ex: MR3Exception =>
        LOG.warn(s"$name() failed for $appId ${dagIdStr.getOrElse("(default DAG)")}: ${ex.getMessage}")
        None
    }
  }
}
