/*
 * Drives per-task-attempt heartbeats from a worker container to the task communicator.
 * registerTask puts a HeartbeatLoop into a shared map and runs it as a Future on
 * runExecutionContext; TaskRunner threads then look it up by attempt ID to queue user-code
 * messages or set a final succeeded or failed message. Each loop drains its queues under a lock,
 * sends one heartbeat carrying them plus an optional status update and duration, and passes any
 * returned messages to the TaskRunner. It repeats until its final message is accepted, termination
 * is requested, or a cancel finds no final message. A finished loop removes itself from the map,
 * which is what waitUntilHeartbeatLoopsEmpty polls for.
 */
package com.pelbevex.mr3.worker

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{ConcurrentHashMap, RejectedExecutionException, TimeUnit}

import org.apache.hadoop.yarn.util.Clock

import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.util.control.NonFatal
import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.api.common.{LogicalOutputCompositeMetaData, LogicalOutputSourceMetaData, LogicalOutputUnitMetaData, Logger, MR3Conf, MR3Exception, MR3UncheckedException, ProcessorSourceMetaData, RouteLogicalInputMetaData, RuntimeTaskSourceMetaData}
import com.pelbevex.mr3.api.{EventToInputInitializer, EventToVertexManager, RuntimeEnv, UserCodeEvent}
import com.pelbevex.mr3.api.worker.TaskSpec
import com.pelbevex.mr3.common.metrics.{GCTimeUpdater, TaskCounterUpdater}
import com.pelbevex.mr3.common.{Message, Utils}
import com.pelbevex.mr3.communicator.{Heartbeat, HeartbeatReply, TaskCommunicatorClient}
import com.pelbevex.mr3.dag.TaskAttemptUserCodeEvent

/**
 * This class interface methods are thread-friendly so can be shared among multiple TaskRunners running in separate threads.
 *
 * @param containerIdStr container ID in string
 * @param taskCancelRequested If true, a HeartbeatLoop with no pending final message stops.
 * @param containerShutdownInitiated If true, a task failure is not reported as fatal.
 * @param containerReporterWaitCond notified after a heartbeat carrying a final message is sent
 * @param runExecutionContext execution context for running HeartbeatLoop in Future
 * @param useFrameworkCounters If using Hadoop's counters for monitoring
 */
private[worker] class TaskReporter(
               pid: String,
               taskCommunicatorClient: TaskCommunicatorClient,
               containerIdStr: String,
               taskCancelRequested: AtomicBoolean,
               containerShutdownInitiated: AtomicBoolean,
               containerReporterWaitCond: Object,
               runExecutionContext: ExecutionContextExecutorService,
               useFrameworkCounters: Boolean,
               clock: Clock,
               mr3Conf: MR3Conf) {

  /**
   * Intervals are read once from mr3Conf in milliseconds and shared by every HeartbeatLoop this
   * reporter creates.
   */
  private[this] val amHeartbeatInterval: Duration = mr3Conf.getTaskAmHeartbeatInterval.millis
  private[this] val sendCounterInterval: Duration = mr3Conf.getTaskAmHeartbeatCounterInterval.millis
  private[this] val sendDurationInterval: Duration = mr3Conf.getTaskAmHeartbeatDurationInterval.millis
  /**
   * Caps how many messages of each kind one reply may carry; a reply that reaches this cap makes
   * the loop send again without waiting.
   */
  private[this] val maxEventsToGet = mr3Conf.getTaskMaxEventsPerHeartbeat

  /**
   * When framework counters are off, all three are null; they are only used in getStatusUpdateMsg
   * behind a useFrameworkCounters check. One counter set is shared by all loops, hence the
   * synchronized block there.
   */
  private[this] val (frameworkCounters,
                     gcTimeUpdater,
                     taskCounterUpdater) = if (useFrameworkCounters) {
    val frameworkCounters = new TezCounters()
    val gcTimeUpdater = new GCTimeUpdater(frameworkCounters)
    val taskCounterUpdater = new TaskCounterUpdater(frameworkCounters, mr3Conf.toHadoopConf, pid)
    (frameworkCounters, gcTimeUpdater, taskCounterUpdater)
  } else {
    (null, null, null)
  }

  /** TaskAttemptID -> HeartbeatLoop */
  private[this] val heartbeatLoops = new ConcurrentHashMap[TaskAttemptID, HeartbeatLoop]()

  /**
   * Polling period for waitUntilHeartbeatLoopsEmpty.
   */
  private def heartbeatLoopEmptyCheckDuration: Duration = 1.second

  /**
   *  Starts a HeartbeatLoop for the task in runExecutionContext. The HeartbeatLoop exits when a final message
   *  is sent, when the runtime task is terminated, or when the task is canceled with no final message.
   */
  def registerTask(taskSpec: TaskSpec, taskAttemptId: TaskAttemptID, taskRunner: TaskRunner): Unit = {

    // Only RejectedExecutionException from submitting the Future is caught here; failures inside
    // the loop are handled within the Future itself.
    try {
      // Create HeartbeatLoop
      val heartbeatLoop = new HeartbeatLoop(taskSpec, taskRunner)

      // Registering the same attempt ID twice would let two loops report for one attempt.
      assert(!heartbeatLoops.containsKey(taskAttemptId))

      // The loop is put in the map before it starts, so calls from the TaskRunner made right after
      // registration already find it.
      heartbeatLoops.put(taskAttemptId, heartbeatLoop)

      Future {
        try {
          heartbeatLoop.run()

        } catch { case e @ (NonFatal(_) | _: InterruptedException) =>
          // InterruptedException is caught alongside NonFatal, so an interrupted loop also ends
          // the runtime task, as a non-fatal termination.
          TaskReporter.LOG.warn(s"Abnormal termination of HeartbeatLoop ${taskAttemptId}", e)
          taskRunner.terminateRuntimeTask(isFatal = false)

        } finally {
          // Runs on every exit, normal or not, so the map shrinks to empty once all loops finish.
          heartbeatLoops.remove(taskAttemptId)
          TaskReporter.LOG.info(s"HeartbeatLoop removed: ${taskAttemptId}")
        }
      }(runExecutionContext)
    } catch { case e: RejectedExecutionException =>
      // Undoes the put above, because a rejected Future means the loop will never run and never
      // remove itself.
      heartbeatLoops.remove(taskAttemptId)
      throw new MR3UncheckedException(s"TaskReporter.registerTask() failed", e)
    }
  }

  /** Called by TaskRunner running in its own thread */
  def addUserCodeMessages(
      taskAttemptId: TaskAttemptID,
      srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
      routeMessages: List[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)],
      taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]]): Unit = {

    // If the loop has already ended or was never registered, the messages are dropped without
    // error.
    val heartbeatLoop = Option(heartbeatLoops.get(taskAttemptId))

    if (heartbeatLoop.nonEmpty) {
      heartbeatLoop.get.addUserCodeMessages(srcMessages, routeMessages, taskAttemptMessages)
    }
  }

  /** Called by TaskRunner running in its own thread */
  @throws[IOException]
  def canCommit(taskAttemptId: TaskAttemptID): Boolean = {
    // A synchronous call through the communicator client; it does not pass through the heartbeat
    // loop.
    taskCommunicatorClient.canCommit(containerIdStr, taskAttemptId)
  }

  /** Called by TaskRunner running in its own thread */
  def notifyTaskSucceeded(taskAttemptId: TaskAttemptID): Unit = {
    // A missing loop only produces a warning, since the success can no longer be reported.
    val heartbeatLoop = Option(heartbeatLoops.get(taskAttemptId))

    if (heartbeatLoop.isEmpty) {
      TaskReporter.LOG.warn(s"TaskRunner succeeds, but HeartbeatLoop has already terminated: ${taskAttemptId}")
    }

    if (heartbeatLoop.nonEmpty) {
      heartbeatLoop.get.notifyTaskSucceeded(taskAttemptId)
    }
  }

  /**
   * Called by TaskRunner running in its own thread.
   */
  def notifyTaskFailed(taskAttemptId: TaskAttemptID, th: Throwable, isFatal: Boolean): Unit = {
    // Unlike notifyTaskSucceeded, a missing loop is ignored here without any log line.
    val heartbeatLoop = Option(heartbeatLoops.get(taskAttemptId))
    if (heartbeatLoop.nonEmpty) {
      heartbeatLoop.get.notifyTaskFailed(taskAttemptId, th, isFatal)
    }
  }

  /**
   * Blocks the caller, checking once per second, until every loop has removed itself; it returns
   * at once if no loop is registered.
   */
  @throws[InterruptedException]
  def waitUntilHeartbeatLoopsEmpty(): Unit = {
    while (!heartbeatLoops.isEmpty) {
      Thread.sleep(heartbeatLoopEmptyCheckDuration.toMillis)
    }
  }

  /**
   * Holds all heartbeat state for one task attempt. Queues and finalMessage are written by
   * TaskRunner threads and drained by run(), so both sides touch them only under lock.
   */
  private class HeartbeatLoop(
      private[this] val taskSpec: TaskSpec,
      private[this] val taskRunner: TaskRunner) {

    /**
     * A def, so it is read from taskRunner.runTask on each use rather than captured at
     * construction.
     */
    private def taskAttemptId: TaskAttemptID = taskRunner.runTask.taskAttemptId
    private[this] val taskAttemptIdProto = com.pelbevex.mr3.common.TaskAttemptID.encode(taskAttemptId)
    private[this] val taskRunnerMetaData = TaskRunnerMetaData(taskSpec.vertexCommonTaskSpec.vertexName, taskAttemptId)

    // Each queue can be accessed by multiple threads calling addUserCodeMessages().
    private[this] val lock = new Object()
    private[this] val srcQueue = new ListBuffer[Message[UserCodeEvent, RuntimeTaskSourceMetaData]]
    private[this] val routeQueue = new ListBuffer[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)]
    private[this] val taskAttemptQueue = new ListBuffer[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]]
    /**
     * At most one pending final message; a new one replaces any that run() has not yet drained.
     */
    private[this] var finalMessage = Option.empty[TaskRunnerMessage[TaskRunnerEventTaskCompleted]]

    /**
     * Request IDs begin one past the initial ID. If the first reply reports lastRequestId equal to
     * the initial ID, that is requestId - 1, so the first heartbeat is treated as not yet applied
     * and resent.
     */
    private[this] var heartbeatCounter: Long = Heartbeat.initialHeartbeatRequestId + 1L
    private[this] var lastHeartbeatCounterTime: Duration = clock.getTime.millis
    private[this] var lastHeartbeatDurationTime: Duration = clock.getTime.millis
    /**
     * Cursors into the communicator's route and event streams; they advance only when a reply
     * answers the current requestId.
     */
    private[this] var nextFromProtoId: Int = 0
    private[this] var nextFromEventId: Int = 0
    /**
     * Set once the accepted reply answered a heartbeat that carried the final message; run() exits
     * after that.
     */
    private[this] var finalMessageSent: Boolean = false

    /**
     * run() waits on this between heartbeats; the notify methods signal it so a final message need
     * not wait out amHeartbeatInterval.
     */
    private[this] val waitCond = Utils.createWaitCond()

    // Only the first call to notifyTaskFailed() creates a final message.
    private[this] val notifyTaskFailedCalled: AtomicBoolean = new AtomicBoolean(false)

    /**
     * Returned on the resend path. It carries no messages and does not request termination, so
     * run() loops again without waiting.
     */
    private[this] val dummyHeartbeatReply =
      HeartbeatReply(0L,
        0, 0,
        false,
        List.empty, List.empty)

    @throws[MR3Exception]
    private def sendHeartbeat(
        srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
        routeMessages: List[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)],
        taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]],
        finalMsgToSend: Option[TaskRunnerMessage[TaskRunnerEventTaskCompleted]],
        statusUpdateMsg: Option[TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]],
        duration: Option[Duration]): (HeartbeatReply, Boolean) = {

      // The whole check, including forall, is skipped unless debug logging is enabled.
      assert {
        // srcMessages contains only events to input initializers or vertex managers
        !TaskReporter.LOG.isDebugEnabled || srcMessages.forall { msg =>
          msg.event.isInstanceOf[EventToInputInitializer] &&
            (msg.info == ProcessorSourceMetaData || msg.info.isInstanceOf[LogicalOutputSourceMetaData]) ||
            msg.event.isInstanceOf[EventToVertexManager] &&
              (msg.info == ProcessorSourceMetaData || msg.info.isInstanceOf[LogicalOutputSourceMetaData])
        }
      }

      assert {
        // routeMessages contains only LogicalOutputUnitMetaData or LogicalOutputCompositeMetaData
        !TaskReporter.LOG.isDebugEnabled || routeMessages.forall { pair =>
          pair._2.isInstanceOf[LogicalOutputUnitMetaData] ||
            pair._2.isInstanceOf[LogicalOutputCompositeMetaData]
        }
      }

      // group routeMessages by destination vertex name
      val requestId = heartbeatCounter
      // One list per destination vertex name; groupBy keeps the original order of messages inside
      // each group.
      val routeMessageGroups = routeMessages.groupBy(_._2.destVertexName)

      val heartbeat = Heartbeat((taskAttemptId, taskAttemptIdProto), requestId,
        nextFromProtoId, nextFromEventId, maxEventsToGet,
        srcMessages, routeMessageGroups, taskAttemptMessages,
        finalMsgToSend, statusUpdateMsg, duration)

      // Any exception here propagates to run(), which retries with the same drained lists and the
      // same requestId, since heartbeatCounter has not moved.
      val reply = taskCommunicatorClient.handleHeartbeat(containerIdStr, heartbeat)

      // This notify happens as soon as handleHeartbeat returns, before the reply is checked for
      // acceptance.
      if (finalMsgToSend.isDefined) {
        // Wake up threads waiting on containerReporterWaitCond without delay.
        containerReporterWaitCond.synchronized {
          containerReporterWaitCond.notifyAll()
        }
      }

      // The proto cursor advances by exactly the number of route messages returned, e.g. from 5 to
      // 8 with three messages.
      assert{ reply.routeMessages.size == reply.nextFromProtoId - heartbeat.fromProtoId }
      // nextFromEventId may advance by one more than the number of event messages.
      assert {
        reply.eventMessages.size == reply.nextFromEventId - heartbeat.fromEventId ||
          reply.eventMessages.size == reply.nextFromEventId - heartbeat.fromEventId + 1
      }

      // The reply answers this request, so the cursors are adopted and the counter moves on to the
      // next request.
      if (reply.lastRequestId == requestId) {
        nextFromProtoId = reply.nextFromProtoId
        nextFromEventId = reply.nextFromEventId
        // The first accepted heartbeat that carries a final message flips this flag; later ones
        // leave it alone.
        if (!finalMessageSent && finalMsgToSend.nonEmpty) {
          finalMessageSent = true
          TaskReporter.LOG.info(s"HeartbeatLoop set finalMessageSent: ${taskAttemptId}")
        }
        // Incremented only here, so a rejected reply resends under the same requestId.
        heartbeatCounter += 1L

        // wait before the next heartbeat only if fewer than maxEventsToGet messages were received
        val waitAfterReply = (reply.nextFromProtoId - heartbeat.fromProtoId) < maxEventsToGet &&
          (reply.nextFromEventId - heartbeat.fromEventId) < maxEventsToGet

        (reply, waitAfterReply)

      } else {
        // Only requestId - 1 means the communicator has not yet applied this request; any other
        // value cannot be recovered from.
        if (reply.lastRequestId != (requestId - 1L)) {
          throw new MR3Exception("TaskCommunicator and TaskReporter out of sync in" +
            s" ${taskAttemptId}:" +
            s" requestId = ${requestId}, reply.lastRequestId = ${reply.lastRequestId}")
        }

        // Put the drained messages back ahead of any queued meanwhile, and the final message back
        // unless a newer final message has been queued meanwhile, so the next run() resends them.
        lock synchronized {
          srcMessages ++=: srcQueue
          routeMessages ++=: routeQueue
          taskAttemptMessages ++=: taskAttemptQueue
          if (finalMessage.isEmpty && finalMsgToSend.nonEmpty) {
            finalMessage = finalMsgToSend
          }
        }
        (dummyHeartbeatReply, false)
      }
    }

    @throws[MR3Exception]
    @throws[InterruptedException]
    @tailrec
    final def run(): Unit = {

      // run() only recurses on branches where finalMessageSent is still false, so it never sends
      // after the final message.
      assert(!finalMessageSent)

      // Everything queued so far is taken in one locked step, so messages added later wait for the
      // next heartbeat.
      val (srcMsgs, routeMsgs, taskAttemptMsgs, finalMsgToSend) = lock synchronized {
        val srcMsgs = srcQueue.toList
        val routeMsgs = routeQueue.toList
        val taskAttemptMsgs = taskAttemptQueue.toList
        val finalMsgToSend = finalMessage

        srcQueue.clear()
        routeQueue.clear()
        taskAttemptQueue.clear()
        finalMessage = None

        (srcMsgs, routeMsgs, taskAttemptMsgs, finalMsgToSend)
      }

      val currentTime = clock.getTime.millis
      // Counters go out with every final message, or once the interval has passed. For example,
      // with a 5000 ms interval and the last send at 0 ms, a heartbeat at 5001 ms includes them.
      val sendCounters = (finalMsgToSend.nonEmpty ||
        (currentTime - lastHeartbeatCounterTime) > sendCounterInterval)

      if (sendCounters) {
        TaskReporter.LOG.info(s"Heartbeat with sendCounters set to true: ${taskAttemptId}")
        lastHeartbeatCounterTime = currentTime
      }

      // The status update is built only when sendCounters is true and is otherwise None.
      val statusUpdateMsg = getStatusUpdateMsg(sendCounters, finalMsgToSend.nonEmpty)

      // Uses the same rule as counters but with its own timestamp and interval.
      val sendDuration = (finalMsgToSend.nonEmpty ||
        (currentTime - lastHeartbeatDurationTime) > sendDurationInterval)

      if (sendDuration) {
        lastHeartbeatDurationTime = currentTime
      }

      val duration = if (sendDuration) Some(taskRunner.getDuration(currentTime)) else None

      var reply: HeartbeatReply = null
      var waitAfterUpdate: Boolean = false
      // Counts failed sends of this one heartbeat. With numSendHeartbeatCount = 3, failures 1 and
      // 2 sleep and retry, and failure 3 is rethrown, so at most three sends and two sleeps.
      var nonFatalCount: Int = 0
      while (reply == null) {
        try {
          val sendResult = sendHeartbeat(srcMsgs, routeMsgs, taskAttemptMsgs, finalMsgToSend, statusUpdateMsg, duration)
          reply = sendResult._1
          waitAfterUpdate = sendResult._2
        } catch { case NonFatal(e) =>
          nonFatalCount += 1
          if (nonFatalCount < TaskReporter.numSendHeartbeatCount) {
            TaskReporter.LOG.warn(s"Error in sendHeartbeat() ${taskAttemptId}, ${nonFatalCount}," +
              s" sleep and retry", e)
            Thread.sleep(TaskReporter.sleepSendHeartbeat.toMillis)
          } else {
            TaskReporter.LOG.error(s"sendHeartbeat() failed after" +
              s" ${TaskReporter.numSendHeartbeatCount} attempts: ${taskAttemptId}")
            // Rethrowing ends run(); registerTask's Future then terminates the runtime task and
            // removes the loop.
            throw e
          }
        }
      }

      // once finalMessageSent is set, the reply is never dummyHeartbeatReply
      assert(reply != dummyHeartbeatReply || !finalMessageSent)

      // Returned messages are dispatched before the exit checks, so even the last reply's messages
      // reach the TaskRunner.
      if (reply.routeMessages.nonEmpty || reply.eventMessages.nonEmpty) {
        taskRunner.handleUserCodeMessages(reply.routeMessages, reply.eventMessages)
      }

      // The communicator can stop the task; this also ends the loop below, whether or not a final
      // message was sent.
      if (reply.terminateRuntimeTask) {
        TaskReporter.LOG.info(s"HeartbeatReply.terminateRuntimeTask true: ${taskAttemptId}")
        taskRunner.terminateRuntimeTask(isFatal = false)
      }

      // Anything still queued at exit is never sent; it is only counted in a warning.
      if (finalMessageSent || reply.terminateRuntimeTask) {
        TaskReporter.LOG.info(s"Exiting with finalMessageSent ${finalMessageSent}: ${taskAttemptId}")
        lock synchronized {
          val numPendingMsgs = srcQueue.size + routeQueue.size
          if (numPendingMsgs > 0) {
            TaskReporter.LOG.warn(s"Exiting TaskReporter with queue size ${numPendingMsgs}: ${taskAttemptId}")
          }
        }

      } else if (taskCancelRequested.get()) {
        // A cancel stops the loop only when no final message is pending, including one put back by
        // the resend path; otherwise the loop keeps going, without waiting, until it is delivered.
        val finalMessageEmpty = lock synchronized{ finalMessage.isEmpty }
        if (finalMessageEmpty) {
          TaskReporter.LOG.warn("TaskReporter canceled with no final message," +
            s" stopping HeartbeatLoop for ${taskAttemptId}")
        } else {
          run()
        }

      } else {
        // The wait is skipped when the last reply hit maxEventsToGet or was a resend, so a backlog
        // is drained right away.
        if (waitAfterUpdate) {
          waitCond.await(amHeartbeatInterval.toMillis, TimeUnit.MILLISECONDS)
        }

        // A tail call checked by @tailrec, so looping does not grow the stack.
        run()
      }
    }

    /**
     * Returns None unless counters are due; framework counters are added only when a final message
     * goes out with this heartbeat.
     */
    private def getStatusUpdateMsg(
        sendCounters: Boolean,
        existsFinalMsgToSend: Boolean): Option[TaskRunnerMessage[TaskRunnerEventTaskStatusUpdate]] = {
      if (sendCounters) {
        val taskStatusUpdate = taskRunner.getStatusUpdateEvent

        // add framework counters only to the final status update
        if (existsFinalMsgToSend && useFrameworkCounters) {
          // frameworkCounters belongs to the reporter and is shared by all loops, so the update
          // and the copy are done under its own monitor.
          frameworkCounters synchronized {
            updateFrameworkCounters()
            taskStatusUpdate.counters.incrAllCounters(frameworkCounters)
          }
        }

        Some(TaskRunnerMessage(taskStatusUpdate, taskRunnerMetaData))

      } else {
        None
      }
    }

    /**
     * Refreshes the shared counters just before they are copied into a final status update.
     */
    private def updateFrameworkCounters(): Unit = {
      gcTimeUpdater.updateGcCounter()
      taskCounterUpdater.updateCounters()
    }

    /** Called by TaskRunner in its own thread */
    def addUserCodeMessages(
        srcMessages: List[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
        routeMessages: List[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)],
        taskAttemptMessages: List[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]]): Unit = {
      // Appends keep the order in which the TaskRunner produced the messages, behind anything not
      // yet drained.
      lock synchronized {
        srcQueue ++= srcMessages
        routeQueue ++= routeMessages
        taskAttemptQueue ++= taskAttemptMessages
      }
    }

    /**
     * Each call replaces any final message run() has not drained yet.
     */
    def notifyTaskSucceeded(taskAttemptId: TaskAttemptID): Unit = {
      assert(taskAttemptId == this.taskAttemptId)

      TaskReporter.LOG.info(s"HeartbeatLoop.notifyTaskSucceeded: ${taskAttemptId}")

      lock synchronized {
        finalMessage = Some(TaskRunnerMessage(TaskRunnerEventTaskSucceeded, taskRunnerMetaData))
      }

      // Signalled after the lock is released, so a waiting run() wakes promptly and finds the
      // message.
      waitCond.signal()
    }

    def notifyTaskFailed(taskAttemptId: TaskAttemptID, th: Throwable, isFatal: Boolean): Unit = {
      assert(taskAttemptId == this.taskAttemptId)

      // compareAndSet lets exactly one caller build the failure message, even under concurrent
      // calls; later calls only log.
      if (notifyTaskFailedCalled.compareAndSet(false, true)) {
        val diagnostic = Utils.expandToStackTrace(th)
        // Once container shutdown has begun, a failure is reported as non-fatal even when the
        // caller said fatal.
        val isFatalFinal = isFatal && !containerShutdownInitiated.get()

        TaskReporter.LOG.info(s"notifyTaskFailed(): ${taskAttemptId} ${isFatalFinal}" +
          s", TaskRunnerEventTaskFailed(${diagnostic})")

        val taskRunnerEvent = TaskRunnerEventTaskFailed(diagnostic = diagnostic, isFatalFinal)

        lock synchronized {
          finalMessage = Some(TaskRunnerMessage(taskRunnerEvent, taskRunnerMetaData))
        }

        // Wakes run() so the failure is reported without waiting out the heartbeat interval.
        waitCond.signal()

      } else {
        TaskReporter.LOG.warn(s"notifyTaskFailed() already called: ${taskAttemptId}")
      }
    }
  }
}

/**
 * Shared logger and the retry settings used by run() when sendHeartbeat throws.
 */
private[worker] object TaskReporter {
  val LOG = Logger(LoggerFactory.getLogger(classOf[TaskReporter].getSimpleName))

  // constants

  val numSendHeartbeatCount = 3
  /**
   * Pause between failed sends of the same heartbeat.
   */
  val sleepSendHeartbeat: FiniteDuration = 1.second
}
