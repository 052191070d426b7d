/*
 * Command-line tool that sends its first argument to one of the MasterControl operations and
 * passes the remaining arguments along; it prints usage when the command is missing or unknown.
 * For operations that must reach a running application, createDAGClientRPC builds an MR3
 * configuration from YARN settings, starts an AMYarnClient and returns a RemoteDAGClientHandler
 * whose proxy is already set up. An MR3Exception is reported as a single error line.
 */
package com.pelbevex.mr3.client.util

import com.pelbevex.mr3.api.common.{MR3ConfBuilder, MR3Exception, Utils}
import com.pelbevex.mr3.client.{AMYarnClient, RemoteDAGClientHandler}
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.hadoop.yarn.conf.YarnConfiguration

/**
 * This class provides interfaces to monitor/control the MR3 session.
 */
object MasterControlYarn extends MasterControl {

  def main(args: Array[String]) = {
    if (args.length == 0) {
      printUsage()
    }
    else {
      val cmd = args.head
      val opts = args.tail

      try {
        if (cmd == CMD_GET_DAGS) {
          getDags(opts)
        }
        else if (cmd == CMD_GET_RUNNING_DAGS) {
          getRunningDags(opts)
        }
        else if (cmd == CMD_KILL_DAG) {
          killDag(opts)
        }
        else if (cmd == CMD_ACKNOWLEDGE_DAG_FINISHED) {
          acknowledgeDagFinished(opts)
        }
        else if (cmd == CMD_STOP_CONTAINERWORKERS) {
          stopContainerWorkers(opts)
        }
        else if (cmd == CMD_CLOSE_DAGAPPMASTER) {
          closeDagAppMaster(opts)
        }
        else {
          printUsage()
        }
      } catch {
        case ex: MR3Exception =>
          // Prints the wrapped cause's message if there is one, otherwise the exception's own
          // message; other exception types are not caught here, so they leave main before
          // System.exit runs.
          println("Error: " + Option(ex.getCause).getOrElse(ex).getMessage)
      }
    }

    // The exit status is 0 after a successful command, a reported MR3Exception or a usage message
    // alike.
    System.exit(0)
  }

  override def createDAGClientRPC(appIdStr: String): RemoteDAGClientHandler = {
    val appId: ApplicationId = Utils.getAppId(appIdStr)

    // Settings come from a new YarnConfiguration, so they are whatever Hadoop's default resource
    // loading finds on the classpath.
    val mr3Conf = new MR3ConfBuilder(false).addResource(new YarnConfiguration()).build
    // TODO: better error handling required if MR3Conf is malformed

    val frameworkClient = new AMYarnClient(mr3Conf)
    frameworkClient.start()

    val dagClientRpc: RemoteDAGClientHandler = frameworkClient.createRemoteDagClientHandler(appId)
    // The handler is returned only after setupProxy, so callers receive it ready to use.
    dagClientRpc.setupProxy()
    dagClientRpc
  }

  override def printUsage(): Unit = {
    println("""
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
