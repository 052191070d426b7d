package com.pelbevex.mr3.communicator

import java.io.IOException

import com.pelbevex.mr3.api.TaskAttemptID
import com.pelbevex.mr3.api.common.MR3Exception
import org.apache.hadoop.security.UserGroupInformation

/**
 * Client side of the communication with [[TaskCommunicator]].
 */
private[mr3] trait TaskCommunicatorClient {
  /**
   * The UGI used by this client.
   */
  def ugi: UserGroupInformation

  def stop(): Unit

  /**
   * Get next [[ContainerCommand]] from the AM side.
   */
  @throws[MR3Exception]
  def getContainerCommand(
      containerIdStr: String,
      requestId: Long,
      idleTimeout: Boolean,
      needMoreTask: Boolean,
      stopNewTaskKillWaitingTask: Boolean,
      sleepTaskMemoryMb: Int): ContainerCommand

  /**
   * Notify the AM that a task asked if it can commit its output.
   * @return true if the task can commit, otherwise false
   */
  @throws[IOException]
  def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean

  /**
   * Reports that taskAttemptId could not be launched in the container named by containerIdStr.
   * Unlike canCommit, it declares MR3Exception rather than IOException.
   */
  @throws[MR3Exception]
  def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean

  /**
   * Send a heartbeat and receive the reply.
   */
  @throws[MR3Exception]
  def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply
}
