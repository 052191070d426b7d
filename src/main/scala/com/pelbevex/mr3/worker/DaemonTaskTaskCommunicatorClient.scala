package com.pelbevex.mr3.worker

import java.security.PrivilegedExceptionAction

import com.pelbevex.mr3.api
import com.pelbevex.mr3.api.UserPayload
import com.pelbevex.mr3.api.common.MR3UncheckedException
import com.pelbevex.mr3.api.worker.{TaskSpec, VertexCommonTaskSpec, ProcessorDescriptor}
import com.pelbevex.mr3.common.{TaskAttemptID, TaskID, VertexID, DAGID}
import com.pelbevex.mr3.communicator._
import com.pelbevex.mr3.api.common.Utils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.security.{Credentials, UserGroupInformation}

import ContainerWorker._
import scala.concurrent.duration._
import scala.util.control.NonFatal

/**
 * We make use of taskCommunicatorClientUgi when checking the existence of the
 * completion marker.
 */
private[worker] class DaemonTaskTaskCommunicatorClient(
    conf: Configuration,
    taskCommunicatorClientUgi: UserGroupInformation,
    credentials: Credentials,
    completionMarker: fs.Path,
    appIdStr: String,
    dagName: String,
    vertexName: String,
    userName: String,
    className: String,
    userPayload: UserPayload,
    numShuffleHandlers: Int)
  extends TaskCommunicatorClient {

  private[this] val sleepCheckCompletionMarker = 15.seconds
  /**
   * A single immutable instance with no commands is reused for every idle reply.
   */
  private[this] val containerCommandStayIdle =
    ContainerCommandStayIdle(List(), List(), List(), List(), None)
  private[this] var numSentDaemonTask = 0
  private[this] var foundCompletionMarker = false

  private def getContainerCommandRunTask: ContainerCommandRunTask = {
    val vertexCommonTaskSpec = VertexCommonTaskSpec(
      dagName, vertexName + "_" + (numSentDaemonTask + 1),
      1, ProcessorDescriptor(className, userPayload),
      List())

    val taskSpec = TaskSpec(vertexCommonTaskSpec, List(), List())
    val applicationId = Utils.getAppId(appIdStr)
    // The DAG index is always 0, whatever dagName is.
    val dagId = DAGID.newInstance(applicationId, 0)
    // Each DaemonTask gets its own vertex. The first gets index 100 and name suffix "_1", the
    // second gets 101 and "_2".
    val vertexId = VertexID.newInstance(dagId, 100 + numSentDaemonTask)
    val taskId = TaskID.newInstance(vertexId, 0)
    val taskAttemptId = TaskAttemptID.newInstance(taskId, 0)

    ContainerCommandRunTask(
      (taskSpec, null), taskAttemptId, localResources = Map.empty,
      credentials, taskMemoryMb = 0, isDaemonTask = true,
      userName)
  }

  private def getHeartbeatReply(heartbeat: Heartbeat): HeartbeatReply = {
    HeartbeatReply(
      heartbeat.requestId,
      heartbeat.fromProtoId,
      heartbeat.fromEventId,
      false,
      List(),
      List())
  }

  /**
   * UGI to use to make further calls.
   */
  override def ugi: UserGroupInformation = this.taskCommunicatorClientUgi

  override def stop(): Unit = {}

  /**
   * Returns [[ContainerCommand]]s until the completion marker of this DaemonTask
   * is found. Specifically, as long as the completion marker of this DaemonTask
   * is not found, we return 1) ContainerCommandRunTask for each of the number
   * of shuffle handlers, and then 2) ContainerCommandStayIdle.
   *
   * After the completion marker is found, subsequent ContainerCommand's are
   * always ContainerCommandKillWhenFinished.
   */
  // returns ContainerCommand: ContainerCommandRunTask, ContainerCommandStayIdle, ContainerCommandKillWhenFinished
  override def getContainerCommand(
      containerIdStr: String,
      requestId: Long,
      idleTimeout: Boolean,
      needMoreTask: Boolean,
      stopNewTaskKillWaitingTask: Boolean,
      sleepTaskMemoryMb: Int)
    : ContainerCommand = this.synchronized {

    // The first numShuffleHandlers calls never check the marker. If numShuffleHandlers is zero or
    // negative, every call checks it.
    if (numSentDaemonTask < numShuffleHandlers) {
      val runTask = getContainerCommandRunTask
      LOG.warn("Sending ContainerCommandRunTask: " + runTask.taskSpec._1 +
        ", " + runTask.taskAttemptId)
      // The counter goes up only after the command is built, so the vertex name suffix and vertex
      // index match this call's position.
      numSentDaemonTask += 1
      runTask

    } else {
      val existsCompletionMarker = sleepThenCheckExistsCompletionMarker()

      // foundCompletionMarker never resets, so later calls return ContainerCommandKillWhenFinished
      // even if the marker file disappears.
      if (existsCompletionMarker || foundCompletionMarker) {
        // once found, keep returning ContainerCommandKillWhenFinished
        foundCompletionMarker = true
        LOG.warn("Requesting to terminate DaemonTask: " + className +
          ", " + existsCompletionMarker)
        ContainerCommandKillWhenFinished
      } else {
        containerCommandStayIdle
      }
    }
  }

  private def sleepThenCheckExistsCompletionMarker(): Boolean = {
    try {
      // This runs inside the synchronized getContainerCommand. wait releases the lock while it
      // pauses, so handleHeartbeat is answered meanwhile.
      this.wait(sleepCheckCompletionMarker.toMillis)
      this.taskCommunicatorClientUgi.doAs(new PrivilegedExceptionAction[Boolean] {
        override def run(): Boolean = {
          // The marker is looked up on the local filesystem of this worker, not on the default
          // filesystem.
          val localFs: FileSystem = FileSystem.getLocal(conf)
          localFs.exists(completionMarker)
        }
      })
    } catch {
      case e if NonFatal(e) =>
        LOG.warn("Error while checking the completion marker: " + completionMarker, e)
        true
      // NonFatal does not match InterruptedException, so it needs its own case. Any failure to
      // check counts as the marker being found, which ends the DaemonTask.
      case e: InterruptedException =>
        LOG.warn("Interrupted while checking the completion marker: " + completionMarker, e)
        true
    }
  }

  override def canCommit(containerIdStr: String, taskAttemptId: api.TaskAttemptID): Boolean = {
    throw new MR3UncheckedException("Not to be called from DaemonTask")
  }

  /**
   * For DaemonTask, we simply log the failure and always return false.
   */
  override def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: api.TaskAttemptID): Boolean = {
    LOG.error("Failed to launch DaemonTask: " + className)
    false
  }

  /**
   * After the completion marker is found, this method always returns
   * HeartbeatReply.terminate(heartbeat).
   */
  override def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    this.synchronized {
      // This is read under the same lock that getContainerCommand sets it under.
      if (foundCompletionMarker) {
        HeartbeatReply.terminate(heartbeat)
      } else {
        getHeartbeatReply(heartbeat)
      }
    }
  }
}
