/*
 * Provides the Kubernetes command-line entry point. main treats the first argument as the command
 * name and passes the remaining arguments to the matching MasterControl operation. The process
 * exits with status 0 once that operation returns. Remote clients are built from an MR3Conf and a
 * MinimalAMK8sClient.
 */
package com.pelbevex.mr3.client.util

import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Exception, Utils}
import com.pelbevex.mr3.client.{DAGClientRPC, RemoteDAGClientHandler}

/**
 * MasterControl for Kubernetes
 */
object MasterControlK8s extends MasterControl {

  @throws[MR3Exception]
  def main(args: Array[String]): Unit = {
    // With no arguments, or with an unknown command, only the usage text is printed, and the
    // process still exits with status 0.
    if (args.length == 0) printUsage()
    else {
      val cmd = args.head
      val opts = args.tail
      cmd match {
        case CMD_GET_DAGS => getDags(opts)
        case CMD_GET_RUNNING_DAGS => getRunningDags(opts)
        case CMD_KILL_DAG => killDag(opts)
        case CMD_ACKNOWLEDGE_DAG_FINISHED => acknowledgeDagFinished(opts)
        case CMD_STOP_CONTAINERWORKERS => stopContainerWorkers(opts)
        case CMD_CLOSE_DAGAPPMASTER => closeDagAppMaster(opts)
        case _ => printUsage()
      }
    }
    System.exit(0)
  }

  override def createDAGClientRPC(appIdStr: String): RemoteDAGClientHandler = {
    val appId = Utils.getAppId(appIdStr)

    val mr3Conf: MR3Conf = new MR3ConfBuilder(true).build

    val frameworkClient = new MinimalAMK8sClient(mr3Conf)

    val dagClientRpc = new DAGClientRPC(appId, mr3Conf, frameworkClient)

    // The proxy is set up before the handler is returned, so every MasterControl operation can
    // call RPC methods on it straight away.
    dagClientRpc.setupProxy()
    dagClientRpc
  }

  override def printUsage(): Unit = {
    println(
      """
        |Usage:
        |  getDags <AppID>                          : Get all running/finished DAGs
        |  getRunningDags <AppID>                   : Get all running DAGs
        |  killDag <AppId> <DAGID>                  : Send a request to kill a DAG
        |  ackDagFinished <AppID> <DAGID>           : Acknowledge the completion of a DAG
        |  stopContainerWorkers <AppID>             : Gracefully stop all running ContainerWorkers
        |  closeDagAppMaster <AppID>                : Gracefully stop DAGAppMaster
            """.stripMargin)
  }

}
