package com.pelbevex.mr3.client

import java.util.concurrent.CountDownLatch

import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, ApplicationSubmissionContext}

import com.pelbevex.mr3.api.common.MR3Exception

/**
 * Creates, submits, reports on and kills the applications running DAGAppMasters, in the way of one
 * master mode (mr3.master.mode).
 */
private[mr3] trait FrameworkClient {

  @throws[MR3Exception]
  def start(): Unit

  @throws[MR3Exception]
  def close(): Unit

  @throws[MR3Exception]
  def createApplication(): ApplicationId

  @throws[MR3Exception]
  def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId

  /**
   * A RUNNING report carries the host and RPC port of the DAGAppMaster and, if any, its
   * ClientToAMToken.
   */
  @throws[MR3Exception]
  def getApplicationReport(appId: ApplicationId): ApplicationReport

  @throws[MR3Exception]
  def killApplication(appId: ApplicationId): Unit

  /** Only a DAGAppMaster running in this process has a latch that opens when it stops. */
  def getAmCountDownLatch(appId: ApplicationId): Option[CountDownLatch] = None

  def waitAmCountDownLatch(appId: ApplicationId): Unit = {
    getAmCountDownLatch(appId).foreach(_.await())
  }

  def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler

  /** Drops what this client keeps for an application whose DAGAppMaster has stopped. */
  def destroyLocalApplication(appId: ApplicationId): Unit

  /** Lets this client reach an application it did not submit. */
  def registerApplication(appId: ApplicationId): Unit

  /** Whether DAGClientRPC may drop its proxy after a failed RPC and connect again. */
  def canStopProxy(): Boolean
}
