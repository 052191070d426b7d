/*
 * Lets containers reach the per-container task communicator through plain method calls in the same
 * process, acting as both the server and the client. Each client method passes the container id
 * string to getTaskCommunicator and forwards the call to the communicator it returns, with the
 * resolved container id. The lifecycle methods do nothing, and the reported address is a fixed
 * localhost one with port 0.
 */
package com.pelbevex.mr3.communicator

import java.io.IOException
import java.net.InetSocketAddress

import com.pelbevex.mr3.api.common.{MR3Conf, MR3Exception, MR3UncheckedException}
import com.pelbevex.mr3.api.TaskAttemptID
import org.apache.hadoop.security.UserGroupInformation

/**
 * Serves [[TaskCommunicatorClient]] calls directly, without RPC.
 */
private[mr3]
class TaskCommunicatorServerClientDirect(mr3Conf: MR3Conf)
  extends TaskCommunicatorServer(classOf[TaskCommunicatorServerClientDirect].getSimpleName)
  with TaskCommunicatorClient {

  // not supported
  override def ugi: UserGroupInformation =
    // Callers get an unchecked exception naming this member instead of a user identity.
    throw new MR3UncheckedException("TaskCommunicatorServerClientDirect.ugi")

  /**
   * Created once and never bound to a socket; getAddress returns it unchanged.
   */
  private[this] val address: InetSocketAddress =
    new InetSocketAddress("localhost", 0)

  /** does nothing */
  override def initialize(): Unit = {}

  /** does nothing */
  override def start(): Unit = {}

  override def stop(): Unit = {}

  override def getAddress: InetSocketAddress = address

  override def getContainerCommand(containerIdStr: String, requestId: Long,
      idleTimeout: Boolean, needMoreTask: Boolean, stopNewTaskKillWaitingTask: Boolean,
      sleepTaskMemoryMb: Int): ContainerCommand = {
    try {
      val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
      val request = new GetContainerCommand.Request(containerIdStr, requestId,
        idleTimeout, needMoreTask, stopNewTaskKillWaitingTask,
        sleepTaskMemoryMb)

      taskCommunicator.getContainerCommand(containerId, request)
    } catch {
      // An MR3Exception from the lookup or from the communicator is answered with
      // ContainerCommandKill instead of reaching the caller.
      case ex: MR3Exception =>
        ContainerCommandKill
    }
  }

  override def canCommit(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    try {
      val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
      taskCommunicator.canCommit(containerId, taskAttemptId)
    } catch {
      // Here an MR3Exception is wrapped in an IOException, so the caller sees a checked I/O
      // failure.
      case ex: MR3Exception =>
        throw new IOException(s"canCommit()", ex)
    }
  }

  override def notifyTaskLaunchFailed(containerIdStr: String, taskAttemptId: TaskAttemptID): Boolean = {
    // Nothing is caught here, so any exception from the lookup or the communicator reaches the
    // caller unchanged.
    val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
    taskCommunicator.notifyTaskLaunchFailed(containerId, taskAttemptId)
  }

  override def handleHeartbeat(containerIdStr: String, heartbeat: Heartbeat): HeartbeatReply = {
    val (taskCommunicator, containerId) = getTaskCommunicator(containerIdStr)
    taskCommunicator.handleHeartbeat(containerId, heartbeat)
  }
}
