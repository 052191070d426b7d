/*
 * Runs one task attempt in a worker: the runner builds a LogicalIOProcessorRuntimeTask from the
 * run command, registers itself with the TaskReporter, then runs the task with the taskResult
 * promise. The runtime task calls back through TaskRunnerUmbilical to emit user-code events, which
 * are sorted by kind and forwarded to the reporter. It also calls reportFailure, killSelf or
 * signalFatalError, each of which terminates the task at most once and notifies the reporter.
 * Through TaskReporterCallback, the runner supplies status and duration and delivers incoming
 * messages to the runtime task.
 */
package com.pelbevex.mr3.worker

import java.util.concurrent.atomic.AtomicBoolean

import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.api._
import com.pelbevex.mr3._
import com.pelbevex.mr3.common.Message
import com.pelbevex.mr3.communicator.ContainerCommandRunTask
import com.pelbevex.mr3.dag.TaskAttemptUserCodeEvent
import com.pelbevex.mr3.api.worker.{TaskRunnerContext, TaskRunnerUmbilical}
import org.apache.hadoop.security.UserGroupInformation
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.Promise

private[worker] object TaskRunner {
  val LOG = Logger(LoggerFactory.getLogger(classOf[TaskRunner].getSimpleName))
}

private[worker] trait TaskReporterCallback {
  def getStatusUpdateEvent: TaskRunnerEventTaskStatusUpdate

  def getDuration(currentTime: Duration): Duration

  def handleUserCodeMessages(
      routeMessages: Iterable[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)],
      eventMessages: Iterable[Message[UserCodeEvent, AMDestMetaData]]): Unit
}

/**
 * Runs a single task attempt by calling RuntimeTask.run() with the taskResult promise.
 *
 * @param terminationChecker called when the runtime task is terminated for the first time
 */
private[worker] class TaskRunner (
    taskRunnerContext: TaskRunnerContext,
    val runTask: ContainerCommandRunTask,
    val taskReporter: TaskReporter,
    val taskBatch: TaskBatch,
    val taskResult: Promise[TaskResult],
    terminationChecker: Option[(TaskRunner, Boolean) => Unit],
    startTime: Duration,
    val taskResultCallbackStarted: AtomicBoolean
  ) extends TaskReporterCallback with TaskRunnerUmbilical { taskRunner =>

  import TaskRunner._

  def taskUgi: UserGroupInformation = taskBatch.taskUgi

  /**
   * Built eagerly when the runner is constructed, from the first element of taskSpec, with this
   * runner passed as the task's umbilical.
   */
  val runtimeTask: RuntimeTask = {
    new LogicalIOProcessorRuntimeTask(
      taskRunnerContext,
      runTask.taskSpec._1,
      runTask.taskAttemptId,
      this,
      taskBatch)
  }

  /**
   * Volatile so that a write from signalFatalError or setSignaledFatalError is seen by
   * addUserCodeMessages without locking.
   */
  @volatile private[this] var signaledFatalError: Boolean = false

  /**
   * Guards terminateRuntimeTask, so the termination checker and the interrupt happen at most once
   * per runner.
   */
  private[this] val runtimeTaskTerminated = new AtomicBoolean(false)

  LOG.info(s"TaskRunner created for ${runTask.taskAttemptId}")

  def run(): Unit = {
    LOG.info(s"TaskRunner.run() starts: ${runTask.taskAttemptId}")

    try {
      // Registration comes first, so the reporter already holds this runner when the runtime task
      // starts emitting events or reporting failure.
      taskReporter.registerTask(runTask.taskSpec._1,
                                runTask.taskAttemptId, taskRunner)
      runtimeTask.run(taskResult)
    } catch {
      case ex: Exception =>
        LOG.error(s"Exception from runtimeTask.run() for ${runTask.taskAttemptId}", ex)
        // Only Exceptions are caught; Errors propagate to the caller. Promise.failure throws
        // IllegalStateException if the promise was already completed.
        taskResult.failure(new TaskResultException(this, ex))
    }
  }

  /** Used for cleanup without logging */
  def cleanupRuntimeTask(): Unit = {
    runtimeTask.cleanup()
  }

  /**
   * @param isFatal passed to terminationChecker
   * @return false if already terminated before
   */
  def terminateRuntimeTask(isFatal: Boolean): Boolean = {
    // The first caller wins. For example, if reportFailure terminates first and signalFatalError
    // follows, the second call only logs and returns false, but signalFatalError still notifies
    // the reporter.
    if (runtimeTaskTerminated.compareAndSet(false, true)) {
      // The checker runs before the interrupt and receives the isFatal flag of whichever call won.
      terminationChecker.foreach(_.apply(this, isFatal))
      runtimeTask.interruptRuntimeTask()
      true
    } else {
      LOG.warn(s"TaskRunner.terminateRuntimeTask() already called: ${runTask.taskAttemptId}")
      false
    }
  }

  override def getStatusUpdateEvent: TaskRunnerEventTaskStatusUpdate = {
    new TaskRunnerEventTaskStatusUpdate(runtimeTask.getCounters, runtimeTask.taskStatistics)
  }

  override def getDuration(currentTime: Duration): Duration = {
    // Elapsed time since the runner's start; for example, a start of 5s and a current time of 12s
    // give 7s.
    currentTime - startTime
  }

  override def handleUserCodeMessages(
      routeMessages: Iterable[(MessageAPI.UserCodeEventProto,
                               LogicalOutputDestLogicalInputMetaData)],
      eventMessages: Iterable[Message[UserCodeEvent, AMDestMetaData]]): Unit = {
    val decodedRouteMessages: Iterable[Message[UserCodeEvent, LogicalOutputDestLogicalInputMetaData]] = {
      // Each encoded event is decoded back to a UserCodeEvent, keeping its destination metadata
      // unchanged.
      routeMessages.map { p =>
        val eventProto = p._1
        val event: UserCodeEvent = MR3Runtime.env.decodeEvent(eventProto)
        Message.apply[UserCodeEvent, LogicalOutputDestLogicalInputMetaData](event, p._2)
      }
    }
    // Routed messages are handed over before AM-sourced messages.
    runtimeTask.handleUserCodeMessages(decodedRouteMessages)
    runtimeTask.handleUserCodeMessages(eventMessages)
  }

  //// TaskRunnerUmbilical interface

  override def addUserCodeMessages(
      events: List[UserCodeEvent],
      eventMetaData: RuntimeTaskSourceMetaData): Unit = {
    // Once a fatal error has been signaled, incoming events are dropped without any log.
    if (!signaledFatalError) {
      val srcMessages = mutable.ListBuffer[Message[UserCodeEvent, RuntimeTaskSourceMetaData]]()
      val routeMessages =
        mutable.ListBuffer[(MessageAPI.UserCodeEventProto, RouteLogicalInputMetaData)]()
      val taskAttemptMessages =
        mutable.ListBuffer[Message[TaskAttemptUserCodeEvent, RuntimeTaskSourceMetaData]]()

      events.foreach { event =>
        event match {
          case compEvent: CompositeEventToLogicalInput =>
            assert(eventMetaData.isInstanceOf[LogicalOutputSourceMetaData])
            val srcMetaData = eventMetaData.asInstanceOf[LogicalOutputSourceMetaData]
            // A composite event covers a range of source outputs: a start of 4 and a count of 3
            // yields metadata for outputs 4 to 6 under the same output name, and only the base
            // event is encoded.
            val srcOutputIndexStart = compEvent.getSrcOutputIndexStart
            val count = compEvent.getSrcOutputCount
            val baseEvent = compEvent.getBaseEventToLogicalInput
            val compMetaData = LogicalOutputCompositeMetaData(
              srcMetaData.outputName, srcOutputIndexStart, count)
            routeMessages += ((MR3Runtime.env.encodeEvent(baseEvent), compMetaData))

          case unitEvent: EventToLogicalInput =>
            // Events for a logical input must come from a LogicalOutputSourceMetaData source; the
            // cast below relies on this assertion.
            assert(eventMetaData.isInstanceOf[LogicalOutputSourceMetaData])
            val srcMetaData = eventMetaData.asInstanceOf[LogicalOutputSourceMetaData]
            val srcOutputIndex = unitEvent.srcOutputIndex
            val newMetaData = LogicalOutputUnitMetaData(
              srcMetaData.outputName, srcOutputIndex)
            routeMessages += ((MR3Runtime.env.encodeEvent(unitEvent), newMetaData))

          // Task-attempt events are kept unencoded with their original source metadata.
          case taskAttemptEvent: TaskAttemptUserCodeEvent =>
            taskAttemptMessages += Message(taskAttemptEvent, eventMetaData)

          case _ =>
            srcMessages += Message(event, eventMetaData)
        }
      }
      // The reporter is called once per invocation, even when all three lists are empty.
      taskReporter.addUserCodeMessages(
        runTask.taskAttemptId, srcMessages.toList,
        routeMessages.toList, taskAttemptMessages.toList)
    }
  }

  override def setSignaledFatalError(): Unit = signaledFatalError = true

  override def canCommit(): Boolean = taskReporter.canCommit(runTask.taskAttemptId)

  // called by LogicalIOProcessorRuntimeTask

  def reportFailure(ex: Exception): Unit = {
    LOG.warn(s"RuntimeTask reports failure: ${runTask.taskAttemptId}", ex)
    terminateRuntimeTask(isFatal = false)
    taskReporter.notifyTaskFailed(runTask.taskAttemptId, ex, isFatal=false)
  }

  /**
   * Same effect as reportFailure; only the log text differs.
   */
  def killSelf(ex: Exception): Unit = {
    LOG.warn(s"RuntimeTask kills itself: ${runTask.taskAttemptId}", ex)
    terminateRuntimeTask(isFatal = false)
    taskReporter.notifyTaskFailed(runTask.taskAttemptId, ex, isFatal=false)
  }

  def signalFatalError(th: Throwable, msg: String): Unit = {
    val fatalMessage = s"Fatal error signaled from RuntimeTask: ${runTask.taskAttemptId}, $msg"
    // A null throwable is allowed; it is logged without a stack trace and is passed into
    // MR3Exception as given.
    if (th == null) {
      LOG.error(fatalMessage)
    } else {
      LOG.error(fatalMessage, th)
    }

    terminateRuntimeTask(isFatal = true)
    taskReporter.notifyTaskFailed(runTask.taskAttemptId, new MR3Exception(msg, th), isFatal = true)
    // The flag is set last, so addUserCodeMessages keeps forwarding events until the fatal failure
    // has been reported.
    signaledFatalError = true
  }
}
