package com.pelbevex.mr3.api.client

import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{ApplicationId, ApplicationReport, LocalResource}

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.client.{MR3JobClientImpl, MR3SessionClientImpl}

object MR3Client {
  /**
   * The logger name is "client." plus the simple name of this object's runtime class, not the full
   * package path.
   */
  val LOG: Logger = Logger(org.slf4j.LoggerFactory.getLogger("client." + getClass.getSimpleName))
}

/**
 * MR3Client.
 */
trait MR3Client {
  /**
   * Start the client.
   */
  @throws[MR3Exception]
  def start(): Unit

  /**
   * Stop the client.
   */
  @throws[MR3Exception]
  def close(): Unit

  /**
   * The given resources and credentials are extra ones for the AM. The returned DAGClient is the
   * caller's handle on the submitted DAG.
   */
  @throws[MR3Exception]
  def submitDag(
      amLocalResources: Map[String, LocalResource], // additional LocalResource's for AM
      amCredentials: Option[Credentials],           // Credentials for AM
      dagProto: DAGAPI.DAGProto): DAGClient
}

/**
 * MR3Client for running a single DAG as a Yarn application.
 */
trait MR3JobClient extends MR3Client {

}

object MR3JobClient {
  /**
   * Always builds an MR3JobClientImpl; callers see only the MR3JobClient trait.
   */
  def apply(name: String, mr3Conf: MR3Conf): MR3JobClient = {
    new MR3JobClientImpl(name, mr3Conf)
  }
}

/**
 * MR3Client for running one or more DAGs on a Yarn application which acts as a MR3Session.
 *
 * MR3Session represents a Yarn application running a DAGAppMaster.
 */
trait MR3SessionClient extends MR3Client with GetApplicationReport {
  @throws[MR3Exception]
  def connect(appId: ApplicationId): Unit

  def getApplicationId: ApplicationId

  @throws[MR3Exception]
  def shutdownAppMasterToTerminateApplication(): Unit

  /**
   * Returns a list of DAGs submitted to this client so far.
   */
  @throws[MR3Exception]
  def getAllDags(): List[String]

  /**
   * Returns the status of this MR3Session.
   */
  @throws[MR3Exception]
  def getSessionStatus(): SessionStatus.Value

  /**
   * Unlike the other members, this declares no MR3Exception. The annotation lets unchecked
   * exceptions escape instead.
   */
  @UncheckedExceptions
  def getApplicationReport(): Option[ApplicationReport]

  @throws[MR3Exception]
  def getNumContainerWorkers(taskMemoryInMb: Int): Int
}

object MR3SessionClient {
  def apply(
      name: String,
      mr3Conf: MR3Conf,
      initAmCredentials: Option[Credentials],
      initAmLocalResources: Map[String, LocalResource],
      additionalSessionCredentials: Option[Credentials],
      additionalSessionLocalResources: Map[String, LocalResource]): MR3SessionClient = {
    // Arguments pass through unchanged and in the same order; initial AM settings and additional
    // session settings stay separate.
    new MR3SessionClientImpl(
      name,
      mr3Conf,
      initAmCredentials,
      initAmLocalResources,
      additionalSessionCredentials,
      additionalSessionLocalResources)
  }
}
