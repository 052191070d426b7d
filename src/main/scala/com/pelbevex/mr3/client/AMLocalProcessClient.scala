/*
 * Launches the DAGAppMaster as a separate local OS process and answers application queries about
 * it. submitApplication registers the application through the base client, builds the process
 * environment and command line from the AM container spec, starts the process without waiting for
 * it, and records it in a concurrent map keyed by application id. getApplicationReport merges the
 * base report with the process's liveness and exit code. In local or Kubernetes worker mode it
 * also adds a client-to-AM token and the host and port that the process writes into its working
 * directory. A random key, created once per client instance, is put into every launched process's
 * environment and is also used to build the tokens placed in reports.
 */
package com.pelbevex.mr3.client

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants, MR3Exception}
import com.pelbevex.mr3.client.fs.IOMonitorUtils
import com.pelbevex.mr3.common.{CommonUtils, EnvironmentUtils}
import com.pelbevex.mr3.common.fs.{FSUtils, HostPortUtils}

import java.io.{File, IOException}
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.apache.hadoop.fs.Path
import org.apache.hadoop.util.Shell
import org.apache.hadoop.yarn.api.records._

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Each instance keeps its own token key and process map, so reports and kills work only for
 * applications submitted through this same instance; any other id gets an MR3Exception.
 */
private[client]
class AMLocalProcessClient(mr3Conf: MR3Conf) extends AMLocalClient(mr3Conf) {
  import AMLocalClient.LOG

  // DAGAppMaster can get security tokens from environment variable or the file pointed to by
  // an environment variable.
  private[this] val PASS_CREDENTIALS_VIA_ENVIRONMENT_VARIABLE = true

  /**
   * The tuple holds the process, its working directory and a cached report. submitApplication
   * stores null as the report, so getApplicationReport builds a fresh report on each call until a
   * non-null report is stored.
   */
  private[this] val allDagAppMasters = new ConcurrentHashMap[ApplicationId, (Process, String, ApplicationReport)]()

  /**
   * This one key is shared by both sides: it reaches the AM process through
   * CLIENT_TO_AM_TOKEN_KEY_ENV_NAME, and createClientToAmToken signs report tokens with it.
   */
  private[this] val clientToAmTokenKey = UUID.randomUUID().toString

  LOG.info(s"Created AMLocalProcessClient")

  override def submitApplication(appSubmitContext: ApplicationSubmissionContext): ApplicationId = {
    try {
      val (appId, amRmCredentials) = submitBaseApplication(appSubmitContext)

      // init() must run before startAmProcess, which reads the builder's working, log and local
      // directories, container id and credentials.
      val amBuilder = new LocalDAGAppMasterBuilder(appSubmitContext, amRmCredentials, mr3Conf)
      amBuilder.init()
      val amProcess = startAmProcess(amBuilder)

      // The entry is recorded only after the process starts, so a failed launch leaves no entry
      // and the failure surfaces as an MR3Exception.
      allDagAppMasters.put(appId, (amProcess, amBuilder.workingDir, null))

      appId
    } catch {
      case e: Exception =>
        LOG.error("Error in submitApplication()", e)
        throw new MR3Exception("Failed in submitApplication()", e)
    }
  }

  override def getApplicationReport(appId: ApplicationId): ApplicationReport = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null) {
      throw new MR3Exception(s"getApplicationReport(): unknown $appId")
    }
    Option(dagAppMasterStatus._3) match {
      case Some(appReport) => appReport
      case None =>
        val dagAppMaster = dagAppMasterStatus._1
        val workingDir = dagAppMasterStatus._2

        val report = try {
          val report = getBaseApplicationReport(appId)
          // Any worker mode other than the three listed throws a MatchError, which the catch below
          // wraps in an MR3Exception.
          val isLocalOrKubernetes = workerMode match {
            case MR3Constants.MR3_WORKER_MODE_LOCAL | MR3Constants.MR3_WORKER_MODE_KUBERNETES => true
            case MR3Constants.MR3_WORKER_MODE_YARN => false
          }
          if (isLocalOrKubernetes) {
            // to communicate with DAGClientHandler
            report.setClientToAMToken(createClientToAmToken(appId, clientToAmTokenKey))
            // to communicate with DAGAppMaster
            val amHostPort = getAmHostPort(workingDir)
            // If the working directory does not exist, the host and RPC port are left as the base
            // report has them.
            amHostPort.foreach { case (host, port) =>
              report.setHost(host)
              report.setRpcPort(port)
            }
          }
          // For example, a base report with no state for a process that exited with code 1 gets
          // FAILED here and FAILED again as its final status.
          report.setYarnApplicationState(
            getYarnApplicationState(Option(report.getYarnApplicationState), dagAppMaster))
          report.setFinalApplicationStatus(
            getFinalApplicationStatus(Option(report.getFinalApplicationStatus), dagAppMaster))
          report
        } catch {
          case e: Exception =>
            LOG.error("Error in getApplicationReport()", e)
            throw new MR3Exception("Failed to getApplicationReport()", e)
        }
        report
    }
  }

  override def killApplication(appId: ApplicationId): Unit = {
    val dagAppMasterStatus = allDagAppMasters.get(appId)
    if (dagAppMasterStatus == null) {
      throw new MR3Exception(s"killApplication(): unknown $appId")
    }

    // killYarnApplication runs in finally, so the base client's record is killed even if destroy()
    // throws. A null process skips both calls.
    Option(dagAppMasterStatus._1).foreach { dagAppMaster =>
      try {
        dagAppMaster.destroy()
      } finally {
        killYarnApplication(appId)
      }
    }
  }

  override def createRemoteDagClientHandler(appId: ApplicationId): RemoteDAGClientHandler = {
    new DAGClientRPC(appId, mr3Conf, this)
  }

  override def destroyLocalApplication(appId: ApplicationId): Unit = {
    LOG.warn(s"Skipping destroyLocalApplication(): $appId")
  }

  override def registerApplication(appId: ApplicationId): Unit = {
    // require(false) always throws IllegalArgumentException, so applications in this mode can
    // never be registered for sharing.
    require(false, s"Application $appId in AMLocalProcess mode cannot be shared")
  }

  @throws[IOException]
  @throws[InterruptedException]
  private def startAmProcess(amBuilder: LocalDAGAppMasterBuilder): Process = {
    val processBuilder = new ProcessBuilder

    // ProcessBuilder starts from a copy of this JVM's environment. The Scala wrapper writes
    // through, so every change made by setupEnvironment reaches the child.
    val env: mutable.Map[String, String] = processBuilder.environment().asScala
    setupEnvironment(env, amBuilder)

    // This snapshot is taken after setupEnvironment, so the command expansion sees the final,
    // log-dir-expanded values.
    val finalEnv = env.toMap // for passing to createCommands()
    val commands = createCommands(amBuilder, finalEnv)
    processBuilder.command(commands.asJava)

    val workingDir = new File(amBuilder.workingDir)
    processBuilder.directory(workingDir)

    val stdOut = new File(amBuilder.logDir, "stdout")
    processBuilder.redirectOutput(stdOut)

    val stdErr = new File(amBuilder.logDir, "stderr")
    processBuilder.redirectError(stdErr)

    LOG.info(s"Commands for launching DAGAppMaster process: ${processBuilder.command()}")
    // The three secret-bearing variables are removed only from the logged copy, not from the
    // child's environment.
    LOG.info(s"Environment: ${processBuilder.environment().asScala -- Seq(
      MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME,
      MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME,
      MR3Constants.ATS_SECRET_KEY_ENV_NAME)}")

    // The process is not awaited; its state is read later through isAlive and exitValue in the
    // report methods.
    val amProcess: Process = processBuilder.start()

    // do not call waitFor()
    amProcess
  }

  @throws[IOException]
  @throws[InterruptedException]
  private def setupEnvironment(env: mutable.Map[String, String], amBuilder: LocalDAGAppMasterBuilder): Unit = {
    val conf = mr3Conf.toHadoopConf

    val initEnv: mutable.Map[String, String] = amBuilder.appSubmitContext.getAMContainerSpec.getEnvironment.asScala
    // Order matters: container-spec values are added first, local container values then overwrite
    // equal keys, and the explicit puts below overwrite both.
    env ++= initEnv
    val localContainerEnv: Map[String, String] =
      EnvironmentUtils.getLocalContainerEnv(
        amBuilder.containerId.toString,
        amBuilder.nodeHost,
        amBuilder.localDir,
        amBuilder.logDir,
        amBuilder.jobUserName,
        amBuilder.workingDir,
        conf
      )
    env ++= localContainerEnv

    env.put("APPLICATION_WEB_PROXY_BASE", "")

    env.put("APP_SUBMIT_TIME_ENV", amBuilder.appSubmitTime.toString)

    // The flag is fixed to true. The else branch would need HADOOP_TOKEN_FILE_LOCATION already set
    // and writes the credentials to container_tokens in the working directory.
    if (PASS_CREDENTIALS_VIA_ENVIRONMENT_VARIABLE) {
      // MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME: encoded as String

      val amCredentialsEncoded =
        CommonUtils.encodeByteBufferToString(CommonUtils.convertCredentialsToByteBuffer(amBuilder.amCredentials))

      env.put(MR3Constants.MR3_MASTER_CREDENTIAL_ENV_NAME, amCredentialsEncoded)

      // credentials are passed via MR3_MASTER_CREDENTIAL_ENV_NAME, so HADOOP_TOKEN_FILE_LOCATION is removed
      if (env.isDefinedAt("HADOOP_TOKEN_FILE_LOCATION")) {
        LOG.info(s"Removing from env: ${"HADOOP_TOKEN_FILE_LOCATION"}")
        env -= "HADOOP_TOKEN_FILE_LOCATION"
      }
    } else {
      assert(env.isDefinedAt("HADOOP_TOKEN_FILE_LOCATION"), s"$env")

      val amCredentialsPath = new Path(amBuilder.workingDir, "container_tokens")
      FSUtils.writeCredentialsToFile(amBuilder.amCredentials, amCredentialsPath)
    }

    env.put(MR3Constants.CLIENT_TO_AM_TOKEN_KEY_ENV_NAME, clientToAmTokenKey)

    // The ATS key is copied only when history logging is enabled and this JVM's own environment
    // defines it.
    if (mr3Conf.getHistoryLoggingEnabled) {
      val atsSecretKey = EnvironmentUtils.getEnvString(MR3Constants.ATS_SECRET_KEY_ENV_NAME)
      atsSecretKey.foreach { key =>
        env.put(MR3Constants.ATS_SECRET_KEY_ENV_NAME, key)
      }
    }

    val logDir = amBuilder.logDir
    // The <LOG_DIR>, <CPS> and {{ }} placeholders are replaced first;
    // expandEnvironmentForLocalContainer then runs on the already substituted values.
    expandEnvironmentWithLogDir(env, logDir)
    EnvironmentUtils.expandEnvironmentForLocalContainer(env)
  }

  private def createCommands(amBuilder: LocalDAGAppMasterBuilder, env: Map[String, String]): mutable.Buffer[String] = {
    val initCommands = amBuilder.appSubmitContext.getAMContainerSpec.getCommands.asScala

    /** Expand environment variables by
     *  (1) replacing <LOG_DIR> by log directory and
     *  (2) using the given environment.
     */
    val expandedCommands: mutable.Buffer[String] = initCommands.map { cmd =>
      val logDirReplaced = containerLaunchExpandEnvironment(cmd, amBuilder.logDir)
      EnvironmentUtils.expandEnvironmentFromString(logDirReplaced, env)
    }.flatMap(_.split(" "))
      .map(_.trim)
      .filter(_.nonEmpty)

    // Tokens that isEnvVar still reports as variables could not be resolved from env; they are
    // dropped from the command and only logged.
    val (commandsWithEnvVars, finalCommands) =
      expandedCommands.partition(cmd => EnvironmentUtils.isEnvVar(cmd))

    if (!commandsWithEnvVars.isEmpty) {
      LOG.warn(s"Ignored commands with irreplaceable environment variables: $commandsWithEnvVars")
    }

    finalCommands
  }

  private def expandEnvironmentWithLogDir(env: mutable.Map[String, String], logDir: String): Unit = {
    // Only values are rewritten; each put replaces an existing key, so the key set stays the same.
    env.foreach { case (k, v) =>
      env.put(k, containerLaunchExpandEnvironment(v, logDir))
    }
  }

  /** Similar to ApplicationConstants.Environment.$$().
   */
  private def containerLaunchExpandEnvironment(src: String, logDir: String): String = {
    // LOG_DIR is expanded to an actual log directory on a given node
    val logDirExpanded = src.replace("<LOG_DIR>", logDir)
      .replace("<CPS>", File.pathSeparator)
    // For example, "{{PATH}}" becomes "%PATH%" on Windows and "$PATH" elsewhere, while <CPS>
    // becomes File.pathSeparator, ":" on Unix.
    if (Shell.WINDOWS) {
      // On Windows, {{ }} becomes % %
      logDirExpanded.replaceAll("(\\{\\{)|(\\}\\})", "%")
    } else {
      // {{ }} becomes $
      logDirExpanded.replace("{{", "$").replace("}}", "")
    }
  }

  @throws[InterruptedException]
  @throws[IOException]
  @throws[MR3Exception]
  private def getAmHostPort(workingDir: String): Option[(String, Int)] = {
    LOG.info(s"Reading host/port on workingDir: $workingDir")

    val workingDirFile = new File(workingDir)
    if (workingDirFile.exists() && workingDirFile.isDirectory()) {
      val amHostPortPath = HostPortUtils.getAmHostPortPath(workingDir)

      // This blocks until the AM process has written its host/port file, so the first report call
      // can wait on AM startup.
      IOMonitorUtils.waitUntilFileCreated(amHostPortPath.toString)
      val str = HostPortUtils.readStringFromFile(amHostPortPath)
      Some(HostPortUtils.parseAmHostPortFromString(str))
    } else {
      None
    }
  }

  /**
   * Alive: keep the base state, or RUNNING if it has none. Dead: FINISHED and KILLED are kept, and
   * any other base state, RUNNING included, becomes FAILED. With no base state, exit code 0 gives
   * FINISHED and any other code gives FAILED.
   */
  private def getYarnApplicationState(
      curYarnApplicationState: Option[YarnApplicationState],
      dagAppMaster: Process): YarnApplicationState = {

    if (dagAppMaster.isAlive) {
      curYarnApplicationState.getOrElse(YarnApplicationState.RUNNING)
    } else {
      val finalState = curYarnApplicationState.map { state =>
        state match {
          case YarnApplicationState.FINISHED | YarnApplicationState.KILLED => state
          case _ => YarnApplicationState.FAILED
        }
      } getOrElse {
        if (dagAppMaster.exitValue == 0) YarnApplicationState.FINISHED else YarnApplicationState.FAILED
      }

      assert(finalState == YarnApplicationState.FINISHED ||
        finalState == YarnApplicationState.FAILED ||
        finalState == YarnApplicationState.KILLED, s"$finalState")
      finalState
    }
  }

  /**
   * Alive: keep the base status, or UNDEFINED if it has none. Dead: UNDEFINED becomes FAILED and
   * other statuses are kept. With no base status, exit code 0 gives SUCCEEDED and any other code
   * gives FAILED, so a dead process never reports UNDEFINED.
   */
  private def getFinalApplicationStatus(
      curFinalApplicationStatus: Option[FinalApplicationStatus],
      dagAppMaster: Process): FinalApplicationStatus = {

    if (dagAppMaster.isAlive) {
      curFinalApplicationStatus.getOrElse(FinalApplicationStatus.UNDEFINED)
    } else {
      val finalStatus = curFinalApplicationStatus.map { status =>
        status match {
          case FinalApplicationStatus.UNDEFINED => FinalApplicationStatus.FAILED
          case _ => status
        }
      } getOrElse {
        if (dagAppMaster.exitValue == 0) FinalApplicationStatus.SUCCEEDED else FinalApplicationStatus.FAILED
      }

      assert(finalStatus == FinalApplicationStatus.SUCCEEDED ||
        finalStatus == FinalApplicationStatus.FAILED ||
        finalStatus == FinalApplicationStatus.KILLED, s"$finalStatus")
      finalStatus
    }
  }
  
  override def canStopProxy: Boolean = true
}
