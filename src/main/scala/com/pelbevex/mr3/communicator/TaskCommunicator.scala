/*
 * Tracks every registered Container in a concurrent map from ContainerID to ContainerState, and
 * sits between the AM side and the container workers that call in through the server. The AM side
 * registers Containers and their task attempts, kills attempts and broadcasts DAG, vertex and
 * credential changes. Container workers ask for commands, report launch failures, ask to commit
 * and send heartbeats. AM-side calls assert that the Container is registered. Worker-side calls
 * accept unknown Containers and answer with kill, terminate or false. Heartbeat contents go to the
 * task attempt, its vertex and the scheduler through sendEventsFromHeartbeat.
 */
package com.pelbevex.mr3.communicator

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.{DAGID, TaskAttemptID, VertexID}
import com.pelbevex.mr3.api.common.Logger
import com.pelbevex.mr3.container.{Container, ContainerID}
import com.pelbevex.mr3.dag.TaskAttemptEventStatusUpdate
import com.pelbevex.mr3.dag.{TaskAttemptEventTACompleted, WorkerTaskAttempt, WorkerTask}
import com.pelbevex.mr3.dag.{VertexEventDispatchUserCodeEvent, VertexEventTaskProgress}
import com.pelbevex.mr3.scheduler._
import org.apache.hadoop.security.Credentials
import org.slf4j.LoggerFactory

/**
 * Holds the logger that the class imports, so every TaskCommunicator instance shares one logger.
 */
private[communicator] object TaskCommunicator {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[TaskCommunicator].getSimpleName))
}

/**
 * Calls that arrive from container workers. An unknown Container or task attempt gives a refusal
 * here, not an assertion failure.
 */
private[communicator] trait TaskCommunicatorForContainerWorker {
  def getContainerCommand(requestContainerId: ContainerID,
                          request: GetContainerCommand.Request): ContainerCommand
  def notifyTaskLaunchFailed(requestContainerId: ContainerID, taskAttemptId: TaskAttemptID): Boolean
  def canCommit(requestContainerId: ContainerID, taskAttemptId: TaskAttemptID): Boolean
  def handleHeartbeat(requestContainerId: ContainerID, heartbeat: Heartbeat): HeartbeatReply
}

/**
 * Calls from the AM side. Apart from getServerAddress and registerContainer, each one expects the
 * Container to be registered already.
 */
private[mr3] trait TaskCommunicatorForAMContainer {
  def getServerAddress: InetSocketAddress
  def registerContainer(container: Container): Unit
  def unregisterContainer(containerId: ContainerID): Unit
  def registerTaskAttempt(containerTask: ContainerTask): Unit
  def killTaskAttempt(containerId: ContainerID, taskAttemptId: TaskAttemptID, timeoutWithoutLaunch: Boolean): Unit
  def notifyDagLeaving(dagId: DAGID): Unit
  def notifyVertexFinished(vertexId: VertexID): Unit
  def notifyNoMoreTaskAttempts(containerId: ContainerID): Unit
  def workerVertexDestComplete(containerId: ContainerID, vertexId: VertexID): Unit
}

private[mr3] trait TaskCommunicatorForAMNode {
  def deleteDagLocalDir(
      containerId: ContainerID,
      dagIdsToDeleteLocalDir: Map[DAGID, (String, Credentials)]): Boolean
}

private[mr3] trait TaskCommunicatorForMaster {
  def registerNewCredentials(credentials: Credentials, index: Int): Unit
}

private[mr3]
class TaskCommunicator(
    name: String,
    taskCommunicatorServer: TaskCommunicatorServer,
    private[communicator] val taskScheduler: TaskScheduler,
    private[communicator] val appContext: AppContext)
  extends TaskCommunicatorForContainerWorker
  with TaskCommunicatorForAMContainer
  with TaskCommunicatorForAMNode
  with TaskCommunicatorForMaster
{
  import TaskCommunicator.LOG

  // ContainerID -> ContainerState
  private[this] val registeredContainers = new ConcurrentHashMap[ContainerID, ContainerState]()

  def getServerAddress: InetSocketAddress = taskCommunicatorServer.getAddress

  def registerContainer(container: Container): Unit = {
    // The state goes into the map before the server learns of the Container, so a worker request
    // that arrives right after server registration finds its ContainerState.
    val prev = registeredContainers.put(
      container.getId, new ContainerState(container, this))
    // A second registration of the same id fails this assertion, but by then put has already
    // replaced the earlier state.
    assert(prev == null, container.getId)

    taskCommunicatorServer.registerContainer(
      container.getId,
      TaskCommunicator.this)
  }

  def unregisterContainer(containerId: ContainerID): Unit = {
    LOG.info(s"UnregisteringCT $containerId")

    // The server forgets the Container first, so no new worker requests are routed here while its
    // state is being torn down.
    taskCommunicatorServer.unregisterContainer(containerId)

    val containerState = registeredContainers.remove(containerId)
    // Unregistering an id that was never registered, or was already removed, fails this assertion.
    assert(containerState != null, containerId)

    containerState.killAllTasks()
  }

  ////

  def notifyDagLeaving(dagId: DAGID): Unit = {
    LOG.debug(s"$name.notifyDagLeaving(): $dagId")

    // The ConcurrentHashMap enumeration is weakly consistent, so a Container registered during the
    // loop may or may not be notified.
    val enumeration = registeredContainers.elements()
    while (enumeration.hasMoreElements) {
      val containerState = enumeration.nextElement()
      containerState.setDagDeparted(dagId)
    }
  }

  def notifyVertexFinished(vertexId: VertexID): Unit = {
    LOG.info(s"$name.notifyVertexFinished(): $vertexId")

    val enumeration = registeredContainers.elements()
    while (enumeration.hasMoreElements) {
      val containerState = enumeration.nextElement()
      containerState.setVertexFinished(vertexId)
    }
  }

  def notifyNoMoreTaskAttempts(containerId: ContainerID): Unit = {
    LOG.info(s"$name.notifyNoMoreTaskAttempts(): $containerId")

    val containerState = registeredContainers.get(containerId)
    assert(containerState != null, containerId)

    containerState.setNoMoreTaskAttempts()
  }

  ////

  def registerTaskAttempt(containerTask: ContainerTask): Unit = {
    val containerState = registeredContainers.get(containerTask.containerId)
    assert(containerState != null, containerTask.containerId)

    containerState.register(containerTask)
  }

  def killTaskAttempt(containerId: ContainerID,
                      taskAttemptId: TaskAttemptID,
                      timeoutWithoutLaunch: Boolean): Unit =
  {
    LOG.info(s"$name.killTaskAttempt(): $taskAttemptId")

    val containerState = registeredContainers.get(containerId)
    assert(containerState != null, containerId)

    // killTask returns false when the container state has no record of the attempt.
    val killed = containerState.killTask(taskAttemptId, timeoutWithoutLaunch)
    if (!killed) {
      LOG.error(s"$name.killTaskAttempt(): unknown/unregistered $taskAttemptId")
      // Even when the given task attempt is unknown/unregistered,
      // let the scheduler resume assigning task attempts to the Container.
      taskScheduler.handle(TaskSchedulerEventResumeAssignTaskAttempt(containerId))
    }
  }

  ////

  def workerVertexDestComplete(containerId: ContainerID, vertexId: VertexID): Unit = {
    val containerState = registeredContainers.get(containerId)
    assert(containerState != null, containerId)

    containerState.workerVertexDestComplete(vertexId)
  }

  ////

  // ContainerWorker
  def getContainerCommand(requestContainerId: ContainerID,
                          request: GetContainerCommand.Request): ContainerCommand = {
    val requestId = request.requestId
    val idleTimeout = request.idleTimeout
    val needMoreTask = request.needMoreTask
    val stopNewTaskKillWaitingTask = request.stopNewTaskKillWaitingTask
    val sleepTaskMemoryMb = request.sleepTaskMemoryMb

    LOG.debug(s"getContainerCommand $requestContainerId $requestId" +
      s" $idleTimeout $needMoreTask $stopNewTaskKillWaitingTask $sleepTaskMemoryMb")

    // The heartbeat handler is pinged before the lookup, so even an unregistered Container counts
    // as alive for this request.
    appContext.containerHeartbeatHandler.ping(requestContainerId)

    val containerState = registeredContainers.get(requestContainerId)
    val command = if (containerState == null) {
      LOG.warn(s"$name.getContainerCommand(): unregistered $requestContainerId" +
        s", Container to be killed")
      // An unknown Container is told to kill itself, not left waiting idle.
      ContainerCommandKill
    } else {
      containerState.getNextContainerCommand(
        idleTimeout,
        needMoreTask,
        stopNewTaskKillWaitingTask: Boolean,
        sleepTaskMemoryMb)
    }

    // Only a run-task command is reported to the scheduler as launched. The attempt id is the
    // second field of ContainerCommandRunTask.
    command match {
      case ContainerCommandRunTask(_, taskAttemptId, _, _, _, _, _) =>
        taskScheduler.handle(TaskSchedulerEventTaskAttemptLaunched(
          taskAttemptId,
          requestContainerId))
      case _ => ()
    }

    command
  }

  // ContainerWorker
  def notifyTaskLaunchFailed(requestContainerId: ContainerID, taskAttemptId: TaskAttemptID): Boolean = {
    LOG.info(s"$name.notifyTaskLaunchFailed(): $requestContainerId $taskAttemptId")

    appContext.containerHeartbeatHandler.ping(requestContainerId)

    val containerState = registeredContainers.get(requestContainerId)
    if (containerState == null) {
      LOG.error(s"$name.notifyTaskLaunchFailed(): unknown $requestContainerId")
      false
    } else {
      val killed = containerState.killTaskLaunchFailed(taskAttemptId)
      if (killed) {
        true
      } else {
        LOG.error(s"$name.notifyTaskLaunchFailed(): unknown/unregistered $taskAttemptId")
        // The attempt id is invalidated so that later calls about it can be recognised as stale.
        com.pelbevex.mr3.common.TaskAttemptID.invalidate(taskAttemptId)
        false
      }
    }
  }

  // ContainerWorker
  def canCommit(requestContainerId: ContainerID, taskAttemptId: TaskAttemptID): Boolean = {
    // The task heartbeat is pinged before any check, so even a refused commit request counts as
    // task activity.
    appContext.taskHeartbeatHandler.ping(taskAttemptId)

    val containerState = registeredContainers.get(requestContainerId)
    val result = if (containerState == null) {
      LOG.error(s"$name.canCommit(): unknown $requestContainerId")
      false
    } else {
      val containerTask = containerState.getContainerTask(taskAttemptId)
      containerTask.map { task =>
        // A daemon attempt never gets commit permission. A non-daemon attempt is cast to
        // WorkerTask, which makes the decision.
        if (task.taskAttempt.isDaemon) {
          LOG.error(s"$name.canCommit() called on DaemonTask: $taskAttemptId")
          false
        } else {
          task.taskAttempt.task.asInstanceOf[WorkerTask].canCommit(taskAttemptId)
        }
      }.getOrElse{
        LOG.error(s"$name.canCommit(): unknown/unregistered $taskAttemptId")
        com.pelbevex.mr3.common.TaskAttemptID.invalidate(taskAttemptId)
        false
      }
    }

    LOG.info(s"$name.canCommit(): $requestContainerId $taskAttemptId $result")

    result
  }

  // ContainerWorker
  def handleHeartbeat(requestContainerId: ContainerID, heartbeat: Heartbeat): HeartbeatReply = {
    LOG.debug(s"Heartbeat received from Container $requestContainerId " +
      s"with ${heartbeat.finalMsg}")

    val containerState = registeredContainers.get(requestContainerId)
    if (containerState == null) {
      LOG.error(s"$name.handleHeartbeat(): unknown $requestContainerId")
      // An unknown Container gets a terminate reply built from the heartbeat itself.
      return HeartbeatReply.terminate(heartbeat)
    }

    // The heartbeat carries taskAttemptId as a tuple, and its first element is the key used for
    // every lookup here.
    val containerTask = containerState.getContainerTask(heartbeat.taskAttemptId._1)
    containerTask.map { task =>

      // Ping first, dispatch later.

      if (heartbeat.statusUpdateMsg.isDefined) {
        // Only a heartbeat with a status update refreshes the task's liveness.
        appContext.taskHeartbeatHandler.ping(heartbeat.taskAttemptId._1)
      }

      // The asserts below mean sendEvents rules out both terminating the task and resending the
      // reply.
      val (heartbeatReply, sendEvents, resendReply) = task.getHeartbeatReply(heartbeat)
      assert(!(sendEvents && heartbeatReply.terminateRuntimeTask),
        s"${heartbeat.taskAttemptId} $sendEvents ${heartbeatReply.terminateRuntimeTask}")
      assert(!(resendReply && sendEvents),
        s"${heartbeat.taskAttemptId} $resendReply $sendEvents")

      if (sendEvents) {
        sendEventsFromHeartbeat(task, heartbeat)
      }

      // For example, sendEvents true with finalMsg defined and resendReply false makes
      // isFinalMsgSent true, and the task is removed normally. A reply with terminateRuntimeTask
      // true and resendReply false removes it as killed. With resendReply true it stays, so a
      // repeated heartbeat can still find it.
      val isFinalMsgSent = sendEvents && heartbeat.finalMsg.isDefined
      val taToBeKilled   = heartbeatReply.terminateRuntimeTask
      assert(!(isFinalMsgSent && taToBeKilled),
        s"${heartbeat.taskAttemptId} $isFinalMsgSent $taToBeKilled")

      // Delay removing the task from containerState for the case of resendReply.

      if (!resendReply && (isFinalMsgSent || taToBeKilled)) {
        LOG.info(s"handleHeartbeat() removes ${heartbeat.taskAttemptId._1}:" +
          s" $isFinalMsgSent $taToBeKilled $resendReply")
        containerState.removeFromRunnings(task, taToBeKilled)
      }

      heartbeatReply

    }.getOrElse{
      LOG.error(s"$name.handleHeartbeat(): unknown/unregistered " +
        s"${heartbeat.taskAttemptId._1}")
      com.pelbevex.mr3.common.TaskAttemptID.invalidate(heartbeat.taskAttemptId._1)
      // An unknown attempt is also told to terminate after its id is invalidated.
      HeartbeatReply.terminate(heartbeat)
    }
  }

  /**
   * Handle details specific to the type of TaskAttempt.
   */
  private def sendEventsFromHeartbeat(containerTask: ContainerTask, heartbeat: Heartbeat): Unit = {
    // Dispatch order is fixed: attempt messages, then user-code events to the vertex, then the
    // status update, then progress, and last the final completion.
    val taskAttempt = containerTask.taskAttempt

    heartbeat.taskAttemptMessages.foreach(msg => taskAttempt.dispatch(msg.event))
    // A vertex event is sent only when there are source messages or route groups to deliver.
    if (heartbeat.srcMessages.nonEmpty || heartbeat.routeMessageGroups.nonEmpty) {
      taskAttempt.dispatchToVertex(VertexEventDispatchUserCodeEvent(
        heartbeat.taskAttemptId._1,
        heartbeat.srcMessages,
        heartbeat.routeMessageGroups))
    }

    heartbeat.statusUpdateMsg.foreach(statusUpdateMsg =>
      taskAttempt.dispatch(TaskAttemptEventStatusUpdate(statusUpdateMsg))
    )

    heartbeat.duration.foreach { duration =>
      // Progress durations go to the vertex only for a non-daemon attempt that has not finished
      // yet. The final message's duration goes into the completion event instead.
      if (heartbeat.finalMsg.isEmpty && !taskAttempt.isDaemon) {
        taskAttempt.asInstanceOf[WorkerTaskAttempt].task.vertex.handle(
          VertexEventTaskProgress(taskAttempt.taskAttemptId, duration))
      }
    }

    if (heartbeat.finalMsg.isDefined) {
      val message = heartbeat.finalMsg.get
      // A failed non-daemon TaskAttempt is not reported to the scheduler here.
      if (message.event.isSuccess | taskAttempt.isDaemon) {
        taskScheduler.handle(
          TaskSchedulerEventTaskAttemptFinished(
            containerTask.taskAttempt,
            !message.event.isSuccess))
      }

      // A final message must carry a duration, because TaskAttemptEventTACompleted needs one.
      assert(heartbeat.duration.isDefined)
      containerTask.taskAttempt.dispatch(
        TaskAttemptEventTACompleted(
          message,
          heartbeat.duration.get))
    }
  }

  ////

  def deleteDagLocalDir(
      containerId: ContainerID,
      dagIdsToDeleteLocalDir: Map[DAGID, (String, Credentials)]): Boolean =
  {
    // Callers must pass at least one DAG whose local directory is to be deleted.
    assert(dagIdsToDeleteLocalDir.nonEmpty)

    // Unlike the other AM-side calls, an unregistered Container is not an assertion failure here.
    // The caller gets false instead.
    val containerState = Option(registeredContainers.get(containerId))
    if (containerState.isDefined) {
      containerState.get.deleteDagLocalDir(dagIdsToDeleteLocalDir)
      true
    } else {
      LOG.warn(s"deleteDagLocalDir() called on an unregistered container: $containerId")
      false
    }
  }

  def registerNewCredentials(credentials: Credentials, index: Int): Unit = {
    // New credentials and their index go to each Container registered while the weakly consistent
    // enumeration runs.
    val enumeration = registeredContainers.elements()
    while (enumeration.hasMoreElements) {
      val containerState = enumeration.nextElement()
      containerState.registerNewCredentials(credentials, index)
    }
  }
}
