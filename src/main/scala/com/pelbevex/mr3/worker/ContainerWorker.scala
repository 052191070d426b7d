/*
 * Starts a worker process and runs the tasks that the DAGAppMaster sends to its container. main
 * reads six arguments and builds the Hadoop configuration and credentials, from the pod
 * environment on Kubernetes or from the working directory otherwise. It picks a task communicator
 * client and builds a ContainerWorker. It then registers two paths that coordinate through
 * shutdownHookCheck and the worker's monitor: a final shutdown action run when containerResult
 * completes, and a JVM shutdown hook. The ContainerWorker class handles RunTask, StayIdle,
 * KillWhenFinished and Kill commands from its command loop, and keeps TaskRunners, TaskBatches and
 * memory accounting under taskLock.
 */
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

import java.util.concurrent.atomic.AtomicBoolean

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.api.common.MR3Exception
import com.pelbevex.mr3.api.worker.TaskRunnerContext
import com.pelbevex.mr3.common.fs.Localize
import com.pelbevex.mr3.container.ContainerID
import com.pelbevex.mr3.dag.{ResourceSchedulerType, ResourceSchedulerTypeLocal}
import org.apache.hadoop.yarn.util.SystemClock

import scala.collection.mutable
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.util.{Failure, Success}

object ContainerWorker {

  private[mr3] val LOG: com.pelbevex.mr3.api.common.Logger = {
    com.pelbevex.mr3.api.common.Logger(LoggerFactory.getLogger(classOf[ContainerWorker].getSimpleName))
  }

  val containerResourceMbEnvKey = "MR3_CONTAINER_RESOURCE_MB"
  val containerNativeMemoryMbEnvKey = "MR3_CONTAINER_NATIVE_MEMORY_MB"
  val containerUseDaemonShuffleHandler = "MR3_USE_DAEMON_SHUFFLE_HANDLER"
  val containerDaemonShuffleServiceId = "MR3_DAEMON_SHUFFLE_SERVICE_ID"
  val containerDaemonShufflePort = "MR3_DAEMON_SHUFFLE_PORT"

  val containerWorkerCompletionMarker = "CONTAINER_WORKER_COMPLETION_MARKER"

  def main(args: Array[String]): Unit = {

    // Expected order is host, port, container ID, application ID, attempt number and
    // shuffle-handler-only flag; a wrong count throws before the try block, so it is not caught
    // and logged below.
    require(args.length == 6, s"Wrong number of arguments: $args")

    try {
      // The variable must equal the string "true" exactly; an unset variable gives null and
      // therefore false.
      val isInKubernetes = (System.getenv(MR3Constants.KUBERNETES_POD_WORKER_FLAG) == true.toString)

      if (isInKubernetes) {
        val user = System.getenv(ApplicationConstants.Environment.USER.name)

        LOG.info(s"Starting ContainerWorker as user $user with java.io.tmpdir=${System.getProperty("java.io.tmpdir")}")

        // On Kubernetes the tokens come from a pod environment variable, the configuration from
        // the mounted ConfigMap file, and all further work runs inside doAs of a remote user named
        // by USER that carries those tokens.
        val credentials = getCredentialsFromPodEnv()
        val conf = FSUtils.getConfigurationFromProperties(MR3Constants.KUBERNETES_MR3_CONF_CONFIGMAP_FILE)
        val ugi = UserGroupInformation.createRemoteUser(user)

        // tokens are added to the remote user explicitly
        ugi.addCredentials(credentials)

        ugi.doAs(new PrivilegedExceptionAction[Unit] {
          override def run(): Unit = {
            UserGroupInformation.setConfiguration(conf)
            runContainerWorker(args, conf, credentials, isInKubernetes)
          }
        })

      } else {
        // Outside Kubernetes the configuration starts with no defaults, and only the
        // user-specified MR3 configuration found in the working directory is added.
        val conf = new Configuration(false)
        FSUtils.addUserSpecifiedMr3Configuration(System.getenv(ApplicationConstants.Environment.PWD.name), conf)

        // after adding MR3 Configuration
        UserGroupInformation.setConfiguration(conf)
        // Here the credentials are those of the process's current user, not decoded from the
        // environment.
        val credentials = UserGroupInformation.getCurrentUser.getCredentials

        runContainerWorker(args, conf, credentials, isInKubernetes)
      }

    } catch {
      // Every Throwable, errors included, is only logged, and main then returns normally.
      case th: Throwable =>
        LOG.error("Failed to create and launch Container", th)
    }
  }

  /**
   * The environment variable holds an encoded string that is turned into bytes and then into
   * Credentials.
   */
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

    // When true the process serves only the shuffle handler as a daemon task; the assert allows
    // this only inside Kubernetes.
    val runShuffleHandlerOnly = args(5).toBoolean
    assert(isInKubernetes || !runShuffleHandlerOnly)

    if (runShuffleHandlerOnly) {
      // Only warnings and above are logged in this mode, which is why the shuffle handler spec
      // below is logged with warn.
      LOG.setLogLevelWarn()
    }

    Thread.setDefaultUncaughtExceptionHandler(new YarnUncaughtExceptionHandler())
    // A single callback thread runs the result handler and the handler for a failed command loop.
    val callbackExecutionContext = Utils.newFixedThreadPool(1, "callback", rethrow = false)

    val mr3Conf: MR3Conf =
      if (runShuffleHandlerOnly) {
        val conf2 = new MR3ConfBuilder(loadDefaults = false).addResource(conf).build
        // With zero sleeps, releaseTaskMemory never holds back the memory of a failed task and
        // never schedules a delayed release.
        conf2.add(Seq(MR3Conf.MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS -> 0.toString))  // disable sleep()
      } else {
        new MR3ConfBuilder(loadDefaults = false).addResource(conf).build
      }

    // Limits, async logging and MR3Runtime must be set up here, before MR3Runtime.env is used for
    // the shuffle spec, the environment update and the local directories.
    Limits.setConfiguration(mr3Conf.toHadoopConf)
    Utils.checkAndSetAsyncLogging(mr3Conf)
    MR3Runtime.initialize(mr3Conf)

    // If JVM_PID is unset, pid is null; the TaskReporter flag built with Option(workerClass)
    // treats null and "" alike.
    val pid = System.getenv().get("JVM_PID")
    val jobUserName = System.getenv(ApplicationConstants.Environment.USER.name)
    val workingDir = System.getenv(ApplicationConstants.Environment.PWD.name)
    // The marker lives in the working directory and is created at shutdown only on Kubernetes for
    // a worker that is not shuffle-handler-only.
    val completionMarker = new Path(workingDir, containerWorkerCompletionMarker)

    // The client UGI is named after the application ID and carries the session token, whose
    // service is set to the master's host:port so that Hadoop's token selection matches it to that
    // address.
    val taskCommunicatorClientUgi = UserGroupInformation.createRemoteUser(appIdStr)
    val sessionToken = TokenCache.getSessionToken(credentials)
    SecurityUtil.setTokenService(sessionToken, new InetSocketAddress(host, port))
    taskCommunicatorClientUgi.addToken(sessionToken)

    val client: TaskCommunicatorClient = {
      if (runShuffleHandlerOnly) {
        val ports: Seq[Int] = try {
          // For example, "1234, 5678," gives Seq(1234, 5678): entries are trimmed and empty ones
          // dropped, while a non-integer entry is logged and rethrown.
          mr3Conf.getK8sShuffleProcessPorts.split(",").map(_.trim).filter(_.nonEmpty).map(_.toInt).toSeq
        } catch {
          case ex: NumberFormatException =>
            LOG.error(s"${MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS} should contain comma-separated integers", ex)
            throw ex
        }
        require(ports.length > 0, s"${MR3Conf.MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS} should be non-empty")

        val (dagName, vertexName, className, userPayload) = MR3Runtime.env.getShuffleHandlerSpec(mr3Conf.toHadoopConf)
        LOG.warn(s"Use for ShuffleHandler: $dagName, $vertexName, $className, $ports")

        // The daemon client gets the shuffle handler spec from the runtime environment and only
        // the number of ports, not the ports themselves.
        new DaemonTaskTaskCommunicatorClient(mr3Conf.toHadoopConf, taskCommunicatorClientUgi,
          credentials, completionMarker, appIdStr, dagName, vertexName, jobUserName, className, userPayload, ports.length)

      } else {
        // Otherwise the configured communicator type is decoded and a client connecting to the
        // master at host:port is built.
        val taskCommunicatorType: TaskCommunicatorType = TaskCommunicatorType.decode(mr3Conf.getTaskCommunicatorType)
        createTaskCommunicatorClient(mr3Conf.toHadoopConf, host, port, taskCommunicatorClientUgi, taskCommunicatorType)
      }
    }

    val containerWorker = createYarnK8sContainerWorker(pid, jobUserName, workingDir, containerIdStr, appIdStr,
      credentials, appAttemptNumber, mr3Conf, client, isInKubernetes)

    LOG.info(s"Credentials for $containerIdStr: SecretKeys = ${credentials.numberOfSecretKeys()}, " +
      s"Tokens = ${credentials.numberOfTokens()}: ${credentials.getAllTokens.asScala.map(_.getKind)}")

    // containerResult is completed by the command loop, or failed by run when the loop throws;
    // handleContainerResult turns its outcome into a ContainerResult.
    val containerResult = Promise[Unit]()
    // The closure is passed to ContainerResultHandler as finalShutdown and ends with
    // System.exit(0).
    containerWorker.handleContainerResult(containerResult, callbackExecutionContext, None, None, () => {
      LOG.info(s"ContainerWorker is now shutting down: $containerIdStr")
      client.stop()

      if (isInKubernetes && !runShuffleHandlerOnly) {
        LOG.info(s"Creating the completion marker: $completionMarker")
        createCompletionMarker(mr3Conf.toHadoopConf, client.ugi, completionMarker)
      }

      // This closes the cached FileSystem instances that belong to the client's UGI.
      closeFileSystemForUgi(client.ugi)

      // This is a handshake with the shutdown hook. Whichever side enters this block first sets
      // shutdownHookCheck. If the hook entered first, it is waiting, so this side notifies it.
      containerWorker.synchronized {
        if (ContainerWorker.shutdownHookCheck) {
          LOG.info("Shutdown hook called, so notify")
          containerWorker.notifyAll()
        } else {
          ContainerWorker.shutdownHookCheck = true
        }
      }

      // If this side was first, the flag is already set, so the hook that System.exit starts does
      // not wait.
      System.exit(0)
    })

    // On JVM termination the hook requests shutdown and, if the final shutdown has not yet entered
    // its block, waits on containerWorker's monitor for its notify.
    sys.addShutdownHook({
      LOG.warn("Shutdown hook called")
      containerWorker.initiateContainerShutdown()

      containerWorker.synchronized {
        if (!ContainerWorker.shutdownHookCheck) {
          ContainerWorker.shutdownHookCheck = true
          LOG.info("Shutdown hook starts to waits")
          try {
            // wait releases the monitor, so the final shutdown can enter its synchronized block
            // and notify; wait returns after that notify or after 60000 ms.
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
   * This flag is shared by the final shutdown action and the shutdown hook, and is read and
   * written only while holding containerWorker's monitor.
   */
  var shutdownHookCheck = false

  private def createTaskCommunicatorClient(conf: Configuration, host: String, port: Int,
      taskCommunicatorClientUgi: UserGroupInformation, taskCommunicatorType: TaskCommunicatorType): TaskCommunicatorClient = {
    // Writable and ProtoWritable each get their own client class; every other decoded type falls
    // through to the Protobuf client.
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

    // The path is "" when token renewal is disabled; when it is enabled, the keytab file must
    // exist or require throws.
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
    // Environment values in MB are shifted left by 20 to give bytes, so 4096 becomes 4294967296;
    // an unset variable makes toLong throw NumberFormatException.
    val containerMemoryBytes = System.getenv(containerResourceMbEnvKey).toLong << 20
    val containerNativeMemoryBytes = System.getenv(containerNativeMemoryMbEnvKey).toLong << 20

    // The environment is copied into a mutable map so the runtime can add service metadata to it
    // before it reaches the worker and the task contexts.
    val containerEnv = new util.HashMap[String, String](System.getenv())
    MR3Runtime.env.updateEnvForServiceProviderMetaData(containerEnv, isInKubernetes, mr3Conf)

    // On Yarn, the session's binary and configuration resources are read from a file in the
    // working directory, and their names are later excluded from DAG localization; on Kubernetes
    // there are none.
    val sessionBinaryConfLocalResources = if (isInKubernetes) {
      Map.empty[String, LocalResource]
    } else {
      LocalResourceUtils.getLocalResources(workingDir, MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME).toMap
    }

    MR3Runtime.env.initializeLocalDirs(mr3Conf, localDirs)

    // ResourceSchedulerTypeYarn is passed for both Yarn and Kubernetes, so rsType is never Local
    // here and clearIdCache and shutdownTaskBatch do their work.
    new ContainerWorker(pid, containerIdStr, appIdStr, appAttemptNumber, workingDir, keytabPath,
      credentials, jobUserName, localDirs, containerMemoryBytes, containerNativeMemoryBytes, containerEnv,
      mr3Conf, taskCommunicatorClient, ResourceSchedulerTypeYarn, sessionBinaryConfLocalResources,
      yarnK8sDagClassLoaderProducer, isInKubernetes)
  }

  // for Yarn and Kubernetes
  private def yarnK8sDagClassLoaderProducer(dagId: DAGID): DAGClassLoader = {
    // Each DAG gets its own loader named by its DAG ID, with the system class loader as parent.
    // localizeDagLocalResources adds URLs to it, and shutdownTaskBatch closes it.
    new DAGClassLoader(dagId.toString, ClassLoader.getSystemClassLoader)
  }

  /**
   * This creates an empty local file with permission 644 as ugi; failures are only logged so the
   * shutdown goes on.
   */
  private def createCompletionMarker(conf: Configuration, ugi: UserGroupInformation, completionMarker: Path): Unit = {
    try {
      ugi.doAs(new PrivilegedExceptionAction[Unit] {
        override def run(): Unit = {
          val localFs = FileSystem.getLocal(conf)
          FileSystem.create(localFs, completionMarker, new FsPermission("644")).close()
        }
      })
    } catch {
      case NonFatal(e) =>
        LOG.warn(s"Error while creating the completion marker: ${completionMarker}", e)
      // NonFatal does not match InterruptedException, which is why it needs its own case.
      case e: InterruptedException =>
        LOG.warn(s"Interrupted while creating the completion marker: ${completionMarker}", e)
    }
  }

  private def closeFileSystemForUgi(ugi: UserGroupInformation): Unit = {
    try {
      FileSystem.closeAllForUGI(ugi)
    } catch {
      // Only IOException is caught; any other exception propagates into the final shutdown action.
      case ex: IOException => LOG.warn(s"Error in FileSystem.closeAllForUGI() ${ugi}", ex)
    }
  }
}

/**
 * Runs the TaskAttempts that the DAGAppMaster sends to one container. The command loop runs on its
 * own thread and asks the master for ContainerCommands through the ContainerReporter; each task
 * attempt runs in a TaskRunner whose HeartbeatLoop reports to the master through the TaskReporter.
 * taskLock guards the runner and batch maps, the memory accounting and the set of DAGs with local
 * resources.
 *
 * @param workerClass pid of the worker process ("" for local workers), for framework counters
 * @param isContainerWorkerRunner true if the worker runs in a Kubernetes pod
 */
private[mr3] class ContainerWorker(
    workerClass: String,
    val containerIdStr: String,
    appIdStr: String,
    appAttemptNumber: Int,
    workingDir: String,
    keytabPath: String,
    credentials: Credentials,
    jobUserName: String,
    localDirs: Array[String],
    containerMemoryBytes: Long,
    containerNativeMemoryBytes: Long,
    containerEnv: util.Map[String, String],
    mr3Conf: MR3Conf,
    taskCommunicatorClient: TaskCommunicatorClient,
    val rsType: ResourceSchedulerType,
    sessionBinaryConfLocalResources: Map[String, LocalResource],
    dagClassLoaderProducer: DAGID => DAGClassLoader,
    isContainerWorkerRunner: Boolean) {

  import ContainerWorker.LOG

  private[worker] val taskLock = new Object
  /**
   * These hold registered worker and daemon runners, keyed by attempt; a duplicate RunTask for a
   * key in either map is ignored.
   */
  private[worker] val taskRunners = mutable.Map[TaskAttemptID, TaskRunner]()
  private[worker] val daemonTaskRunners = mutable.Map[TaskAttemptID, TaskRunner]()
  /**
   * Worker tasks share one batch per DAG, while each daemon task has its own batch keyed by its
   * attempt ID.
   */
  private[worker] val taskBatches = mutable.Map[DAGID, TaskBatch]()
  private[this] val daemonTaskBatches = mutable.Map[TaskAttemptID, TaskBatch]()
  /**
   * This holds each DAG whose resources were localized; while it is non-empty, the container is
   * not idle and daemon tasks are not terminated.
   */
  private[worker] val allDagIdsWithLocalResources = mutable.Set[DAGID]()
  /**
   * This records the localized paths per DAG, so tryRemoveDagLocalResources can delete them.
   */
  private[this] val dagLocalResourcePaths = mutable.Map[DAGID, Map[String, Path]]()

  // memory of registered worker TaskRunners, and of failed ones held back for a few sleeps
  private[worker] var totalTaskMemoryBytes: Long = 0L
  /**
   * This is memory of failed worker tasks held back by releaseTaskMemory; it is added to
   * totalTaskMemoryBytes when deciding whether more tasks fit.
   */
  private[this] var sleepTaskMemoryBytes: Long = 0L

  /**
   * containerCancelRequested, killWhenFinished and containerKillRequested are shared with
   * ContainerReporter; taskCancelRequested and containerShutdownInitiated are shared with
   * TaskReporter.
   */
  private[this] val containerCancelRequested = new AtomicBoolean(false)
  private[this] val killWhenFinished = new AtomicBoolean(false)
  private[worker] val containerKillRequested = new AtomicBoolean(false)
  private[this] val containerShutdownInitiated = new AtomicBoolean(false)
  private[worker] val taskCancelRequested = new AtomicBoolean(false)
  /**
   * This is set by handleContainerResult just before the ContainerResultHandler runs.
   */
  private[worker] val isComplete = new AtomicBoolean(false)

  private[worker] val terminateOnFatalError = mr3Conf.getContainerTerminateOnFatalError
  private[this] val conf = mr3Conf.toHadoopConf
  private[this] val clock = SystemClock.getInstance
  // e.g. 4096 MB with 1024 MB native and fraction 0.8: each task gets 0.8 * 3/4 of its memory as heap
  private[this] val heapFraction =
    mr3Conf.getContainerMaxJavaHeapFraction * (containerMemoryBytes - containerNativeMemoryBytes) / containerMemoryBytes

  private[worker] val runExecutionContext: ExecutionContextExecutorService =
    // This pool runs result callbacks, termination checks, delayed memory releases and DAG
    // retirements.
    Utils.newCachedThreadPool("ContainerWorker", keepAliveTimeMs = mr3Conf.getContainerThreadKeepAliveTime)
  private[this] val commandLoopExecutionContext = Utils.newSingleThreadExecutor("ContainerCommandLoop")
  private[this] val tokenRenewerExecutionContext = Utils.newSingleThreadExecutor("WorkerTokenRenewer")

  private[this] val containerReporter = new ContainerReporter(taskCommunicatorClient, containerIdStr,
    containerCancelRequested, killWhenFinished, mr3Conf, containerKillRequested)
  /**
   * The TaskReporter shares the ContainerReporter's waitCond; its boolean argument is true only
   * for a non-empty workerClass.
   */
  private[this] val taskReporter = new TaskReporter(workerClass, taskCommunicatorClient, containerIdStr,
    taskCancelRequested, containerShutdownInitiated, containerReporter.waitCond, runExecutionContext,
    Option(workerClass).exists(_.nonEmpty), clock, mr3Conf)

  private[this] val containerWorkerEnv = MR3Runtime.env.createContainerWorkerEnv(
    mr3Conf, credentials, containerEnv, runExecutionContext, isContainerWorkerRunner)
  private[this] val byteBufferCache = new SoftByteBufferCache
  /**
   * The base context gives the whole container's heap share, for example 4294967296 * 0.6 =
   * 2576980377 bytes with the numbers above; each task copies it with its own heap size.
   */
  private[worker] val baseTaskRunnerContext = TaskRunnerContext(mr3Conf, appAttemptNumber, jobUserName,
    localDirs, (containerMemoryBytes * heapFraction).toLong, containerEnv, containerWorkerEnv, 1, byteBufferCache)

  /**
   * The renewer receives a function that lists, under taskLock, the UGIs of all current worker and
   * daemon batches at the moment of each call.
   */
  private[this] val tokenRenewer: Option[WorkerTokenRenewer] =
    if (mr3Conf.getTokenRenewalEnabled) {
      Some(new WorkerTokenRenewer(UserGroupInformation.getCurrentUser, appIdStr, mr3Conf,
        tokenRenewerExecutionContext,
        () => taskLock.synchronized { (taskBatches.values ++ daemonTaskBatches.values).map(_.taskUgi).toList },
        keytabPath))
    } else None

  /**
   * Returns at once: the command loop runs on its own thread, and a failure of the loop fails
   * containerResult.
   */
  private[mr3] def run(containerResult: Promise[Unit], callbackExecutionContext: ExecutionContextExecutorService,
      cancel: Option[Future[Unit]]): Unit = {
    // The renewer is initialized and started before the command loop begins; main passes no cancel
    // future, so it installs no cancel handler.
    tokenRenewer.foreach { renewer => renewer.initialize(); renewer.start() }
    cancel.foreach(new ContainerCancelHandler(this, callbackExecutionContext))
    Future {
      new ContainerCommandLoop(this, containerResult)()
    }(commandLoopExecutionContext).failed.foreach { th =>
      LOG.error(s"ContainerCommandLoop failed: $containerIdStr", th)
      containerResult.tryFailure(th)
    }(callbackExecutionContext)
  }

  private[mr3] def handleContainerResult(containerResult: Promise[Unit],
      callbackExecutionContext: ExecutionContextExecutorService, containerId: Option[ContainerID],
      cancelPromiseOpt: Option[Promise[Unit]], finalShutdown: () => Unit): Unit = {
    // A success maps to WorkerExitStatus.Success and a failure maps to Error with its throwable.
    containerResult.future.onComplete { result =>
      val cresult = result match {
        case Success(_) => ContainerResult(WorkerExitStatus.Success, None, None)
        case Failure(th) => ContainerResult(WorkerExitStatus.Error, Some(th), None)
      }
      isComplete.set(true)
      new ContainerResultHandler(this, containerId.map(_.toString), cancelPromiseOpt, finalShutdown)(cresult)
    }(callbackExecutionContext)
  }

  /**
   * Running tasks may finish; the reporter then returns KillWhenFinished so that no new task
   * arrives.
   */
  private[mr3] def initiateContainerShutdown(): Unit = {
    LOG.warn(s"Initiating ContainerWorker shutdown: $containerIdStr")
    containerShutdownInitiated.set(true)
    containerCancelRequested.set(true)
    // This wakes the ContainerReporter if it is waiting on waitCond, so the cancel is seen at once
    // rather than after the wait.
    containerReporter.waitCond.synchronized { containerReporter.waitCond.notifyAll() }
    // If no worker task and no DAG local resources remain, daemon tasks are terminated right away.
    checkTerminateDaemonTaskWhileContainerShutdown()
  }

  private[worker] def cancelContainerTaskReporter(): Unit = {
    containerCancelRequested.set(true)
    taskCancelRequested.set(true)
    containerReporter.waitCond.synchronized { containerReporter.waitCond.notifyAll() }
  }

  /**
   * shutdown calls this while already holding taskLock, which works because JVM monitors are
   * reentrant.
   */
  private[worker] def shutdownAllTaskExecutionContexts(): Unit = taskLock.synchronized {
    (taskBatches.values ++ daemonTaskBatches.values).foreach(new TaskBatchExecutionShutdown())
  }

  @throws[InterruptedException]
  private[worker] def tryGetContainerCommand(numTries: Int): ContainerCommand = {
    try {
      containerReporter.getContainerCommand()
    } catch {
      // Only MR3Exception is retried. With a limit of 3, failures at numTries 0 and 1 sleep and
      // retry, and the failure at numTries 2 propagates, for three calls in all.
      case ex: MR3Exception if numTries + 1 < ContainerReporter.numTryGetContainerCommand =>
        LOG.warn(s"Failed to get ContainerCommand, retrying: ${numTries + 1}", ex)
        Thread.sleep(ContainerReporter.sleepGetContainerCommand.toMillis)
        tryGetContainerCommand(numTries + 1)
    }
  }

  private[worker] def containerCommandRunTask(containerResult: Promise[Unit], runTask: ContainerCommandRunTask): Unit = {
    val attemptId = runTask.taskAttemptId
    // Once KillWhenFinished has been received, no new task is accepted.
    if (killWhenFinished.get) {
      LOG.warn(new IgnoreRunTaskAfterKillWhenFinished()())
    } else if (taskLock.synchronized { taskRunners.contains(attemptId) || daemonTaskRunners.contains(attemptId) }) {
      LOG.warn(new IgnoreRunTaskAlreadyRunning(runTask)())
    } else {
      try {
        // Daemon tasks skip DAG local resources; they get only a batch.
        val batch = getTaskBatch(runTask)
        if (!runTask.isDaemonTask) {
          localizeDagLocalResources(runTask, batch)
        }
        val checker: Option[(TaskRunner, Boolean) => Unit] =
          if (mr3Conf.getContainerUseTerminationChecker) {
            // When enabled, the checker runs a TaskTerminationCheck for the runner on
            // runExecutionContext.
            Some((tr: TaskRunner, fatal: Boolean) => Future {
              new TaskTerminationCheck(this, tr, fatal, tr.runTask.taskAttemptId)()
            }(runExecutionContext))
          } else None
        // Each task's heap is computed from its own request with the container's heapFraction.
        val taskRunnerContext = baseTaskRunnerContext.copy(taskHeapMemoryBytes = runTask.taskHeapMemoryBytes(heapFraction))
        val taskRunner = new TaskRunner(taskRunnerContext, runTask, taskReporter, batch, Promise[TaskResult](),
          checker, clock.getTime.millis, new AtomicBoolean(false))
        // Registration, memory accounting and reporter reconfiguration happen under one lock, so
        // the reporter's need for more tasks includes this task. Daemon tasks add no memory.
        taskLock.synchronized {
          if (runTask.isDaemonTask) {
            daemonTaskRunners.put(attemptId, taskRunner)
            daemonTaskBatches.put(attemptId, batch)
          } else {
            taskRunners.put(attemptId, taskRunner)
            totalTaskMemoryBytes += runTask.taskMemoryBytes
          }
          tryReconfigureContainerReporter()
        }
        if (runTask.isDaemonTask) {
          LOG.info(new RegisteredDaemonTaskAttemptLog(runTask.taskSpec._1.vertexCommonTaskSpec.vertexName)())
        }
        // The callback is registered before run, so a result completed inside run still leads to
        // closeTaskRunner.
        taskRunner.taskResult.future.onComplete { _ => closeTaskRunner(taskRunner) }(runExecutionContext)
        taskRunner.run()
        // A daemon processor initializes (the shuffle handler publishes its port) before the next task
        // runs; a TaskRunner that failed to start its RuntimeTask has already completed its result.
        if (runTask.isDaemonTask && !taskRunner.taskResult.isCompleted) {
          taskRunner.runtimeTask.awaitProcessorInitialized()
        }
      } catch {
        // An interrupt is only logged; any other non-fatal error also tells the reporter that the
        // launch failed.
        case ex: InterruptedException =>
          LOG.warn(new RunTaskInterruptedLog(runTask)(), ex)
        case NonFatal(ex) =>
          LOG.error(new RunTaskFailedLog(runTask)(), ex)
          containerReporter.notifyTaskLaunchFailed(attemptId)
      }
    }
  }

  // one TaskBatch per DAG for worker tasks, and one per attempt for daemon tasks
  private def getTaskBatch(runTask: ContainerCommandRunTask): TaskBatch = {
    val id = runTask.taskAttemptId.dagId
    if (runTask.isDaemonTask) {
      // A daemon batch uses the AM's credentials when configured, and the task's credentials
      // otherwise.
      val batchCredentials = if (mr3Conf.getContainerUseAmCredentialsForDaemon) credentials else runTask.credentials
      createTaskBatch(runTask.taskAttemptId.toString, id, runTask.userName, batchCredentials)
    } else {
      // The first worker task of a DAG creates its batch and sends a DAG-joining event to every
      // running daemon task.
      taskLock.synchronized { taskBatches.get(id) }.getOrElse {
        val batch = createTaskBatch(id.toString, id, runTask.userName, runTask.credentials)
        taskLock.synchronized {
          taskBatches.put(id, batch)
          daemonTaskRunners.values.foreach(_.runtimeTask.handleProcessorEvent(
            MR3Runtime.env.daemonTaskAttemptDagJoiningEvent(id)))
        }
        batch
      }
    }
  }

  private def createTaskBatch(batchId: String, id: DAGID, userName: String, batchCredentials: Credentials): TaskBatch = {
    // Each batch gets its own copy of the credentials, so renewal updates for one batch stay in
    // that batch's UGI.
    val taskCredentials = new Credentials(batchCredentials)
    tokenRenewer.foreach(new TaskUgiCredentialsRenewal(batchId, taskCredentials))
    val taskUgi = UserGroupInformation.createRemoteUser(userName)
    taskUgi.addCredentials(taskCredentials)
    val loader = dagClassLoaderProducer(id)
    // The task pool and the handler pool are both built with the batch's UGI and the DAG class
    // loader.
    new TaskBatch(taskUgi,
      Utils.newCachedThreadPool(s"Task-$batchId", ugi = Some(taskUgi), classLoader = Some(loader)),
      Utils.newCachedThreadPool(s"Handler-$batchId", ugi = Some(taskUgi), classLoader = Some(loader)),
      Some(loader))
  }

  // session resources are already in the working directory
  private def localizeDagLocalResources(runTask: ContainerCommandRunTask, batch: TaskBatch): Unit = {
    // For example, a task with resources a.jar and b.jar in a session that already holds a.jar
    // localizes only b.jar.
    val uris = (runTask.localResources -- sessionBinaryConfLocalResources.keys).map { case (name, m) => (name, m.uri) }
    if (uris.nonEmpty) {
      val id = runTask.taskAttemptId.dagId
      // Files are fetched as the batch's UGI into the DAG's directory under the working directory,
      // and their URLs are added to the batch's class loader.
      val urls = Localize.localizeUris(conf, batch.taskUgi, Localize.dagLocalResourceDir(workingDir, id), uris, false)
      batch.taskClassLoader.foreach(_.addUrls(urls.values.toList))
      taskLock.synchronized {
        // Paths from later tasks of the same DAG are merged in, and an entry with the same name is
        // replaced.
        dagLocalResourcePaths(id) = dagLocalResourcePaths.getOrElse(id, Map.empty) ++ urls.map { case (name, u) => (name, new Path(u.toURI)) }
        allDagIdsWithLocalResources += id
      }
    }
  }

  /**
   * Runs when the RuntimeTask completes. A RuntimeTask terminated before it completed has failed or
   * been killed, and its failure is reported if nothing has reported it yet.
   */
  private def closeTaskRunner(taskRunner: TaskRunner): Unit = {
    // This flag is set first so that checkTaskResultCallbackStarted, polled by termination checks,
    // sees that the callback has begun.
    taskRunner.taskResultCallbackStarted.set(true)
    val runTask = taskRunner.runTask
    val attemptId = runTask.taskAttemptId
    // value is defined because this runs from onComplete of the same future.
    val result = taskRunner.taskResult.future.value.get
    // terminateRuntimeTask is always called; success needs both its true return and a successful
    // result.
    val succeeded = taskRunner.terminateRuntimeTask(isFatal = false) && result.isSuccess
    if (succeeded) {
      taskReporter.notifyTaskSucceeded(attemptId)
    } else {
      // A successful result whose RuntimeTask was terminated early is reported with a new
      // MR3Exception.
      val th = result.failed.getOrElse(new MR3Exception(s"RuntimeTask terminated: $attemptId"))
      taskReporter.notifyTaskFailed(attemptId, th, isFatal = false)
    }
    LOG.info(s"closeTaskRunner(): $attemptId $succeeded")
    taskRunner.cleanupRuntimeTask()

    val removedBatches = taskLock.synchronized {
      val removed = if (runTask.isDaemonTask) {
        daemonTaskRunners.remove(attemptId)
        daemonTaskBatches.remove(attemptId).toList.map { b => new DaemonTaskBatchRemoval(attemptId)(b); b }
      } else {
        // Memory is released only if the runner is still registered;
        // removeTaskRunnerNotToBlockShutdown may already have removed it and subtracted its
        // memory.
        if (taskRunners.remove(attemptId).isDefined) {
          releaseTaskMemory(runTask.taskMemoryBytes, succeeded)
        }
        // Worker batches that TaskBatchRetention rejects are removed from the map under the lock.
        val rejected = taskBatches.filterNot(new TaskBatchRetention(this)).toList
        taskBatches --= rejected.map(_._1)
        rejected.map { case (_, b) => new WorkerTaskBatchRemoval(attemptId)(b); b }
      }
      tryReconfigureContainerReporter()
      checkTerminateDaemonTaskWhileContainerShutdown()
      removed
    }
    // The batches' execution contexts and class loaders are shut down outside taskLock.
    removedBatches.foreach(shutdownTaskBatch)
  }

  // under taskLock; the memory of a failed task stays in use for taskFailureNumSleeps command intervals
  private def releaseTaskMemory(taskMemoryBytes: Long, succeeded: Boolean): Unit = {
    // For example, a failed 1024 MB task with 2 sleeps and an interval of 1000 ms is reported as
    // 1024 MB held for about 2000 ms, and is then released with another reconfigure.
    totalTaskMemoryBytes -= taskMemoryBytes
    val numSleeps = mr3Conf.getContainerTaskFailureNumSleeps
    if (!succeeded) {
      new TaskMemoryReleaseLog(this)()
      if (numSleeps > 0) {
        sleepTaskMemoryBytes += taskMemoryBytes
        Future {
          Thread.sleep(numSleeps * mr3Conf.getContainerGetCommandInterval.toLong)
          taskLock.synchronized {
            sleepTaskMemoryBytes -= taskMemoryBytes
            tryReconfigureContainerReporter()
          }
        }(runExecutionContext)
      }
    }
  }

  private[worker] def containerCommandStayIdle(containerResult: Promise[Unit], command: ContainerCommandStayIdle): Unit = {
    // Departed DAGs are retired in parallel. StayIdleDagCleanup runs once every retirement has
    // completed, even if some of them failed.
    val retirements = command.dagsDeparted.map { d => Future { new DagRetirement(this, d)() }(runExecutionContext) }
    Future.sequence(retirements)(implicitly, runExecutionContext)
      .onComplete(new StayIdleDagCleanup(this, command))(runExecutionContext)
    command.vertexIdsFinished.foreach { case (d, v) => containerWorkerEnv.shutdownVertex(d, v) }
    command.vertexIdsDestComplete.foreach(new StayIdleHandler(this))
    // Credentials that come with the command are handed to the token renewer only when renewal is
    // enabled.
    command.credentials.foreach { c => tokenRenewer.foreach(_.setCredentialsFromAmTokenRenewer(c)) }
  }

  /** Returns false, ending the command loop, once no TaskRunner remains. */
  private[worker] def containerCommandKillWhenFinished(containerResult: Promise[Unit]): Boolean = {
    // While runners remain, the loop continues and each KillWhenFinished checks whether daemon
    // tasks can now be terminated.
    val noTaskRunner = taskLock.synchronized { taskRunners.isEmpty && daemonTaskRunners.isEmpty }
    if (noTaskRunner) {
      containerResult.trySuccess(())
      false
    } else {
      checkTerminateDaemonTaskWhileContainerShutdown()
      true
    }
  }

  /** Terminates all TaskRunners and waits until their results are handled. */
  @throws[InterruptedException]
  private[worker] def containerCommandKill(containerResult: Promise[Unit]): Unit = {
    // Runners are terminated under the lock. The wait runs outside it, so closeTaskRunner can
    // remove them, and it succeeds only if both maps are empty before the timeout.
    taskLock.synchronized {
      taskRunners.values.foreach(new TaskRunnerTerminator())
      daemonTaskRunners.values.foreach(new DaemonTaskRunnerTerminator())
    }
    if (waitUntilTerminationCheckerTimeout(taskLock.synchronized { taskRunners.isEmpty && daemonTaskRunners.isEmpty })) {
      containerResult.trySuccess(())
    } else {
      containerResult.tryFailure(new MR3Exception(s"ContainerCommandKill with TaskRunners running: $containerIdStr"))
    }
  }

  private[worker] def killTaskRunnersWithDagId(id: DAGID): Unit = {
    // Only worker TaskRunners of the DAG are killed; daemon runners are left running.
    val runners = taskLock.synchronized { taskRunners.values.filter(_.runTask.taskAttemptId.dagId == id).toList }
    if (runners.nonEmpty) {
      LOG.info(new KillPendingTaskRunners(runners)())
      runners.foreach(new TaskRunnerTerminator())
    }
  }

  // local workers share the ID caches with the DAGAppMaster, which clears them
  private[worker] def clearIdCache(id: DAGID): Unit = {
    if (rsType != ResourceSchedulerTypeLocal) {
      com.pelbevex.mr3.common.DAGID.clearCacheWithDagId(id)
    }
  }

  private[worker] def tryRemoveDagLocalResources(id: DAGID): Unit = {
    // The entry is removed under the lock and the files are deleted outside it; a DAG with no
    // entry deletes nothing.
    taskLock.synchronized { dagLocalResourcePaths.remove(id) }.foreach { paths =>
      Localize.removeDagLocalResources(conf, Localize.dagLocalResourceDir(workingDir, id), paths)
    }
  }

  private[worker] def tryReconfigureContainerReporter(): Unit = taskLock.synchronized {
    val usedMemoryBytes = totalTaskMemoryBytes + sleepTaskMemoryBytes
    // For example, with a 4096 MB container and ratio 0.9, more tasks are requested while under
    // 3686.4 MB is in use.
    val needMoreTask = !killWhenFinished.get &&
      usedMemoryBytes < containerMemoryBytes * mr3Conf.getContainerElasticExecutionMemoryCommitRatio
    // Idle ignores daemon runners but requires that no DAG local resources remain.
    val isIdle = taskRunners.isEmpty && allDagIdsWithLocalResources.isEmpty
    // The held-back memory is reported to the reporter in MB.
    containerReporter.reconfigure(needMoreTask, isIdle, (sleepTaskMemoryBytes >> 20).toInt)
  }

  // daemon tasks never end by themselves, so they are terminated once nothing else is left
  private[worker] def checkTerminateDaemonTaskWhileContainerShutdown(): Unit = taskLock.synchronized {
    // Nothing is left when no worker TaskRunner and no DAG with local resources remain; the check
    // applies only after KillWhenFinished or an initiated shutdown.
    if ((killWhenFinished.get || containerShutdownInitiated.get) &&
        taskRunners.isEmpty && allDagIdsWithLocalResources.isEmpty) {
      daemonTaskRunners.values.foreach(new DaemonTaskRunnerTerminator())
    }
  }

  private[worker] def shutdownTaskBatchFromDagFinished(id: DAGID): Unit = {
    val removed = taskLock.synchronized {
      // Marking the batch as taking no more attempts lets TaskBatchRetention reject it; daemon
      // tasks are told the DAG is leaving.
      taskBatches.get(id).foreach(_.noMoreTaskAttempts = true)
      val rejected = taskBatches.filterNot(new TaskBatchRetention(this)).toList
      taskBatches --= rejected.map(_._1)
      daemonTaskRunners.values.foreach(_.runtimeTask.handleProcessorEvent(
        MR3Runtime.env.daemonTaskAttemptDagLeavingEvent(id)))
      rejected.map(_._2)
    }
    // Rejected batches are handled by TaskBatchShutdownOnDagFinished outside the lock.
    removed.foreach(new TaskBatchShutdownOnDagFinished(this, id))
  }

  // a local worker uses the DAGClassLoader of the DAGAppMaster, which closes it
  private[worker] def shutdownTaskBatch(batch: TaskBatch): Unit = {
    // The execution contexts always shut down; only the class loader close depends on rsType.
    batch.shutdownExecutionContext()
    if (rsType != ResourceSchedulerTypeLocal) {
      batch.taskClassLoader.foreach(DAGClassLoader.close)
    }
  }

  /**
   * Deletes the DAG's directories under the local directories, and the outputs of its task attempts
   * found under the directories to check.
   */
  private[worker] def deleteDagLocalDir(dagIdStr: String, userName: String, userCredentials: Credentials): Unit = {
    try {
      // A malformed DAG ID throws here and is caught below, like any other non-fatal error.
      val id = com.pelbevex.mr3.common.DAGID.fromString(dagIdStr)
      val (pathsToCheck, pathsToDelete) = MR3Runtime.env.getLocalPathsToCheckDelete(localDirs, id.id, conf)
      // The trailing underscore stops prefix matches: dag_100_1_5 gives _100_1_5_, which does not
      // match a name holding _100_1_50_.
      val attemptIdPart = dagIdStr.stripPrefix("dag") + "_"   // _<clusterTimestamp>_<appId>_<dagId>_
      val ugi = UserGroupInformation.createRemoteUser(userName)
      ugi.addCredentials(userCredentials)
      // Deletions run as the DAG's user with that user's credentials.
      ugi.doAs(new PrivilegedExceptionAction[Unit] {
        override def run(): Unit = {
          val localFs = FileSystem.getLocal(conf)
          // This collects the children of each existing path to check whose names contain the
          // attempt ID part.
          val attemptPaths = pathsToCheck.filter(localFs.exists).flatMap(p => localFs.listStatus(p))
            .map(_.getPath).filter(_.getName.contains(attemptIdPart))
          (pathsToDelete ++ attemptPaths).filter(localFs.exists).foreach { p =>
            LOG.info(s"Deleting local directory of $dagIdStr: $p")
            localFs.delete(p, true)
          }
        }
      })
    } catch {
      case NonFatal(ex) => LOG.warn(s"Failed to delete local directories of $dagIdStr", ex)
    }
  }

  private[worker] def deleteVertexLocalDir(ugi: UserGroupInformation, dagIdIdToDelete: Int, vertexIdIdToDelete: Int): Unit = {
    // The paths are built from the container ID and the DAG and vertex IDs; any failure while
    // deleting them is only logged.
    val paths = MR3Runtime.env.getVertexLocalPathToDelete(
      localDirs, dagIdIdToDelete, containerWorkerEnv.containerId, vertexIdIdToDelete, conf)
    try {
      ugi.doAs(new PrivilegedExceptionAction[Unit] {
        override def run(): Unit = {
          val localFs = FileSystem.getLocal(conf)
          paths.filter(localFs.exists).foreach { p =>
            LOG.info(s"Deleting local directory of vertex: $p")
            localFs.delete(p, true)
          }
        }
      })
    } catch {
      case NonFatal(ex) => LOG.warn(s"Failed to delete vertex local directories: ${paths.toList}", ex)
    }
  }

  @throws[InterruptedException]
  private[worker] def checkTaskResultCallbackStarted(taskRunner: TaskRunner): Boolean =
    // This returns true if closeTaskRunner has started for the runner within the termination
    // checker timeout.
    waitUntilTerminationCheckerTimeout(taskRunner.taskResultCallbackStarted.get)

  @throws[InterruptedException]
  private def waitUntilTerminationCheckerTimeout(condition: => Boolean): Boolean = {
    val deadline = mr3Conf.getContainerTerminationCheckerTimeout.millis.fromNow
    while (!condition && deadline.hasTimeLeft) {
      Thread.sleep(100)
    }
    condition
  }

  /**
   * The runner is dropped from both maps, so the emptiness checks in containerCommandKill and
   * containerCommandKillWhenFinished can succeed; only a worker runner's memory is subtracted.
   */
  private[worker] def removeTaskRunnerNotToBlockShutdown(taskRunner: TaskRunner): Unit = taskLock.synchronized {
    val attemptId = taskRunner.runTask.taskAttemptId
    daemonTaskRunners.remove(attemptId)
    if (taskRunners.remove(attemptId).isDefined) {
      totalTaskMemoryBytes -= taskRunner.runTask.taskMemoryBytes
    }
  }

  @throws[InterruptedException]
  private[worker] def shutdown(): Unit = {
    // Runners are copied under the lock and terminated outside it.
    val (runners, daemonRunners) = taskLock.synchronized { (taskRunners.values.toList, daemonTaskRunners.values.toList) }
    LOG.info(new ShutdownStartedMessage(this, runners.size + daemonRunners.size)())
    runners.foreach(new TaskRunnerTerminator())
    daemonRunners.foreach(new DaemonTaskRunnerTerminator())
    // All heartbeat loops must finish before the batches' execution contexts are shut down.
    taskReporter.waitUntilHeartbeatLoopsEmpty()
    LOG.info(new HeartbeatLoopsFinishedMessage(this)())
    taskLock.synchronized {
      shutdownAllTaskExecutionContexts()
      taskBatches.keys.foreach(new WorkerTaskBatchShutdownLog())
      daemonTaskBatches.values.foreach(new DaemonTaskBatchShutdownLog())
      taskBatches.clear()
      daemonTaskBatches.clear()
    }
    LOG.info(new ShutdownFinishedMessage(this)())
    tokenRenewer.foreach(_.stop())
    containerWorkerEnv.shutdown()
    byteBufferCache.clear()
    // The command loop and renewer threads are interrupted by shutdownNow, while
    // runExecutionContext uses shutdown so already queued callbacks can still run.
    commandLoopExecutionContext.shutdownNow()
    tokenRenewerExecutionContext.shutdownNow()
    runExecutionContext.shutdown()
  }
}
