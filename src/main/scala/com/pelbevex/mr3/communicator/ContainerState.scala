package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.api.{DAGID, TaskAttemptID, VertexID}
import com.pelbevex.mr3.communicator.TaskCommunicator.LOG
import com.pelbevex.mr3.container.Container
import com.pelbevex.mr3.dag.{TaskAttemptEventTAKilledByTaskCommunicator, TaskAttemptEventTALaunched}
import com.pelbevex.mr3.master.{AMNodeTrackerEventLocalDirDeleted, AMNodeTrackerEventTaskAttemptPulled, AMNodeTrackerEventTaskAttemptRemoved}
import com.pelbevex.mr3.scheduler.{TaskSchedulerEventContainerTimeout, TaskSchedulerEventResumeAssignTaskAttempt, TaskSchedulerEventStopNewTask, TaskSchedulerEventUpdateSleepTaskMemory}
import org.apache.hadoop.security.Credentials

import scala.collection.immutable.Queue
import scala.collection.mutable

private[communicator]
object ContainerState {
  /**
   * Compared by equality in getNextContainerCommand to detect that nothing was sent.
   */
  val defaultContainerCommandStayIdle = ContainerCommandStayIdle(
    List.empty, List.empty, List.empty, List.empty, None)
}

/** Helper class for TaskCommunicator for maintaining the state of a container.
  * Most public methods are `synchronized`.
  */
private[communicator]
class ContainerState(container: Container, taskCommunicator: TaskCommunicator) {
  /**
   * A task moves from waitings to runnings only in tryGetNextContainerCommand(). Every path that
   * drops a running task notifies the node tracker.
   */
  private[this] var waitings = Queue.empty[ContainerTask]
  private[this] var runnings = List.empty[ContainerTask]
  private[this] var dagsDeparted = List.empty[DAGID]
  private[this] var verticesFinished = List.empty[VertexID]
  private[this] var noMoreTaskAttempts = false
  private[this] var verticesDestComplete = List.empty[VertexID]
  private[this] var sentStopNewTask = false
  private[this] var sentContainerCommandKillWhenFinished = false
  private[this] val launchFailedTasks = mutable.Set[TaskAttemptID]()
  private[this] val currentDagIdsToDeleteLocalDir = mutable.Map[DAGID, (String, Credentials)]()
  private[this] var dagIdsSentToDeleteLocalDir = List.empty[DAGID]

  // To send new Credentials to container
  // If not None, (new Credentials, unique index)
  private[this] var newCredentials: Option[(Credentials, Int)] = None
  private[this] var credentialsSentIndex: Option[Int] = None

  // Set after a running ContainerTask is killed, reset when TaskScheduler is asked to resume
  // assigning TaskAttempts
  private[this] var waitForAcknowledgeAfterKillRunningTask = false

  // Memory for sleep tasks currently set in TaskScheduler, 0 if not set
  private[this] var currentSleepTaskMemoryMb = 0

  // Invariant: every DAGID in dagIdsSentToDeleteLocalDir is still a key of
  // currentDagIdsToDeleteLocalDir until acknowledgeDagLocalDirDeleted() removes both together.
  assert(dagIdsSentToDeleteLocalDir.forall(currentDagIdsToDeleteLocalDir.isDefinedAt))

  /** NOTE: this method must be called from within a `synchronized` block */
  private def findContainerTask(taskAttemptId: TaskAttemptID): Option[ContainerTask] = {
    runnings.find(_.taskAttempt.taskAttemptId == taskAttemptId)
      .orElse(waitings.find(_.taskAttempt.taskAttemptId == taskAttemptId))
  }

  /** NOTE: this method must be called from within a `synchronized` block */
  private def findRunningContainerTask(taskAttemptId: TaskAttemptID)
    : Option[ContainerTask] = {
    runnings.find(_.taskAttempt.taskAttemptId == taskAttemptId)
  }

  def getContainerTask(taskAttemptId: TaskAttemptID): Option[ContainerTask] = synchronized {
    findContainerTask(taskAttemptId)
  }

  def register(containerTask: ContainerTask): Unit = synchronized {
    // No ContainerTask may be registered after setNoMoreTaskAttempts().
    assert(!noMoreTaskAttempts, container.getId)
    waitings = waitings.enqueue(containerTask)
  }

  def killAllTasks(): Unit = synchronized {
    // Kill TaskAttempts in waitings => taskScheduler
    waitings.foreach(killWaitingTask)
    waitings = Queue.empty

    // Kill TaskAttempts in runnings
    runnings.foreach(_.taskAttempt.dispatch(new TaskAttemptEventTAKilledByTaskCommunicator(true)))
    runnings.foreach(notifyNodeTrackerRemoved)
    runnings = List.empty
  }

  def killTask(taskAttemptId: TaskAttemptID, timeoutWithoutLaunch: Boolean): Boolean = synchronized {
    val containerTask = findContainerTask(taskAttemptId)
    if (containerTask.nonEmpty) killSingleTask(containerTask.get, timeoutWithoutLaunch)
    else false
  }

  def killTaskLaunchFailed(taskAttemptId: TaskAttemptID): Boolean = synchronized {
    // Search in runnings only

    val containerTask = findRunningContainerTask(taskAttemptId)
    // Repeated calls for an attempt already removed this way still return true, until its DAG
    // departs.
    if (containerTask.nonEmpty) killSingleTaskLaunchFailed(containerTask.get)
    else launchFailedTasks.contains(taskAttemptId)
  }

  def setDagDeparted(dagId: DAGID): Unit = synchronized {
    dagsDeparted = dagId :: dagsDeparted
    // Bounds launchFailedTasks: entries live only while their DAG is active.
    launchFailedTasks.retain(_.dagId != dagId)
  }

  def setVertexFinished(vertexId: VertexID): Unit = synchronized {
    if (!verticesFinished.contains(vertexId))
      verticesFinished = vertexId :: verticesFinished
  }

  def setNoMoreTaskAttempts(): Unit = synchronized {
    noMoreTaskAttempts = true
  }

  def workerVertexDestComplete(vertexId: VertexID): Unit = synchronized {
    verticesDestComplete = vertexId :: verticesDestComplete
  }

  /** TaskCommunicator.LOG for logging */
  def getNextContainerCommand(idleTimeout: Boolean,
      needMoreTask: Boolean,
      stopNewTaskKillWaitingTask: Boolean,
      sleepTaskMemoryMb: Int): ContainerCommand = {
    // The two flags are mutually exclusive: a container cannot both request a task and be told to
    // stop taking new ones.
    assert(!(needMoreTask && stopNewTaskKillWaitingTask),
      s"${container.getId} $needMoreTask $stopNewTaskKillWaitingTask")

    // A container calling again means it has processed the previous command. So DeleteLocalDir
    // entries sent last time are acknowledged first, before any new ones are added.
    val containerCommand: ContainerCommand = synchronized {
      // purely side effect
      if (dagIdsSentToDeleteLocalDir.nonEmpty)
        acknowledgeDagLocalDirDeleted()

      if (stopNewTaskKillWaitingTask && !sentStopNewTask) {
        // Purely side effect
        // No need to wait for acknowledgment
        taskCommunicator.taskScheduler handle TaskSchedulerEventStopNewTask(container.getId)
        sentStopNewTask = true
      }

      // A zero argument releases sleep-task memory previously set at the bottom of this method.
      // This lets it be set again later.
      if (currentSleepTaskMemoryMb > 0 && sleepTaskMemoryMb == 0) {
        taskCommunicator.taskScheduler handle
          TaskSchedulerEventUpdateSleepTaskMemory(container.getId, 0)
        currentSleepTaskMemoryMb = 0
      }

      val containerCommand: ContainerCommand =
        // Pending notifications take priority. While any list is non-empty, no TaskAttempt is
        // handed out and no kill command is built in this round.
        if (dagsDeparted.nonEmpty ||
            currentDagIdsToDeleteLocalDir.nonEmpty ||
            verticesFinished.nonEmpty ||
            verticesDestComplete.nonEmpty) {
          val newCredentials: Option[Credentials] = getNewCredentialsToSend()

          val stayIdle = ContainerCommandStayIdle(
            dagsDeparted,
            currentDagIdsToDeleteLocalDir.map {
              case (dagId, (user, credentials)) =>
                DeleteLocalDir(dagId.toString, user, credentials)
            }.toList,
            verticesFinished.map(vertexId => (vertexId.dagId.id, vertexId.id)),
            verticesDestComplete.map(vertexId => (vertexId.dagId.id, vertexId.id)),
            newCredentials)

          dagsDeparted = List.empty
          // Recorded so the next call can acknowledge exactly these DAGs. The map itself is kept
          // until then.
          dagIdsSentToDeleteLocalDir = currentDagIdsToDeleteLocalDir.keys.toList
          verticesFinished = List.empty
          verticesDestComplete = List.empty

          stayIdle
        } else {
          if (needMoreTask) {
            // Try to get a TaskAttempt to run
            tryGetNextContainerCommand(idleTimeout)
          } else {
            if (stopNewTaskKillWaitingTask)
              returnWaitingTasksToTaskScheduler()
            getContainerCommandNotRunTask(idleTimeout)
          }
        }

      containerCommand
    }

    // Logging is done after leaving the synchronized block to keep the lock short.
    containerCommand match {
      case ContainerCommandRunTask(_, taskAttemptId, _, _, _, _, _) =>
        LOG.info(s"PulledTA $taskAttemptId ${container.getId}")
      case ContainerCommandKill =>
        LOG.info(s"ContainerCommandKill: ${container.getId} has no " +
          s"ContainerTask/TaskAttempts")
      case ContainerCommandKillWhenFinished =>
        LOG.info(s"ContainerCommandKillWhenFinished: ${container.getId} has " +
          s"no more TaskAttempts")
      case ContainerCommandStayIdle(dagsDeparted, dagsToDeleteLocalDir, _, _, newCredentials) =>
        if (dagsDeparted.nonEmpty)
          LOG.info(s"ContainerCommandStayIdle: ${container.getId} $dagsDeparted")
        if (dagsToDeleteLocalDir.nonEmpty)
          LOG.info {
            s"DeleteLocalDir: ${container.getId} " +
                s"${dagsToDeleteLocalDir.map(_.dagIdStr)}"
          }
        if (newCredentials.isDefined)
          LOG.info(s"ContainerCommandStayIdle sends credentials: ${container.getId}")
    }

    // Case-class equality. A StayIdle carrying notifications or credentials is not equal to the
    // default. The resume flag then stays set and is retried on a later call.
    if (!idleTimeout && needMoreTask &&
       containerCommand == ContainerState.defaultContainerCommandStayIdle) {
      // The flag is read and cleared under the lock, so only one caller sends the resume event.
      // The event itself is sent outside the lock.
      val notifyContainerView = synchronized {
        if (waitForAcknowledgeAfterKillRunningTask) {
          waitForAcknowledgeAfterKillRunningTask = false
          true
        } else false
      }

      if (notifyContainerView) {
        LOG.info(s"Requesting ContainerView to resume assigning Tasks: ${container.getId}")
        taskCommunicator.taskScheduler handle
            TaskSchedulerEventResumeAssignTaskAttempt(container.getId)
      }
    }

    // Set at most once until reset at the top of this method. Waiting tasks are handed back so the
    // scheduler can reuse their memory.
    if (!idleTimeout && !needMoreTask && sleepTaskMemoryMb > 0 &&
        containerCommand == ContainerState.defaultContainerCommandStayIdle) {
      val setCurrentSleepTaskMemoryMb = synchronized {
        if (waitings.nonEmpty && currentSleepTaskMemoryMb == 0) {
          taskCommunicator.taskScheduler handle
            TaskSchedulerEventUpdateSleepTaskMemory(container.getId, sleepTaskMemoryMb)
          returnWaitingTasksToTaskScheduler()
          currentSleepTaskMemoryMb = sleepTaskMemoryMb
          true
        } else false
      }

      if (setCurrentSleepTaskMemoryMb) {
        LOG.info(
          s"Set sleepTaskMemoryMb: ${container.getId} $sleepTaskMemoryMb")
      }
    }

    containerCommand
  }

  /** NOTE: this method must be called from within a `synchronized` block */
  private def returnWaitingTasksToTaskScheduler(): Unit = {
    // Kill TaskAttempts in waitings => taskScheduler
    waitings.foreach(killWaitingTask)
    waitings = Queue.empty
  }

  /** NOTE: this method must be called from within a `synchronized` block */
  private def tryGetNextContainerCommand(idleTimeout: Boolean)
    : ContainerCommand = {
    // Check waitings
    val containerCommandRunTaskOpt = waitings.dequeueOption match {
      case Some((containerTask, rest)) =>
        val containerCommandRunTask = getContainerCommandRunTask(containerTask)
        waitings = rest
        // Moved to runnings before notifying, so a kill arriving later finds it among the running
        // tasks.
        runnings = containerTask:: runnings

        // Caution: interact with NodeTracker while holding a lock on ContainerState
        // Make sure that NodeTracker does not interact with ContainerState while holding a lock.
        notifyNodeTrackerPulled(containerTask)

        containerTask.taskAttempt.dispatch(new TaskAttemptEventTALaunched(container))

        Some(containerCommandRunTask)

      case None =>
        None
    }

    containerCommandRunTaskOpt.getOrElse(getContainerCommandNotRunTask(idleTimeout))
  }

  /** Called from `[[getNextContainerCommand()]]` and `[[tryGetNextContainerCommand()]]`.
    *
    * NOTE: this method must be called from within a `synchronized` block
    */
  private def getContainerCommandNotRunTask(idleTimeout: Boolean)
    : ContainerCommand = {
    // Once no more attempts will arrive, KillWhenFinished is sent once. Later calls get StayIdle
    // until runnings is empty, then Kill.
    if (noMoreTaskAttempts) {
      if (runnings.isEmpty) {
        ContainerCommandKill
      } else if (!sentContainerCommandKillWhenFinished) {
        sentContainerCommandKillWhenFinished = true
        ContainerCommandKillWhenFinished
      } else {
        getDefaultContainerCommandStayIdle()
      }
    } else {
      // A timeout is reported only when the container may still receive work.
      if (idleTimeout)
        taskCommunicator.taskScheduler handle
          TaskSchedulerEventContainerTimeout(container.getId)

      getDefaultContainerCommandStayIdle()
    }
  }

  /** NOTE: this method must be called from within a `synchronized` block */
  private def getDefaultContainerCommandStayIdle(): ContainerCommandStayIdle = {
    val newCredentials: Option[Credentials] = getNewCredentialsToSend()

    if (newCredentials.nonEmpty)
      // copy keeps the empty lists. Only the credentials differ from the default.
      ContainerState.defaultContainerCommandStayIdle.copy(credentials = newCredentials)
    else
      ContainerState.defaultContainerCommandStayIdle
  }

  /** Called from [[getNextContainerCommand()]]
    *
    * NOTE: this method must be called from within a `synchronized` block
    * */
  private def acknowledgeDagLocalDirDeleted(): Unit = {
    // Caution: interact with NodeTracker while holding a lock on ContainerState
    taskCommunicator.appContext dispatchToAmNodeTracker
        AMNodeTrackerEventLocalDirDeleted(container.getNodeId, dagIdsSentToDeleteLocalDir)

    // Only the sent DAGs are removed. Entries added through deleteDagLocalDir() after the last
    // command stay for the next one.
    currentDagIdsToDeleteLocalDir --= dagIdsSentToDeleteLocalDir
    dagIdsSentToDeleteLocalDir = List.empty
  }

  /** NOTE: this method must be called from within a `synchronized` block
    *
    * @return None if there is no new credentials to send
    * */
  private def getNewCredentialsToSend(): Option[Credentials] = {
    // Two-call handshake. Credentials are cleared only when a later call finds the same index
    // still registered. Example: register (c, 5), call 1 returns c and records 5, call 2 sees 5 ==
    // 5 and returns None. If (c2, 6) is registered between the calls, 5 != 6, so call 2 sends c2
    // and records 6.
    if (credentialsSentIndex.isDefined) {
      assert(newCredentials.isDefined, container.getId)
      if (credentialsSentIndex.get == newCredentials.get._2)
        newCredentials = None
      credentialsSentIndex = None
    }

    if (newCredentials.isDefined) {
      credentialsSentIndex = Some(newCredentials.get._2)
      Some(newCredentials.get._1)
    } else None
  }

  private def getContainerCommandRunTask(containerTask: ContainerTask)
    : ContainerCommandRunTask = {
    val taskAttempt = containerTask.taskAttempt
    val containerContext = taskAttempt.task.containerContext

    ContainerCommandRunTask(
      taskAttempt.task.getTaskSpec,
      taskAttempt.taskAttemptId,
      containerTask.newLocalResources,
      containerContext.dagCredentials,
      taskAttempt.taskResource.memoryMb.toInt,
      taskAttempt.isDaemon,
      containerContext.dagUserName)
  }

  /** NOTE: this method must be called from within a `synchronized` block */
  private def killSingleTask(containerTask: ContainerTask, timeoutWithoutLaunch: Boolean)
    : Boolean = {
    // A waiting task never reached the container, so the scheduler may resume at once. A launch
    // timeout defers resumption until the container next asks for a task (see
    // getNextContainerCommand).
    if (waitings.contains(containerTask)) {
      killWaitingTask(containerTask)
      // diff removes one matching occurrence and keeps queue order.
      waitings = waitings diff List(containerTask)

      if (!waitForAcknowledgeAfterKillRunningTask) {
        if (timeoutWithoutLaunch)
          waitForAcknowledgeAfterKillRunningTask = true
        else
          taskCommunicator.taskScheduler handle
            TaskSchedulerEventResumeAssignTaskAttempt(container.getId)
      }
      true
    } else if (runnings.contains(containerTask)) {
      killRunningTask(containerTask)

      // Caution: interact with NodeTracker while holding a lock on ContainerState
      // Make sure that NodeTracker does not interact with ContainerState while holding a lock.
      notifyNodeTrackerRemoved(containerTask)

      runnings = runnings diff List(containerTask)
      // Resumption of assignment waits until the container next asks for a task with nothing
      // pending.
      waitForAcknowledgeAfterKillRunningTask = true
      true
    } else {
      false
    }
  }

  /** NOTE: this method must be called from within a `synchronized` block */
  private def killSingleTaskLaunchFailed(containerTask: ContainerTask): Boolean = {
    if (runnings.contains(containerTask)) {
      launchFailedTasks += containerTask.taskAttempt.taskAttemptId
      killRunningTask(containerTask)

      // Caution: interact with NodeTracker while holding a lock on ContainerState
      // Make sure that NodeTracker does not interact with ContainerState while holding a lock.
      notifyNodeTrackerRemoved(containerTask)

      runnings = runnings diff List(containerTask)
      true
    } else false
  }

  /** NOTE: this method must be called from within a `synchronized` block */
  private def killWaitingTask(containerTask: ContainerTask): Unit = {
    containerTask.taskAttempt.dispatch(
      new TaskAttemptEventTAKilledByTaskCommunicator(false))
  }

  /** NOTE: this method must be called from within a `synchronized` block */
  private def killRunningTask(containerTask: ContainerTask): Unit = {
    containerTask.taskAttempt.dispatch(
      new TaskAttemptEventTAKilledByTaskCommunicator(true))
  }

  /**
   * Returns false and dispatches nothing when the task is not running. The node tracker is
   * notified whether or not the attempt is killed.
   */
  def removeFromRunnings(containerTask: ContainerTask, taToBeKilled: Boolean): Boolean = {
    synchronized {
      if (runnings.contains(containerTask)) {
        if (taToBeKilled) {
          containerTask.taskAttempt.dispatch(
            new TaskAttemptEventTAKilledByTaskCommunicator(true))
        }

        // Caution: interact with NodeTracker while holding a lock on ContainerState
        // Make sure that NodeTracker does not interact with ContainerState while holding a lock.
        notifyNodeTrackerRemoved(containerTask)

        runnings = runnings diff List(containerTask)
        true
      } else false
    }
  }

  def deleteDagLocalDir(dagIdsToDeleteLocalDir: Map[DAGID, (String, Credentials)]): Unit = {
    synchronized {
      currentDagIdsToDeleteLocalDir ++= dagIdsToDeleteLocalDir
    }
  }

  def registerNewCredentials(credentials: Credentials, index: Int): Unit = synchronized {
    newCredentials = Some((credentials, index))
  }

  private def notifyNodeTrackerPulled(containerTask: ContainerTask): Unit = {
    // Caution: interact with NodeTracker while holding a lock on ContainerState
    // Make sure that NodeTracker does not interact with ContainerState while holding a lock.
    taskCommunicator.appContext dispatchToAmNodeTracker
        AMNodeTrackerEventTaskAttemptPulled(
          container.getNodeId,
          containerTask.taskAttempt.taskResource)
  }

  private def notifyNodeTrackerRemoved(containerTask: ContainerTask): Unit = {
    // Caution: interact with NodeTracker while holding a lock on ContainerState
    // Make sure that NodeTracker does not interact with ContainerState while holding a lock.
    taskCommunicator.appContext dispatchToAmNodeTracker
        AMNodeTrackerEventTaskAttemptRemoved(
          container.getNodeId,
          containerTask.taskAttempt.taskResource)
  }
}
