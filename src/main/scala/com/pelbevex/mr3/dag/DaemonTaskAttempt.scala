/*
 * Builds and runs the attempt of a daemon task, created by a factory that mixes in synchronous
 * event handling and starts its handler before returning it. Launch and closing are reported to
 * the owning task through the container group's task event dispatcher. Succeeded or failed
 * attempts also report to the node tracker for their node, while killed attempts may notify the
 * task scheduler. A stop-request flag is set by one call and consumed by another.
 */
package com.pelbevex.mr3.dag

import java.util.concurrent.atomic.AtomicBoolean

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.common.SyncHandling
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.dag.TaskAttemptState.TaskAttemptState
import com.pelbevex.mr3.master.AMNodeTrackerEventTaskAttemptCompleted
import com.pelbevex.mr3.scheduler.TaskSchedulerEventTaskAttemptFinished

import scala.concurrent.duration.Duration

/**
 * Daemon attempts add a one-way launch step and a stop-request flag to the attempt contract.
 */
private[mr3] trait DaemonTaskAttempt extends TaskAttempt {
  override def task: DaemonTask

  /** Moves the attempt from New to StartWait. */
  def launchTaskAttempt(): Unit

  def isDaemon: Boolean = true

  /**
   * Sets stopRequested to true.
   */
  def setStopRequest(): Unit

  /** Returns true if a stop was requested, clearing the request. */
  def getClearStopRequested(): Boolean
}

private[dag] object DaemonTaskAttempt {
  def apply(
      task: DaemonTask,
      taskAttemptIndex: Int,
      appContext: AppContext): DaemonTaskAttempt = {
    val taskAttemptId = com.pelbevex.mr3.common.TaskAttemptID.newInstance(task.taskId, taskAttemptIndex)
    val taskAttempt = new DaemonTaskAttemptImpl(taskAttemptId, task, appContext) with SyncHandling[TaskAttemptEvent]
    // The handler is started before the attempt is returned, so events dispatched right after
    // creation have a running handler.
    taskAttempt.startHandler()
    taskAttempt
  }
}

private[dag] abstract class DaemonTaskAttemptImpl(
    taskAttemptId: TaskAttemptID,
    override val task: DaemonTask,
    appContext: AppContext)
  extends BaseTaskAttempt(taskAttemptId, appContext) with DaemonTaskAttempt {

  /**
   * Shared by setStopRequest and getClearStopRequested; being atomic, the setter and the consumer
   * may run on different threads.
   */
  private[this] val stopRequested = new AtomicBoolean(false)

  override def taskResource: MR3Resource = task.taskResource

  override protected def notifyLaunched(): Unit = {
    TaskAttempt.LOG.info(s"Launched DaemonTaskAttempt: ${taskAttemptId}")

    val taskEvent = DaemonTaskEventTaskAttemptLaunched(this)
    task.containerGroup.taskEventDispatcher.dispatch(task, taskEvent)
  }

  override protected def killRequest(cause: String): TaskAttemptState = {
    assert(false)
    curState
  }

  override protected def finished(
      finalState: TaskAttemptState,
      diagnosticIsFatal: Option[(String, Boolean)],
      finalDuration: Option[Duration]): Unit = {
    // Only terminal states may reach this method.
    assert(Seq(TaskAttemptState.Succeeded, TaskAttemptState.Failed, TaskAttemptState.Killed).contains(finalState),
      s"${taskAttemptId} $finalState")

    finalState match {
      case TaskAttemptState.Succeeded | TaskAttemptState.Failed =>
        // A node id is required here because the node tracker event is keyed by node.
        assert(nodeId.isDefined, s"${taskAttemptId}")

        appContext.dispatchToAmNodeTracker(
          AMNodeTrackerEventTaskAttemptCompleted(nodeId.get, isSuccess = finalState == TaskAttemptState.Succeeded))

        closeTask()
        TaskAttempt.LOG.info(s"CompletedTA ${taskAttemptId}")

      case TaskAttemptState.Killed =>
        closeTask()

        // The scheduler is told about a kill only when the base class flag asks for it.
        if (sendTaskSchedulerEventTaskAttemptFinishedIfKilled) {
          TaskAttempt.LOG.info(s"Sending TaskSchedulerEventTaskAttemptFinished" +
            s" because failed/killed: $toString")

          task.taskScheduler.handle(
            TaskSchedulerEventTaskAttemptFinished(this, killedWhileRunning))
        }

        TaskAttempt.LOG.info(s"KilledTA ${taskAttemptId}")
    }
  }

  override def inputReadError(
      inputName: String,
      destInputIndex: Int,
      version: Int,
      diagnostics: String): TaskAttemptState = {
    assert(false)
    assert(Seq(TaskAttemptState.Running, TaskAttemptState.Stopping).contains(curState))
    curState
  }

  /**
   * Dispatches TaskAttemptEvent to task.containerGroup.taskEventDispatcher.
   */
  override def dispatch(event: TaskAttemptEvent): Unit = {
    // Attempt events share the container group's dispatcher with task events, keyed by this
    // attempt.
    task.containerGroup.taskEventDispatcher.dispatch(this, event)
  }

  override def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit = {
    task.daemonVertexProxy.dispatchToVertex(event)
  }

  /** Moves the attempt from New to StartWait. */
  def launchTaskAttempt(): Unit = {
    // Only a New attempt may launch, so a second call fails the assertion.
    assert(Seq(TaskAttemptState.New).contains(getState), s"${taskAttemptId} $getState")

    setState(TaskAttemptState.StartWait)
  }

  private def closeTask(): Unit = {
    TaskAttempt.LOG.info(s"Closing DaemonTaskAttempt: ${taskAttemptId}")

    // The same event closes the task on success, failure and kill.
    val taskEvent = DaemonTaskEventTaskAttemptCompletedKilled(taskAttemptId)
    task.containerGroup.taskEventDispatcher.dispatch(task, taskEvent)
  }

  def setStopRequest(): Unit = {
    stopRequested.set(true)
  }

  def getClearStopRequested(): Boolean = {
    // Returns true once per request: after setStopRequest, the first call returns true and resets
    // the flag, and later calls return false until it is set again.
    stopRequested.compareAndSet(true, false)
  }
}
