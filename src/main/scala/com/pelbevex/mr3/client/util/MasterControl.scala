/*
 * Runs command-line operations against an MR3 application master. Each public method first checks
 * its argument count. It then builds a fresh remote DAG client for the given application ID
 * through the subclass's createDAGClientRPC, sends one request and prints the outcome. Subclasses
 * supply how that client is built and the usage text, and they dispatch on the CMD_ constants. No
 * state is kept between calls.
 */
package com.pelbevex.mr3.client.util

import com.pelbevex.mr3.api.common.MR3Exception
import com.pelbevex.mr3.client.RemoteDAGClientHandler

private[util] abstract class MasterControl {

  /**
   * These names start in upper case, so a match on them compares by equality; a lower-case name in
   * a case pattern would instead bind any string and match every command.
   */
  val CMD_GET_DAGS = "getDags"
  val CMD_GET_RUNNING_DAGS = "getRunningDags"
  val CMD_KILL_DAG = "killDag"
  val CMD_ACKNOWLEDGE_DAG_FINISHED = "ackDagFinished"
  val CMD_STOP_CONTAINERWORKERS = "stopContainerWorkers"
  val CMD_CLOSE_DAGAPPMASTER = "closeDagAppMaster"

  @throws[MR3Exception]
  def createDAGClientRPC(appIdStr: String): RemoteDAGClientHandler

  def printUsage(): Unit

  @throws[MR3Exception]
  def getDags(opts: Array[String]): Unit = {
    // printUsage is passed by name, so usage is printed only when the count is wrong, after which
    // require throws IllegalArgumentException; for example getDags with no ID prints usage and
    // then throws.
    require(opts.length == 1, printUsage())

    val appId = opts(0)
    val dagClientRPC = createDAGClientRPC(appId)
    val allDags: List[String] = dagClientRPC.getAllDags()
    if (allDags.isEmpty) {
      println(s"No running/finished DAGs in $appId")
    } else {
      println(s"Lists of running/finished DAGs in $appId:")
      for (dag <- allDags) {
        println(dag)
      }
    }

  }

  @throws[MR3Exception]
  def getRunningDags(opts: Array[String]): Unit = {
    require(opts.length == 1, printUsage())

    val appId = opts(0)
    val dagClientRPC = createDAGClientRPC(appId)
    val allDags: List[String] = dagClientRPC.getAllRunningDags()
    if (allDags.isEmpty) {
      println(s"No running DAGs in $appId")
    } else {
      println(s"Lists of running DAGs in $appId:")
      for (dag <- allDags) {
        println(dag)
      }
    }
  }

  @throws[MR3Exception]
  def killDag(opts: Array[String]): Unit = {
    require(opts.length == 2, printUsage())

    val appId = opts(0)
    val dagId = opts(1)
    val dagClientRPC = createDAGClientRPC(appId)
    // This only sends the request, so the printed message does not mean the DAG has already
    // stopped.
    dagClientRPC.tryKillDag(Some(dagId))
    println(s"Sent a request to kill DAG $dagId.")
  }

  @throws[MR3Exception]
  def acknowledgeDagFinished(opts: Array[String]): Unit = {
    require(opts.length == 2, printUsage())

    val appId = opts(0)
    val dagId = opts(1)
    val dagClientRPC = createDAGClientRPC(appId)
    dagClientRPC.acknowledgeDagFinished(Some(dagId))
    println(s"Acknowledged the completion of DAG $dagId.")
  }

  @throws[MR3Exception]
  def stopContainerWorkers(opts: Array[String]): Unit = {
    require(opts.length == 1, printUsage())

    val appId = opts(0)
    val dagClientRPC = createDAGClientRPC(appId)
    dagClientRPC.stopContainerWorkers()
    println(s"Sent a request to stop all ContainerWorkers for $appId")
  }

  @throws[MR3Exception]
  def closeDagAppMaster(opts: Array[String]): Unit = {
    require(opts.length == 1, printUsage())

    val appId = opts(0)
    val dagClientRPC = createDAGClientRPC(appId)
    dagClientRPC.closeDagAppMaster()
    println(s"Sent a request to close DAGAppMaster for $appId")
  }

}
