/*
 * Runs containers inside the current JVM. Each launch request builds a ContainerWorker, links its
 * finish back to the local resource scheduler, and dispatches a launched or launch-failed event to
 * the AM container. A per-container cancel promise, kept in a concurrent map, ties the three event
 * kinds together: a launch registers it, a stop request completes it to cancel the worker, and a
 * completion event removes it. A stop or completion event assumes a launch for that container
 * registered the promise first.
 */
package com.pelbevex.mr3.container

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.{ExecutionContextExecutorService, Promise}

import org.apache.hadoop.yarn.api.records.{ContainerLaunchContext, LocalResource}
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.{AppContext, MR3Runtime}
import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.common.{Logger, MR3Conf}
import com.pelbevex.mr3.common.{CommonUtils, EnvironmentUtils}
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.dag.{DAGClassLoader, ResourceSchedulerTypeLocal}
import com.pelbevex.mr3.worker.ContainerWorker

private[mr3] abstract class LocalContainerLauncher(
    sessionBinaryConfLocalResources: Map[String, LocalResource],
    appContext: AppContext,
    mr3Conf: MR3Conf)
  extends ContainerLauncher(classOf[LocalContainerLauncher].getSimpleName) {

  /**
   * Keyed by container id. An entry is added in launchRequest once the result handler is attached,
   * and removed only in containerCompleted.
   */
  private[this] val cancelPromises = new ConcurrentHashMap[ContainerID, Promise[Unit]]

  /**
   * Computed once at construction and copied into every container environment first, so the launch
   * context's own variables override any matching keys.
   */
  private[this] val envForServiceProviderMetaData =
    MR3Runtime.env.getEnvForServiceProviderMetaDataInLocalWorkerMode(mr3Conf.toHadoopConf)

  // override asyncExecutionContext and callbackExecutionContext, if necessary

  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  protected def callbackExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  def initialize() {}

  override def start(): Unit = {
    super.start()
  }

  override def stop(): Unit = {
    super.stop()
  }

  /**
   * The match has no default case, so an event of any other runtime type throws MatchError.
   */
  def handle(event: ContainerLauncherEvent): Unit = {
    event match {
      case r: ContainerLauncherEventLaunchRequest =>
        launchRequest(r.container, r.containerLaunchContext)

      case s: ContainerLauncherEventStopRequest =>
        stopRequest(s.container)

      case c: ContainerLauncherEventContainerCompleted =>
        containerCompleted(c.container)
    }
  }

  def stopThenDeleteAllContainerWorkers(): Unit = {
    // do nothing
  }

  private def launchRequest(
      container: Container, containerLaunchContext: ContainerLaunchContext): Unit = {

    // do not check whether TaskScheduler is registered

    val containerId = container.getId

    // Any Exception from building, registering or running the worker is caught, logged and
    // reported as a launch failure rather than propagated. The launched event is sent only if run
    // returns without throwing.
    try {
      val containerWorker = createLocalContainerWorker(
        containerId, containerLaunchContext, container.getResource)

      val containerResult = Promise[Unit]
      val cancel = Promise[Unit]

      // when the ContainerWorker finishes, notify LocalResourceScheduler
      containerWorker.handleContainerResult(
        containerResult,
        callbackExecutionContext,
        containerId = Some(containerId),
        cancelPromiseOpt = Some(cancel),
        () => appContext.localResourceScheduler.containerCompleted(containerId))
      // The promise is stored before run starts the worker, so a stop request can find it from
      // then on.
      cancelPromises.put(containerId, cancel)
      containerWorker.run(containerResult, callbackExecutionContext, Some(cancel.future))

      appContext.dispatchToAmContainer(
        AMContainerEventContainerLaunched(containerId, LocalContainer.host))
    } catch {
      case ex: Exception =>
        LocalContainerLauncher.LOG.error(s"Failed to create and launch Container for $containerId", ex)
        appContext.dispatchToAmContainer(
          AMContainerEventContainerLaunchFailed(containerId))
    }
  }

  @throws[IOException]
  private def createLocalContainerWorker(
      containerId: ContainerID,
      containerLaunchContext: ContainerLaunchContext,
      containerResource: MR3Resource): ContainerWorker = {

    val containerIdStr = containerId.toString
    val appIdStr = appContext.appAttemptId.getApplicationId.toString
    val appAttemptNumber = appContext.appAttemptId.getAttemptId
    val jobUserName = appContext.jobUserName
    val conf = mr3Conf.toHadoopConf

    val credentials = CommonUtils.convertBytesToCredentials(containerLaunchContext.getTokens.array)

    // Converting to Long before shifting left by 20 turns MiB into bytes without Int overflow:
    // 4096 becomes 4294967296. Native bytes are that value times the configured fraction,
    // truncated, so a fraction of 0.25 gives 1073741824.
    val containerMemoryBytes = containerResource.memoryMb.toLong << 20
    val containerNativeFraction = mr3Conf.getAmLocalResourceSchedulerNativeFraction
    val containerNativeMemoryBytes = (containerMemoryBytes * containerNativeFraction).toLong

    // Each later ++= overwrites earlier keys, so precedence rises from service-provider metadata
    // to the launch context env to the local container env. Expansion then runs on the merged map.
    val env = mutable.Map.empty[String, String]
    env ++= envForServiceProviderMetaData
    env ++= containerLaunchContext.getEnvironment.asScala

    // The environment carries the id with a prefix and underscore, while the ContainerWorker
    // itself receives the plain id string.
    val adjustedContainerIdStr = ContainerID.prefixInContainerWorkerEnv + "_" + containerIdStr
    val localContainerEnv = EnvironmentUtils.getLocalContainerEnv(
      adjustedContainerIdStr,
      appContext.nodeHost,
      appContext.localDirs.mkString(","),
      appContext.logDirs.mkString(","),
      jobUserName,
      appContext.workingDir,
      conf)
    env ++= localContainerEnv

    EnvironmentUtils.expandEnvironmentForLocalContainer(env)

    val containerEnv = env.asJava

    val taskCommunicatorClient = appContext.localTaskCommunicatorClient

    val containerWorker = new ContainerWorker(
      workerClass = "",
      containerIdStr,
      appIdStr,
      appAttemptNumber,
      appContext.workingDir,
      appContext.amKeytabPath,
      credentials,
      jobUserName,
      appContext.localDirs,
      containerMemoryBytes,
      containerNativeMemoryBytes,
      containerEnv,
      mr3Conf,
      taskCommunicatorClient,
      ResourceSchedulerTypeLocal,
      sessionBinaryConfLocalResources,
      localDagClassLoaderProducer,
      isContainerWorkerRunner = false)

    containerWorker
  }

  // local workers share the DAGClassLoader of the running DAG
  private def localDagClassLoaderProducer(dagId: DAGID): DAGClassLoader =
    appContext.getRunningDagClassLoader(dagId)

  /**
   * The assert requires a registered promise, so a stop arriving after containerCompleted removed
   * the entry fails it. trySuccess returns false once the promise is already completed, for
   * example on a second stop, and then only a warning is logged.
   */
  private def stopRequest(container: Container): Unit = {
    val containerId = container.getId
    val cancel = cancelPromises.get(containerId)
    assert(cancel != null, s"$containerId")
    if (cancel.trySuccess(())) {
      LocalContainerLauncher.LOG.info(s"Cancelling Container $containerId")
    } else {
      LocalContainerLauncher.LOG.warn(s"Cannot cancel an already completed Container $containerId")
    }
  }

  /**
   * Removing the entry ends tracking of the container; the assert fails if this container was
   * never registered or its completion is handled twice.
   */
  private def containerCompleted(container: Container): Unit = {
    val containerId = container.getId
    val prev = cancelPromises.remove(containerId)
    assert(prev != null, s"$containerId")
  }
}

private[container] object LocalContainerLauncher {
  /**
   * Shared logger for every launcher instance, named after the class.
   */
  val LOG = Logger(LoggerFactory.getLogger(classOf[LocalContainerLauncher].getSimpleName))
}
