package com.pelbevex.mr3.worker

import java.io.{File, IOException}
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.PrivilegedExceptionAction
import java.util

import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Constants}
import com.pelbevex.mr3.common.{CommonUtils, Utils}
import com.pelbevex.mr3.common.fs.{FSUtils, LocalResourceUtils}
import com.pelbevex.mr3.common.security.TokenCache
import com.pelbevex.mr3.communicator._
import com.pelbevex.mr3.dag.{DAGClassLoader, ResourceSchedulerTypeYarn}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.security.{Credentials, SecurityUtil, UserGroupInformation}
import org.apache.hadoop.yarn.YarnUncaughtExceptionHandler
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.LocalResource
import org.apache.tez.common.counters.Limits
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.Promise
import scala.concurrent.duration._
import scala.util.control.NonFatal

object ContainerWorker {

  private[worker] val LOG: com.pelbevex.mr3.api.common.Logger = {
    com.pelbevex.mr3.api.common.Logger(LoggerFactory.getLogger(classOf[ContainerWorker].getSimpleName))
  }

  val containerResourceMbEnvKey = "MR3_CONTAINER_RESOURCE_MB"
  val containerNativeMemoryMbEnvKey = "MR3_CONTAINER_NATIVE_MEMORY_MB"
  val containerUseDaemonShuffleHandler = "MR3_USE_DAEMON_SHUFFLE_HANDLER"
  val containerDaemonShuffleServiceId = "MR3_DAEMON_SHUFFLE_SERVICE_ID"
  val containerDaemonShufflePort = "MR3_DAEMON_SHUFFLE_PORT"

  val containerWorkerCompletionMarker = "CONTAINER_WORKER_COMPLETION_MARKER"

  /**
   * Expects exactly six arguments: host, port, container id, application id, attempt number, and
   * the shuffle-handler-only flag. Other failures are logged, and main returns without rethrowing.
   */
  def main(args: Array[String]): Unit = {

    require(args.length == 6, s"Wrong number of arguments: $args")

    try {
      // Kubernetes mode only when the variable equals "true" exactly.
      val isInKubernetes = (System.getenv(MR3Constants.KUBERNETES_POD_WORKER_FLAG) == true.toString)

      if (isInKubernetes) {
        val user = System.getenv(ApplicationConstants.Environment.USER.name)

        LOG.info(s"Starting ContainerWorker as user $user with java.io.tmpdir=${System.getProperty("java.io.tmpdir")}")

        // In Kubernetes the tokens come encoded in a pod environment variable, not from the login
        // user.
        val credentials = getCredentialsFromPodEnv()
        val conf = FSUtils.getConfigurationFromProperties(MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE)
        val ugi = UserGroupInformation.createRemoteUser(user)

        // tokens are added to the remote user explicitly
        ugi.addCredentials(credentials)

        ugi.doAs(new PrivilegedExceptionAction[Unit] {
          override def run(): Unit = {
            // Set inside doAs so the whole worker runs as the remote user holding those tokens.
            UserGroupInformation.setConfiguration(conf)
            runContainerWorker(args, conf, credentials, isInKubernetes)
          }
        })

      } else {
        val conf = new Configuration(false)
        FSUtils.addUserSpecifiedMr3Configuration(System.getenv(ApplicationConstants.Environment.PWD.name), conf)

        // after adding MR3 Configuration
        UserGroupInformation.setConfiguration(conf)
        // Read only after setConfiguration, so the current user reflects the MR3 configuration.
        val credentials = UserGroupInformation.getCurrentUser.getCredentials

        runContainerWorker(args, conf, credentials, isInKubernetes)
      }

    } catch {
      case th: Throwable =>
        LOG.error("Failed to create and launch Container", th)
    }
  }

  private def getCredentialsFromPodEnv(): Credentials = {
    val tokens: ByteBuffer =
      CommonUtils.decodeStringToByteBuffer(System.getenv(MR3Constants.KUBERNETES_POD_WORKER_CREDENTIAL_ENV_NAME))
    CommonUtils.convertByteBufferToCredentials(tokens)
  }

  private def runContainerWorker(args: Array[String], conf: Configuration, credentials: Credentials, isInKubernetes: Boolean): Unit = {

    val host = args(0)
    val port = args(1).toInt
    val containerIdStr = args(2)
    val appIdStr = args(3)
    val appAttemptNumber = args(4).toInt

    // Shuffle-handler-only mode is valid only in Kubernetes, as the assert enforces.
    val runShuffleHandlerOnly = args(5).toBoolean
    assert(isInKubernetes || !runShuffleHandlerOnly)

    if (runShuffleHandlerOnly) {
      LOG.setLogLevelWarn()
    }

    Thread.setDefaultUncaughtExceptionHandler(new YarnUncaughtExceptionHandler())
    val callbackExecutionContext = Utils.newFixedThreadPool(1, "callback", rethrow = false)

    val mr3Conf: MR3Conf =
      if (runShuffleHandlerOnly) {
        val conf2 = new MR3ConfBuilder(loadDefaults = false).addResource(conf).build
        conf2.add(Seq(MR3Conf.MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS -> 0.toString))  // disable sleep()
      } else {
        new MR3ConfBuilder(loadDefaults = false).addResource(conf).build
      }

    Limits.setConfiguration(mr3Conf.toHadoopConf)
    Utils.checkAndSetAsyncLogging(mr3Conf)
    MR3Runtime.initialize(mr3Conf)

    val pid = System.getenv().get("JVM_PID")
    val jobUserName = System.getenv(ApplicationConstants.Environment.USER.name)
    val workingDir = System.getenv(ApplicationConstants.Environment.PWD.name)
    val completionMarker = new Path(workingDir, containerWorkerCompletionMarker)

    val taskCommunicatorClientUgi = UserGroupInformation.createRemoteUser(appIdStr)
    val sessionToken = TokenCache.getSessionToken(credentials)
    // The session token must name the master's host:port before it is added, so the client can
    // pick it for that connection.
    SecurityUtil.setTokenService(sessionToken, new InetSocketAddress(host, port))
    taskCommunicatorClientUgi.addToken(sessionToken)

    val client: TaskCommunicatorClient = {
      if (runShuffleHandlerOnly) {
        val ports: Seq[Int] = try {
          // Example: "8000, 8001," gives Seq(8000, 8001); blanks are dropped. A non-integer entry
          // is logged and rethrown, and an empty result fails the require below.
          mr3Conf.getK8sShuffleProcessPorts.split(",").map(_.trim).filter(_.nonEmpty).map(_.toInt).toSeq
        } catch {
          case ex: NumberFormatException =>
            LOG.error(s"${MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS} should contain comma-separated integers", ex)
            throw ex
        }
        require(ports.length > 0, s"${MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS} should be non-empty")

        val (dagName, vertexName, className, userPayload) = MR3Runtime.env.getShuffleHandlerSpec(mr3Conf.toHadoopConf)
        LOG.warn(s"Use for ShuffleHandler: $dagName, $vertexName, $className, $ports")

        new DaemonTaskTaskCommunicatorClient(mr3Conf.toHadoopConf, taskCommunicatorClientUgi,
          credentials, completionMarker, appIdStr, dagName, vertexName, jobUserName, className, userPayload, ports.length)

      } else {
        val taskCommunicatorType: TaskCommunicatorType = TaskCommunicatorType.decode(mr3Conf.getTaskCommunicatorType)
        createTaskCommunicatorClient(mr3Conf.toHadoopConf, host, port, taskCommunicatorClientUgi, taskCommunicatorType)
      }
    }

    val containerWorker = createYarnK8sContainerWorker(pid, jobUserName, workingDir, containerIdStr, appIdStr,
      credentials, appAttemptNumber, mr3Conf, client, isInKubernetes)

    LOG.info(s"Credentials for $containerIdStr: SecretKeys = ${credentials.numberOfSecretKeys()}, " +
      s"Tokens = ${credentials.numberOfTokens()}: ${credentials.getAllTokens.asScala.map(_.getKind)}")

    // Completed by the worker when it finishes; handleContainerResult then runs the shutdown
    // callback below.
    val containerResult = Promise[Unit]()
    containerWorker.handleContainerResult(containerResult, callbackExecutionContext, None, None, () => {
      LOG.info(s"ContainerWorker is now shutting down: $containerIdStr")
      client.stop()

      // The completion marker is written only for regular Kubernetes workers, not for shuffle-only
      // ones.
      if (isInKubernetes && !runShuffleHandlerOnly) {
        LOG.info(s"Creating the completion marker: $completionMarker")
        createCompletionMarker(mr3Conf.toHadoopConf, client.ugi, completionMarker)
      }

      closeFileSystemForUgi(client.ugi)

      // Handshake with the shutdown hook. If the hook already waits, wake it. Otherwise set the
      // flag, so the hook triggered by System.exit below does not wait its 60 seconds.
      containerWorker.synchronized {
        if (ContainerWorker.shutdownHookCheck) {
          LOG.info("Shutdown hook called, so notify")
          containerWorker.notifyAll()
        } else {
          ContainerWorker.shutdownHookCheck = true
        }
      }

      System.exit(0)
    })

    // On external termination, start an orderly shutdown and wait up to 60 seconds for the
    // callback above to finish. Skip the wait if the callback already ran.
    sys.addShutdownHook({
      LOG.warn("Shutdown hook called")
      containerWorker.initiateContainerShutdown()

      containerWorker.synchronized {
        if (!ContainerWorker.shutdownHookCheck) {
          ContainerWorker.shutdownHookCheck = true
          LOG.info("Shutdown hook starts to waits")
          try {
            containerWorker.wait(60.seconds.toMillis)
          } catch {
            case ex: InterruptedException => LOG.error("Shutdown hook interrupted", ex)
          }
        }
      }
      LOG.info("Shutdown hook finished")
    })

    containerWorker.run(containerResult, callbackExecutionContext, None)
  }

  /**
   * Guarded by synchronizing on the ContainerWorker instance; shared by the callback and the
   * shutdown hook.
   */
  var shutdownHookCheck = false

  private def createTaskCommunicatorClient(conf: Configuration, host: String, port: Int,
      taskCommunicatorClientUgi: UserGroupInformation, taskCommunicatorType: TaskCommunicatorType): TaskCommunicatorClient = {
    // Any type other than Writable or ProtoWritable falls back to the Protobuf client.
    if (taskCommunicatorType == TaskCommunicatorTypeWritable)
      new TaskCommunicatorClientWritable(taskCommunicatorClientUgi, conf, host, port)
    else if (taskCommunicatorType == TaskCommunicatorTypeProtoWritable)
      new TaskCommunicatorClientProtoWritable(taskCommunicatorClientUgi, conf, host, port)
    else
      new TaskCommunicatorClientProtobuf(taskCommunicatorClientUgi, conf, host, port)
  }

  private def createYarnK8sContainerWorker(pid: String, jobUserName: String, workingDir: String,
      containerIdStr: String, appIdStr: String, credentials: Credentials, appAttemptNumber: Int,
      mr3Conf: MR3Conf, taskCommunicatorClient: TaskCommunicatorClient, isInKubernetes: Boolean): ContainerWorker = {

    // Empty when token renewal is disabled. Otherwise the keytab must exist, or construction
    // fails.
    val keytabPath = {
      def getContainerKeytabPath(): String = {
        if (isInKubernetes) {
          mr3Conf.getK8sKeytabMountDir + "/" + mr3Conf.getK8sKeytabMountFile
        } else {
          workingDir + "/" + MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME
        }
      }

      if (mr3Conf.getTokenRenewalEnabled) {
        val keytab = getContainerKeytabPath()
        val keytabFile = new File(keytab)
        require(keytabFile.exists,
          s"Keytab file $keytabFile does not exist: check ${
            if (isInKubernetes) {
              s"${MR3Conf.MR3_KUBERNETES_KEYTAB_MOUNT_DIR}/${MR3Conf.MR3_KUBERNETES_KEYTAB_MOUNT_FILE}"
            } else {
              s"${MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME} on working directory $workingDir"
            }
          }")
        keytab
      } else {
        ""
      }
    }

    val localDirs = CommonUtils.getTrimmedStrings(System.getenv(ApplicationConstants.Environment.LOCAL_DIRS.name))
    // Variables hold megabytes; shifting by 20 converts to bytes, e.g. 4096 MB << 20 = 4294967296.
    // Construction fails if either variable is unset or not numeric.
    val containerMemoryBytes = System.getenv(containerResourceMbEnvKey).toLong << 20
    val containerNativeMemoryBytes = System.getenv(containerNativeMemoryMbEnvKey).toLong << 20

    // Copied because System.getenv() is unmodifiable and the env update below mutates the map.
    val containerEnv = new util.HashMap[String, String](System.getenv())
    MR3Runtime.env.updateEnvForServiceProviderMetaData(containerEnv, isInKubernetes, mr3Conf)

    // Session local resources are read from the working directory only under Yarn.
    val sessionBinaryConfLocalResources = if (isInKubernetes) {
      Map.empty[String, LocalResource]
    } else {
      LocalResourceUtils.getLocalResources(workingDir, MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME).toMap
    }

    MR3Runtime.env.initializeLocalDirs(mr3Conf, localDirs)

    new ContainerWorker(pid, containerIdStr, appIdStr, appAttemptNumber, workingDir, keytabPath,
      credentials, jobUserName, localDirs, containerMemoryBytes, containerNativeMemoryBytes, containerEnv,
      mr3Conf, taskCommunicatorClient, ResourceSchedulerTypeYarn, sessionBinaryConfLocalResources,
      yarnK8sDagClassLoaderProducer, isInKubernetes)
  }

  // for Yarn and Kubernetes
  private def yarnK8sDagClassLoaderProducer(dagId: DAGID): DAGClassLoader = {
    new DAGClassLoader(dagId.toString, ClassLoader.getSystemClassLoader)
  }

  /**
   * Failures are logged, not thrown, so the shutdown callback still closes file systems and exits.
   */
  private def createCompletionMarker(conf: Configuration, ugi: UserGroupInformation, completionMarker: Path): Unit = {
    try {
      ugi.doAs(new PrivilegedExceptionAction[Unit] {
        override def run(): Unit = {
          val localFs = FileSystem.getLocal(conf)
          FileSystem.create(localFs, completionMarker, new FsPermission("644"))
        }
      })
    } catch {
      case NonFatal(e) =>
        LOG.warn(s"Error while creating the completion marker: ${completionMarker}", e)
      case e: InterruptedException =>
        LOG.warn(s"Interrupted while creating the completion marker: ${completionMarker}", e)
    }
  }

  /**
   * An IOException here is logged so shutdown can proceed.
   */
  private def closeFileSystemForUgi(ugi: UserGroupInformation): Unit = {
    try {
      FileSystem.closeAllForUGI(ugi)
    } catch {
      case ex: IOException => LOG.warn(s"Error in FileSystem.closeAllForUGI() ${ugi}", ex)
    }
  }
}
