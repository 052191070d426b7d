/*
 * Polls the task communicator for a worker's next container command. Each poll decides whether to
 * ask for more tasks, whether to report an idle timeout, and whether the worker should be killed
 * once it finishes. Local kill and cancel flags are checked before any remote call is made. Other
 * threads change the polling state through reconfigure, and the polling loop reads that state
 * under the shared waitCond monitor. The loop also sleeps on that monitor between empty replies,
 * so a change in memory can wake it early.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Exception}
import com.pelbevex.mr3.communicator._
import org.slf4j.LoggerFactory

import java.util.concurrent.atomic.AtomicBoolean
import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.language.postfixOps

private[worker] object ContainerReporter {
  val LOG = Logger(LoggerFactory.getLogger(classOf[ContainerReporter].getSimpleName))

  val numTryGetContainerCommand = 3
  val sleepGetContainerCommand = 1 second
}

private[worker] class ContainerReporter(
  taskCommunicatorClient: TaskCommunicatorClient,
  containerIdStr: String,
  containerCancelRequested: AtomicBoolean,
  killWhenFinished: AtomicBoolean,
  mr3Conf: MR3Conf,
  containerKillRequested: AtomicBoolean) {
  import ContainerReporter._

  private[this] val getCommandInterval: Duration = mr3Conf.getContainerGetCommandInterval millis
  private[this] val busyWaitInterval: Duration = mr3Conf.getContainerBusyWaitInterval millis
  /**
   * A negative configured timeout becomes zero, so the first idle wait is enough to exceed it.
   */
  private[this] val containerIdleTimeout: Duration = math.max(mr3Conf.getContainerIdleTimeout, 0) millis

  /**
   * Only the polling method changes this counter, and it adds one before each remote call, so the
   * first request carries 1.
   */
  private[this] var requestId = 0L

  val waitCond = new Object()
  private[this] var needMoreTask = false
  private[this] var isContainerWorkerIdle = false
  private[this] var cumulativeIdleTime: Duration = 0 millis
  private[this] var sentIdleTimeout = false
  private[this] var waitDuration: Duration = 0 millis
  private[this] var sleepTaskMemoryMb = 0

  // The fields start as needMoreTask false and idle false, so this call flips both. That sets
  // waitDuration to busyWaitInterval and leaves cumulativeIdleTime at zero. sleepTaskMemoryMb
  // stays 0 and sends no notify.
  waitCond synchronized { reconfigure(true, true, 0) }

  private[this] val elasticExecutionMemoryThresholdPercent =
    // The percentage is clamped to 0..100, and 0 turns elastic execution off. For example, a
    // 4096MB max heap at 80 gives a threshold of about 3277MB.
    math.min(math.max(mr3Conf.getContainerElasticExecutionMemoryThresholdPercent, 0), 100)
  private[this] val useElasticExecution = elasticExecutionMemoryThresholdPercent > 0
  private[this] val usedMemoryThresholdBytes =
    Runtime.getRuntime.maxMemory * elasticExecutionMemoryThresholdPercent / 100

  LOG.info(s"Elastic execution: $elasticExecutionMemoryThresholdPercent% ${usedMemoryThresholdBytes >> 20}MB")

  private def getCurrentUsedMemoryBytes: Long = {
    // Used heap is the committed heap minus its free part.
    Runtime.getRuntime.totalMemory() - Runtime.getRuntime.freeMemory()
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  def getContainerCommand(): ContainerCommand = {
    LOG.info("Fetching ContainerCommand")
    val containerCommand = getContainerCommandFromTaskCommunicator()
    LOG.info(s"$containerIdStr: Fetched a new ContainerCommand $containerCommand")
    containerCommand
  }

  @throws[InterruptedException]
  @throws[MR3Exception]
  @tailrec
  private def getContainerCommandFromTaskCommunicator(): ContainerCommand = {
    // A kill request wins over a cancel request. getAndSet consumes the cancel, so each cancel
    // produces a single KillWhenFinished without a remote call.
    if (containerKillRequested.get()) {
      LOG.warn("killRequested == true, detaching ContainerWorker from DAGAppMaster")
      setKillWhenFinished()
      ContainerCommandKill
    } else if (containerCancelRequested.getAndSet(false)) {
      LOG.warn("cancelRequested == true, skip calling TaskCommunicator")
      setKillWhenFinished()
      ContainerCommandKillWhenFinished
    } else {
      requestId += 1L

      // The shared fields are snapshotted under the lock. idleTimeout is true once per idle
      // period, when accumulated idle time passes the timeout and no timeout has been sent yet.
      val (currentNeedMoreTask, currentIsContainerWorkerIdle, idleTimeout) =
        waitCond synchronized {
          (
            needMoreTask,
            isContainerWorkerIdle,
            if (!sentIdleTimeout && cumulativeIdleTime > containerIdleTimeout) true else false)
        }

      // with elastic execution, a busy ContainerWorker stops asking for Tasks once used memory exceeds the threshold
      val finalNeedMoreTask =
        if (currentNeedMoreTask && !killWhenFinished.get) {
          if (useElasticExecution && !currentIsContainerWorkerIdle) {
            val currentUsedMemoryBytes = getCurrentUsedMemoryBytes
            if (currentUsedMemoryBytes > usedMemoryThresholdBytes) {
              LOG.warn(s"Elastic execution stops requesting new Tasks: ${currentUsedMemoryBytes >> 20}MB")
              false
            } else {
              true
            }
          } else {
            true
          }
        } else {
          false
        }

      // Tasks are never requested while kill-when-finished is set.
      assert(!finalNeedMoreTask || !killWhenFinished.get)

      val command =
        taskCommunicatorClient.getContainerCommand(
          containerIdStr,
          requestId,
          idleTimeout,
          finalNeedMoreTask,
          killWhenFinished.get,
          sleepTaskMemoryMb)

      // This is marked only after the call returns. It is cleared again only when reconfigure
      // moves the worker out of idle.
      if (idleTimeout) {
        waitCond synchronized { sentIdleTimeout = true }
      }

      command match {
        // nothing to do: wait (accumulating idle time if idle) and ask again
        case ContainerCommandStayIdle(
          dagsDeparted, dagsToDeleteLocalDir, vertexIdsFinished, vertexIdsDestComplete, credentials)
          // Only a reply with every collection empty loops. A StayIdle reply that carries any
          // departed DAGs, finished vertices or credentials falls through to the last case and is
          // returned.
          if dagsDeparted.isEmpty && dagsToDeleteLocalDir.isEmpty && vertexIdsFinished.isEmpty &&
           vertexIdsDestComplete.isEmpty && credentials.isEmpty =>
          waitCond synchronized {
            if (isContainerWorkerIdle) {
              // Idle time grows by the nominal waitDuration before waiting, not by the time
              // actually slept.
              cumulativeIdleTime = cumulativeIdleTime + waitDuration
            }
            // A notifyAll from reconfigure can end this wait early. Because the recursive call is
            // a tail call, repeated empty replies do not grow the stack.
            waitCond.wait(waitDuration.toMillis)
          }
          getContainerCommandFromTaskCommunicator()
        // Kill replies also latch killWhenFinished, so later polls stop asking for tasks.
        case ContainerCommandKillWhenFinished | ContainerCommandKill =>
          setKillWhenFinished()
          command
        case _ =>
          command
      }
    }
  }

  private def setKillWhenFinished(): Unit = {
    LOG.info(s"Setting killWhenFinished to true")
    killWhenFinished.set(true)
  }

  @throws[MR3Exception]
  def notifyTaskLaunchFailed(taskAttemptId: TaskAttemptID): Boolean = {
    taskCommunicatorClient.notifyTaskLaunchFailed(containerIdStr, taskAttemptId)
  }

  def reconfigure(newNeedMoreTask: Boolean, newIsContainerWorkerIdle: Boolean, newSleepTaskMemoryMb: Int): Unit = {
    // The changed-flags are returned so the logging happens outside the lock.
    val (containerWorkerIdleChanged, needMoreTaskChanged, sleepTaskMemoryMbChanged) = waitCond synchronized {
      var returnValue1 = false
      if (this.isContainerWorkerIdle != newIsContainerWorkerIdle) {
        this.isContainerWorkerIdle = newIsContainerWorkerIdle
        // Leaving idle resets the idle accounting. The assert checks that entering idle always
        // starts from that reset state.
        if (! this.isContainerWorkerIdle) {
          this.cumulativeIdleTime = 0.millis
          this.sentIdleTimeout = false
        }
        assert(cumulativeIdleTime == (0 millis) && !sentIdleTimeout)
        returnValue1 = true
      }

      var returnValue2 = false
      if (this.needMoreTask != newNeedMoreTask) {
        this.needMoreTask = newNeedMoreTask
        // The worker polls at busyWaitInterval while it wants tasks and at getCommandInterval
        // otherwise.
        this.waitDuration = if (this.needMoreTask) busyWaitInterval else getCommandInterval
        returnValue2 = true
      }

      var returnValue3 = false
      if (this.sleepTaskMemoryMb != newSleepTaskMemoryMb) {
        this.sleepTaskMemoryMb = newSleepTaskMemoryMb
        returnValue3 = true
        // Wakes the polling thread so that the next request carries the new memory figure
        // promptly.
        waitCond.notifyAll()
      }

      (returnValue1, returnValue2, returnValue3)
    }

    if (containerWorkerIdleChanged || needMoreTaskChanged || sleepTaskMemoryMbChanged) {
      LOG.info(s"ContainerReporter updated: $newNeedMoreTask, $newIsContainerWorkerIdle, $newSleepTaskMemoryMb")
    }
  }
}
