/*
 * Drives container launches and stops through one LaunchStatus per container, held in statusMap. A
 * launch request puts a fresh status, claims it, and hands the start RPC to a cached thread pool,
 * so handle returns without waiting. A stop request reads the same status to cancel a pending
 * launch, send a stop RPC, or do nothing. A completion event marks the status completed and drops
 * the entry. initialize must run before any launch or stop, because the RPC paths use cmpProxy.
 */
package com.pelbevex.mr3.container

import java.util
import java.util.concurrent.ConcurrentHashMap

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.{Logger, MR3Conf}
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.master.DAGAppMasterEventGracefulShutdown
import org.apache.hadoop.yarn.api.protocolrecords.{StartContainerRequest, StartContainersRequest, StopContainersRequest}
import org.apache.hadoop.yarn.api.records.{ContainerId, ContainerLaunchContext, SerializedException}
import org.apache.hadoop.yarn.client.api.impl.ContainerManagementProtocolProxy
import org.apache.hadoop.yarn.util.Records
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.Future

private[container] object YarnContainerLauncher {
  val LOG = Logger(LoggerFactory.getLogger(classOf[YarnContainerLauncher].getSimpleName))
}

/**
 * Launches and stops containers on YARN NodeManagers, running each launch and stop asynchronously.
 */
private[mr3]
abstract class YarnContainerLauncher(appContext: AppContext, mr3Conf: MR3Conf) extends
    ContainerLauncher(classOf[YarnContainerLauncher].getSimpleName) {

  import YarnContainerLauncher._

  /**
   * Null until initialize; a getProxy call on null is caught by the outer catch in tryLaunch or
   * tryStop and reported as a failure.
   */
  private[this] var cmpProxy: ContainerManagementProtocolProxy = _

  /**
   * An entry lives from launchRequest until the launch fails or the container completes. A missing
   * entry therefore means unknown, failed or finished.
   */
  private[this] val statusMap = new ConcurrentHashMap[YarnContainerID, LaunchStatus]()

  /**
   * The cast throws ClassCastException if the context holds any other scheduler type.
   */
  private def resourceScheduler: YarnResourceScheduler =
    appContext.resourceScheduler.asInstanceOf[YarnResourceScheduler]

  /**
   * Runs the Future bodies of tryLaunchRequest and tryStopRequest, keeping RPCs off the caller's
   * thread.
   */
  private[this] val executionContext = Utils.newCachedThreadPool(
    "launcher", rethrow = false, ugi = None)

  def initialize(): Unit = {
    val conf = mr3Conf.toHadoopConf
    cmpProxy = new ContainerManagementProtocolProxy(conf)
  }

  override def start(): Unit = {
    super.start()
  }

  override def stop(): Unit = {
    super.stop()
    // Runs after super.stop and asks the pool to halt launch and stop work that is still queued or
    // running.
    executionContext.shutdownNow()
  }

  def handle(event: ContainerLauncherEvent): Unit = {
    event match {
      case r: ContainerLauncherEventLaunchRequest =>
        launchRequest(r.container.asInstanceOf[YarnContainer], r.containerLaunchContext)

      case r: ContainerLauncherEventStopRequest =>
        stopRequest(r.container.asInstanceOf[YarnContainer])

      case r: ContainerLauncherEventContainerCompleted =>
        containerCompleted(r.container.asInstanceOf[YarnContainer])
    }
  }

  def stopThenDeleteAllContainerWorkers(): Unit = {
  }

  private def launchRequest(
      container: YarnContainer, containerLaunchContext: ContainerLaunchContext): Unit = {
    val containerId = container.getId
    LOG.info(s"launchRequest() for $containerId")
    // A second launch for the same id finds a previous entry and throws AssertionError, which is
    // not caught by the Exception case below.
    val prev = statusMap.put(containerId, new LaunchStatus())
    assert(prev == null)
    try {
      val launchStatus = statusMap.get(containerId)
      assert(launchStatus != null)
      // On success the launch continues asynchronously; the container is reported launched only
      // once the RPC succeeds.
      if (launchStatus.trySetLaunched()) {
        tryLaunchRequest(container, containerLaunchContext, launchStatus)
      } else {
        launchStatus.setLaunchFailed()
        launchRequestFailed(containerId)
      }
    } catch {
      // Either failure path removes the entry and reports the launch failed; only OutOfMemoryError
      // also asks the app master for a graceful shutdown.
      case e: Exception =>
        LOG.error(s"Exception in launchRequest() for $containerId", e)
        launchRequestFailed(containerId)
      case e: OutOfMemoryError =>
        LOG.error(s"Error in launchRequest() for $containerId, requesting graceful termination", e)
        launchRequestFailed(containerId)
        appContext.dispatchToDagAppMaster(
          DAGAppMasterEventGracefulShutdown)
    }
  }

  private def tryLaunchRequest(container: YarnContainer,
      containerLaunchContext: ContainerLaunchContext, launchStatus: LaunchStatus): Unit = {
    // The Future is discarded, so anything thrown inside it is seen by no caller.
    Future {
      val containerId = container.getId
      val hasLaunched: Boolean = tryLaunch(container, containerLaunchContext)
      if (hasLaunched) {
        appContext.dispatchToAmContainer(
          AMContainerEventContainerLaunched(containerId, container.getNodeId.getHost))
      } else {
        launchStatus.setLaunchFailed()
        launchRequestFailed(containerId)
      }
    }(executionContext)
  }

  private def launchRequestFailed(containerId: YarnContainerID): Unit = {
    // Removing the entry first makes a later stopRequest log the missing-entry warning instead of
    // acting on a dead status.
    statusMap.remove(containerId)
    appContext.dispatchToAmContainer(AMContainerEventContainerLaunchFailed(containerId))
  }

  private def tryLaunch(container: YarnContainer,
      containerLaunchContext: ContainerLaunchContext): Boolean = {
    val containerId: YarnContainerID = container.getId
    val containerIdYarn: ContainerId = containerId.id
    // The node id string serves as the address for the proxy cache lookup.
    val containerManagerBindAddr: String = container.getNodeId.toString
    val token = container.getContainerToken

    val request: StartContainerRequest = Records.newRecord(classOf[StartContainerRequest])
    request.setContainerToken(token)
    request.setContainerLaunchContext(containerLaunchContext)
    try {
      val proxy = cmpProxy.getProxy(containerManagerBindAddr, containerIdYarn)
      try {
        val response = proxy.getContainerManagementProtocol.startContainers(
          StartContainersRequest.newInstance(util.Collections.singletonList(request)))
        // getFailedRequests may be null, hence the Option. A failure counts only if the map holds
        // this container's id: for example, a map holding another id still returns true.
        val failedContainerOpt: Option[SerializedException] =
          Option(response.getFailedRequests).flatMap(
            _.asScala.get(containerIdYarn))
        if (failedContainerOpt.isDefined) {
          val e = failedContainerOpt.get.deSerialize()
          LOG.error(s"Failed to launch Container for $containerId", e)
          false
        } else {
          LOG.info(s"Launched Container for $containerId at $containerManagerBindAddr")
          true
        }
      } catch {
        // Throwable is caught here, so even an Error thrown by the RPC turns into a false return
        // on the pool thread.
        case e: Throwable =>
          LOG.error(s"Failed to launch Container for $containerId", e)
          false
      } finally {
        assert(proxy != null)
        // Runs whether the RPC succeeded or failed, returning the proxy to the cache.
        cmpProxy.mayBeCloseProxy(proxy)
      }
    } catch {
      // Covers failures in getProxy itself, before any RPC is attempted.
      case e: Exception =>
        LOG.error(s"Failed to create proxy for $containerId", e)
        false
    }
  }

  private def stopRequest(container: YarnContainer): Unit = {
    val containerId = container.getId
    LOG.info(s"stopRequest() for $containerId")
    try {
      val launchStatus = statusMap.get(containerId)
      if (launchStatus == null) {
        LOG.warn(s"Container $containerId already completed or does not exist, and cannot be cancelled")
      } else {
        // Cancellation is tried first. If the launch already claimed the status, isLaunched then
        // separates a launched container from one that failed. A repeated stop after cancellation
        // fails the assertion in trySetCancelled and escapes these handlers.
        if (launchStatus.trySetCancelled()) {
          LOG.info(s"Container $containerId cancelled and will not be launched")
        } else if (launchStatus.isLaunched) {
          tryStopRequest(container)
        } else {
          LOG.info(s"Container $containerId previously failed to launch")
        }
      }
    } catch {
      case e: Exception =>
        val diagnostics = s"Exception in stopRequest() for $containerId"
        LOG.error(diagnostics, e)
        // The scheduler is told the container completed, with diagnostics, so it is not left
        // waiting on a container whose stop failed.
        resourceScheduler.containerCompleted(containerId, diagnostics)
      case e: OutOfMemoryError =>
        val diagnostics = s"Error in stopRequest() for $containerId, requesting graceful termination"
        LOG.error(diagnostics, e)
        resourceScheduler.containerCompleted(containerId, diagnostics)
        appContext.dispatchToDagAppMaster(
          DAGAppMasterEventGracefulShutdown)
    }
  }

  private def tryStopRequest(container: YarnContainer): Unit = {
    Future {
      val hasStopped = tryStop(container)
      // A successful stop reports nothing here; completion is expected to arrive later as a
      // ContainerCompleted event.
      if (!hasStopped) {
        val containerId = container.getId
        val diagnostics = s"tryStop() failed for $containerId"
        resourceScheduler.containerCompleted(containerId, diagnostics)
      }
    }(executionContext)
  }

  private def tryStop(container: YarnContainer): Boolean = {
    val containerId: YarnContainerID = container.getId
    val containerIdYarn: ContainerId = containerId.id
    val containerManagerBindAddr: String = container.getNodeId.toString

    val request: StopContainersRequest = Records.newRecord(classOf[StopContainersRequest])
    request.setContainerIds(util.Collections.singletonList(containerIdYarn))
    try {
      val proxy = cmpProxy.getProxy(containerManagerBindAddr, containerIdYarn)
      try {
        // The response is ignored; true only means the call returned without throwing.
        proxy.getContainerManagementProtocol.stopContainers(request)
        true
      } catch {
        case e: Exception =>
          LOG.error(s"Failed to stop Container for $containerId", e)
          false
      } finally {
        cmpProxy.mayBeCloseProxy(proxy)
        LOG.info(s"Tried to stop Container for $containerId at $containerManagerBindAddr")
      }
    } catch {
      case e: Exception =>
        LOG.error(s"Failed to stop Container for $containerId", e)
        false
    }
  }

  private def containerCompleted(container: YarnContainer): Unit = {
    val containerId = container.getId
    val launchStatus = statusMap.get(containerId)
    // The entry must exist and be Launched. A completion for a container whose launch failed
    // (entry removed) or was cancelled fails these assertions.
    assert(launchStatus != null)
    launchStatus.setCompleted()
    statusMap.remove(containerId)
  }
}
