package com.pelbevex.mr3.tez.shufflehandler

import java.util
import java.util.concurrent.CountDownLatch

import com.pelbevex.mr3.api.common.Logger
import com.pelbevex.mr3.tez.{TaskAttemptStopRequestEvent, TaskContext, TezCompat}
import org.apache.hadoop.fs.{LocalDirAllocator, Path}
import org.apache.hadoop.mapred.ShuffleHandler
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.server.api.{ApplicationInitializationContext, AuxiliaryLocalPathHandler}
import org.apache.tez.common.TezUtils
import org.apache.tez.runtime.api.{AbstractLogicalIOProcessor, Event, LogicalInput, LogicalOutput, ProcessorContext}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * The daemon processor that runs the shuffle handler of a ContainerWorker, so that Tez fetchers in
 * other workers can read the outputs of this worker. It hands on to Hadoop's ShuffleHandler (the
 * mapreduce_shuffle service that Tez fetchers talk to by default), secured by the session's job
 * token. It serves until a TaskAttemptStopRequestEvent arrives or the task is aborted.
 */
class ShuffleHandlerDaemonProcessor(context: ProcessorContext) extends AbstractLogicalIOProcessor(context) {

  private[this] val LOG = Logger(LoggerFactory.getLogger(classOf[ShuffleHandlerDaemonProcessor].getSimpleName))

  private[this] val stopRequested = new CountDownLatch(1)
  private[this] var shuffleHandler: ShuffleHandler = _

  /**
   * In a Kubernetes shuffle-only worker, each daemon task takes one port from the service data.
   * Otherwise the handler uses the daemon shuffle port and then publishes the port it listens on.
   */
  override def initialize(): Unit = {
    val taskContext = getContext.asInstanceOf[TaskContext]
    val conf = TezUtils.createConfFromUserPayload(getContext.getUserPayload)
    val serviceId = TezCompat.shuffleServiceId(conf)
    val port: Int = if (taskContext.useShuffleHandlerProcessOnK8s) {
      taskContext.consumeServiceProviderMetaData(serviceId)
    } else {
      taskContext.getDaemonShuffleHandlerUsePort()._2
    }
    conf.setInt(ShuffleHandler.SHUFFLE_PORT_CONFIG_KEY, port)

    shuffleHandler = new ShuffleHandler()
    // ShuffleHandler asks the path handler that a NodeManager would set for
    // usercache/<user>/appcache/<appId>/output/<map id>/file.out[.index]; the tasks of this
    // ContainerWorker write output/<map id>/file.out[.index] under its work dirs.
    val appDir = s"usercache/${taskContext.getJobUserName()}/appcache/${taskContext.getApplicationId()}/"
    conf.setStrings(YarnConfiguration.NM_LOCAL_DIRS, taskContext.getWorkDirs(): _*)
    val workDirs = new LocalDirAllocator(YarnConfiguration.NM_LOCAL_DIRS)
    shuffleHandler.setAuxiliaryLocalPathHandler(new AuxiliaryLocalPathHandler {
      override def getLocalPathForRead(path: String): Path = workDirs.getLocalPathToRead(path.stripPrefix(appDir), conf)
      override def getLocalPathForWrite(path: String): Path = workDirs.getLocalPathForWrite(path.stripPrefix(appDir), conf)
      override def getLocalPathForWrite(path: String, size: Long): Path =
        workDirs.getLocalPathForWrite(path.stripPrefix(appDir), size, conf)
      override def getAllLocalPathsForRead(path: String): java.lang.Iterable[Path] =
        workDirs.getAllLocalPathsToRead(path.stripPrefix(appDir), conf)
    })
    shuffleHandler.init(conf)
    shuffleHandler.start()
    shuffleHandler.initializeApplication(new ApplicationInitializationContext(
      taskContext.getJobUserName(), taskContext.getApplicationId(),
      taskContext.getServiceConsumerMetaData(serviceId)))

    val metaData = shuffleHandler.getMetaData
    LOG.info(s"ShuffleHandler started for $serviceId on port ${ShuffleHandler.deserializeMetaData(metaData.duplicate())}")
    if (!taskContext.useShuffleHandlerProcessOnK8s) {
      taskContext.appendServiceProviderMetaData(serviceId, metaData)
    }
  }

  override def run(inputs: util.Map[String, LogicalInput], outputs: util.Map[String, LogicalOutput]): Unit = {
    stopRequested.await()
  }

  override def handleEvents(events: util.List[Event]): Unit = {
    events.asScala.foreach {
      case _: TaskAttemptStopRequestEvent =>
        LOG.info("ShuffleHandler requested to stop")
        stopRequested.countDown()
      case event =>
        LOG.warn(s"ShuffleHandlerDaemonProcessor ignores $event")
    }
  }

  override def abort(): Unit = {
    stopRequested.countDown()
  }

  override def close(): Unit = {
    if (shuffleHandler != null) {
      shuffleHandler.stop()
    }
  }
}
