/*
 * Keeps a registry of worker containers keyed by container ID, each wrapped in an AMContainer with
 * its own synchronized event handler. createAddToAmContainerMap builds the AMContainer, merges the
 * local resources into a launch context, registers the container and then sends the launch
 * request. handle forwards each event to the matching AMContainer and removes it once it reports
 * completion. For shutdown, sendStopRequestToAll is called first, then waitUntilAllComplete blocks
 * until handle has emptied the map. The map's own monitor guards every access and also carries the
 * wait/notifyAll signalling.
 */
package com.pelbevex.mr3.container

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.{EventHandler, Logger, MR3Conf}
import com.pelbevex.mr3.common.SyncHandling
import com.pelbevex.mr3.dag.ContainerContext
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.communicator.TaskCommunicatorForAMContainer
import com.pelbevex.mr3.scheduler.{TaskScheduler, TaskSchedulerEventContainerCompleted}
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory

import scala.collection.mutable

/**
 * AMContainer매핑 관리
 **/
private[mr3] abstract class AMContainerMap(
    sessionBinaryConfMetaLocalResource: Option[(String, LocalResource)],
    sessionBinaryConfLocalResources: Map[String, LocalResource],
    appContext: AppContext,
    mr3Conf: MR3Conf)
    extends EventHandler[AMContainerEvent] {

  import AMContainerMap._

  assert(sessionBinaryConfLocalResources != null)

  override val name: String = "AMContainerMap"

  /**
   * Initialize sessionLocalResources
   * Add sessionBinaryConfMetaLocalResource if it is defined
   * */
  private[this] val sessionLocalResources: Map[String, LocalResource] =
    // Adding an Option adds the meta pair only when it is defined; on a duplicate key the meta
    // entry wins because it comes last.
    sessionBinaryConfLocalResources ++ sessionBinaryConfMetaLocalResource;

  /**
   * AMContainers by container ID
   * */
  private[this] val amContainers = mutable.Map.empty[ContainerID, AMContainer]

  /**
   * Max java heap fraction for yarn container worker
   * */
  private[this] val maxHeapFractionForYarnContainerWorker: Double =
    mr3Conf.getContainerMaxJavaHeapFraction

  /**
   * Create an AMContainer for the container
   * After creating the AMContainer, add it to amContainers
   * Creates a ContainerLaunchContext and sends a launch request
   * */
  def createAddToAmContainerMap(
                                 container: Container,
                                 containerGroupLocalResources: Map[String, LocalResource],
                                 containerContext: ContainerContext,
                                 taskCommunicator: TaskCommunicatorForAMContainer,
                                 taskScheduler: TaskScheduler,
                                 allocatedNonNativeResource: MR3Resource): AMContainer = {
    amContainers.synchronized {
      // A container ID must be registered only once, though this check and the later put are
      // separate synchronized blocks.
      assert(!amContainers.isDefinedAt(container.getId),
        s"$amContainers ${container.getId}")
    }

    // Group resources come last, so on a shared key they override the session resource; only the
    // keys are handed to AMContainer.
    val initLocalResources = sessionLocalResources ++ containerGroupLocalResources

    /** AMContainer instance
     * @see [[AMContainer]]*/
    val amContainer = new AMContainer(
      container,
      taskCommunicator,
      taskScheduler,
      initLocalResources.keys,
      allocatedNonNativeResource,
      appContext) with SyncHandling[AMContainerEvent]

    // The handler is started before the launch request so the container can process events that
    // the launch produces.
    amContainer.startHandler()

    val maxHeapFraction: Option[Double] =
      // Local containers get no heap fraction; every other container gets the configured maximum
      // Java heap fraction.
      if (container.isLocalContainer)
        None
      else
        Some(maxHeapFractionForYarnContainerWorker)

    val containerLaunchContext = AMContainerUtil.createContainerLaunchContext(
      appContext,
      taskCommunicator.getServerAddress,
      initLocalResources,
      containerContext,
      container.getId,
      container.getResource,
      maxHeapFraction,
      mr3Conf)

    // Registering before launchRequest means events for this ID reach the container instead of
    // being dropped as sent to a completed container.
    amContainers.synchronized {
      amContainers.put(container.getId, amContainer)
    }
    amContainer.launchRequest(containerLaunchContext)

    amContainer
  }

  override def handle(event: AMContainerEvent): Unit = {
    val curAmContainer: Option[AMContainer] = amContainers.synchronized {
      // Only the lookup holds the lock; the event is handled outside it, so one slow container
      // does not block others.
      amContainers.get(event.containerId)
    }

    curAmContainer match {
      case Some(amContainer) =>
        amContainer.handle(event)
        // After completion the handler is stopped and the entry removed, and notifyAll wakes
        // waitUntilAllComplete to recheck.
        if (amContainer.isCompleted) {
          amContainer.stopHandler()
          amContainers.synchronized {
            amContainers -= event.containerId
            amContainers.notifyAll()
          }
          LOG.info(s"AMContainer removed from amContainers: ${event.containerId}")
        }
      case None =>
        // Events for unknown or already removed IDs are dropped with a warning.
        LOG.warn(s"$event sent to a completed Container ${event.containerId}")
    }
  }

  /**
   * Worker Container에 중지 요청
   *
   * @group WorkerContainer
   **/
  def sendStopRequestToAll(): Unit =
    amContainers.synchronized {
      for ((containerId, _) <- amContainers) {
        // Stop requests are dispatched as events; containers leave the map later, through handle.
        appContext.dispatchToAmContainer(AMContainerEventContainerStopRequest(containerId))
      }
    }

  /**
   * 모든 Worker Container가 amContainers에서 제거되면 리턴
   *
   * @group WorkerContainer
   **/
  @throws(classOf[InterruptedException])
  def waitUntilAllComplete(): Unit =
    amContainers.synchronized {
      while (!amContainers.isEmpty) {
        // wait releases the monitor so handle can remove entries; the loop rechecks after each
        // wake-up and returns at once if already empty.
        amContainers.wait()
      }
    }

  /**
   * Notify each TaskScheduler that its Worker Containers are completed
   *
   * @group WorkerContainer
   **/
  def stopAll(): Unit = {
    amContainers.synchronized {
      for ((containerId, amContainer) <- amContainers) {
        // Each container is reported in its own single-element Seq; the map itself is left
        // unchanged.
        amContainer.taskScheduler.handle(TaskSchedulerEventContainerCompleted(Seq(containerId)))
      }
    }
  }

  /**
   * Return amContainers' size
   * */
  def getNumContainerWorkers: Int = amContainers.synchronized {
    // The count includes containers that are launched but not yet completed.
    amContainers.size
  }

}

private[container] object AMContainerMap {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[AMContainerMap].getSimpleName))
}
