/*
 * Tracks liveness of task attempts and containers by recording the clock time of each id's latest
 * heartbeat. Callers register an id, ping it as heartbeats arrive and unregister it when done, all
 * through one lock-guarded map. After start, a background loop scans that map every check interval
 * and hands each id whose last ping is older than the timeout to handleTimeout. The two subclasses
 * differ only in their timeout settings and in the timeout event they dispatch.
 */
package com.pelbevex.mr3.master

import com.pelbevex.mr3.api.{DAGID, TaskAttemptID, TaskID, VertexID}
import com.pelbevex.mr3.api.common.{Logger, MR3Conf}
import com.pelbevex.mr3.container.{AMContainerEventTimeout, ContainerID}
import com.pelbevex.mr3.dag.TaskAttemptEventTimeout
import com.pelbevex.mr3.AppContext
import org.slf4j.LoggerFactory

import scala.collection.mutable.HashMap
import scala.concurrent.duration._
import scala.language.postfixOps

final private[master]
case class ReportTime(lastPing: Long) extends AnyVal

private[master] object HeartbeatHandler {
  val LOG = Logger( LoggerFactory.getLogger(getClass.getSimpleName) )
}

abstract private[mr3]
class HeartbeatHandler[T](name: String, appContext: AppContext)
  extends Service(name) {
  import HeartbeatHandler._

  private[this] def executionContext = appContext.executionContext

  private[this] val handlerLock = new AnyRef

  /**
   * Maps each registered id to its last ping time; every read and write holds handlerLock.
   */
  private[this] val runningMap = HashMap.empty[T, ReportTime]

  /**
   * Volatile so the loop on the executor thread sees a stop issued from another thread.
   */
  @volatile private[this] var stopped: Boolean = false

  protected def timeout: Duration

  protected def timeoutCheckInterval: Duration

  def initialize(): Unit

  def start(): Unit = {
    // When the timeout is zero there is no runnable, so no checking ever starts.
    runnable.foreach(executionContext.submit)
  }

  def stop(): Unit = {
    stopped = true
  }

  private def hasTimedOut(reportTime: ReportTime, currentTime: Long): Boolean = {
    // Strict comparison: with lastPing 1000 and a 500 ms timeout, time 1500 is still live and 1501
    // has timed out.
    reportTime.lastPing + this.timeout.toMillis < currentTime
  }

  def handleTimeout(id: T): Unit

  private def runnable: Option[Runnable] = {
    if (timeout > 0.seconds) {
      Option(new Runnable {
        override def run(): Unit = {
          while (!stopped) {
            val currentTime = appContext.clock.getTime
            LOG.info(s"Timeout check in ${HeartbeatHandler.this.name}")
            // handleTimeout runs while holding the lock, so register, ping and unregister block
            // until the scan ends. Timed-out ids are not removed, so they are reported again on
            // each scan until unregistered.
            handlerLock.synchronized {
              runningMap.foreach { case (id, reportTime) =>
                if (hasTimedOut(reportTime, currentTime)) {
                  handleTimeout(id)
                }
              }
            } // end of synchronized

            try {
              Thread.sleep(timeoutCheckInterval.toMillis)
            } catch {
              case _: InterruptedException =>
                // An interrupt ends the loop just as stop does.
                stopped = true
            }
          } // end of while
        } // end of run()
      })
    } else {
      None
    }
  } // end of runnable()

  def register(id: T): Unit = {
    val time: Long = appContext.clock.getTime
    val prevTime = handlerLock.synchronized{ runningMap.put(id, ReportTime(time)) }
    // Registering an id twice trips this assertion.
    assert(prevTime.isEmpty, s"$prevTime")
  }

  def unregister(id: T): Unit = {
    val prevTime = handlerLock.synchronized{ runningMap.remove(id) }
    // Unregistering an id that was never registered, or was already removed, trips this assertion.
    assert(prevTime.isDefined)
  }

  /**
   * Update the last ping time for the specified id.
   */
  def ping(id: T): Unit = {
    val lastPing: Long = appContext.clock.getTime
    handlerLock.synchronized {
      // Pings for unregistered ids are ignored, so a late heartbeat cannot bring back a removed
      // entry.
      if (runningMap.isDefinedAt(id)) {
        runningMap.put(id, ReportTime(lastPing))
      }
    }
  }
}

private[mr3]
class TaskHeartbeatHandler(
    appContext: AppContext,
    mr3Conf: MR3Conf)
  extends HeartbeatHandler[TaskAttemptID](classOf[HeartbeatHandler[_]].getSimpleName + ":Task", appContext) {

  import HeartbeatHandler._

  protected val timeout: Duration =
    // Negative settings are clamped to zero, which turns timeout checking off.
    math.max(mr3Conf.getHeartbeatTaskTimeout, 0) millis

  protected val timeoutCheckInterval: Duration =
    math.max(mr3Conf.getTaskHeartbeatTimeoutCheck, 0) millis

  // AM_HEARTBEAT_COUNTER_INTERVAL_MS should be smaller than task timeout
  require(mr3Conf.getTaskAmHeartbeatCounterInterval < mr3Conf.getHeartbeatTaskTimeout,
    s"${MR3Conf.MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS} " +
      s"(${mr3Conf.getTaskAmHeartbeatCounterInterval}) should be smaller than " +
      s"${MR3Conf.MR3_HEARTBEAT_TASK_TIMEOUT_MS} " +
      s"(${mr3Conf.getHeartbeatTaskTimeout})")

  def initialize(): Unit = {}

  override def handleTimeout(taskAttemptId: TaskAttemptID): Unit = {
    LOG.warn(s"TaskHeartbeatHandler handleTimeout ${taskAttemptId}")

    val taskId: TaskID = taskAttemptId.taskId
    val vertexId: VertexID = taskId.vertexId
    val dagId: DAGID = vertexId.dagId

    // The attempt is found by walking from its DAG to its vertex and then its task. If the DAG is
    // not running, only a warning is logged. If the attempt is missing, nothing is dispatched.
    appContext.getRunningDag(dagId) match {
      case Some(dag) =>
        val vertex = dag.getVertexWithId(vertexId)
        val task = vertex.getTask(taskId.id)
        val taskAttempt = task.getTaskAttempt(taskAttemptId)
        taskAttempt.foreach(_.dispatch(TaskAttemptEventTimeout))
      case None =>
        LOG.warn(s"TaskHeartbeatHandler.handleTimeout: unknown ${taskAttemptId}")
    }
  }
}

private[mr3]
class ContainerHeartbeatHandler(appContext: AppContext, mr3Conf: MR3Conf)
  extends HeartbeatHandler[ContainerID](classOf[HeartbeatHandler[_]].getSimpleName + ":Container", appContext) {

  import HeartbeatHandler._

  protected val timeout: Duration =
    math.max(mr3Conf.getHeartbeatContainerTimeout, 0) millis

  protected val timeoutCheckInterval: Duration =
    math.max(mr3Conf.getContainerHeartbeatTimeoutCheck, 0) millis

  def initialize(): Unit = {}

  override def handleTimeout(containerId: ContainerID): Unit = {
    LOG.warn(s"ContainerHeartbeatHandler handleTimeout ${containerId}")

    // Only reports the timeout to the container handling. The entry stays registered here.
    appContext.dispatchToAmContainer(AMContainerEventTimeout(containerId))
  }
}
