/*
 * Tracks the heartbeat exchange with one task attempt in a container, on the AM side.
 * getHeartbeatReply compares each incoming requestId with the last one processed. The next id
 * builds a fresh reply from the task's pending messages, a repeated id resends the stored reply,
 * and any other id gets a terminate reply. The last id and the stored reply change together, under
 * the object's lock.
 */
package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.api.EventToProcessor
import com.pelbevex.mr3.api.common.{AMDestMetaData, ToProcessorMetaData}
import com.pelbevex.mr3.common.Message
import com.pelbevex.mr3.container.ContainerID
import com.pelbevex.mr3.dag.{DaemonTaskAttempt, TaskAttempt}

/** The AM-side state of a task runtime in a container. */
private[mr3] class ContainerTask(
    val taskAttempt: TaskAttempt,
    val newLocalResources: Map[String, LocalResourceMetaData],
    val containerId: ContainerID) {

  // Daemon attempts must not bring new local resources.
  assert(!taskAttempt.isDaemon || this.newLocalResources.isEmpty)

  /** The requestId of the last processed heartbeat request. */
  private[this] var lastRequestId = Heartbeat.initialHeartbeatRequestId

  /** The last processed HeartbeatReply (for fault tolerance). */
  private[this] var lastHeartbeatReply: HeartbeatReply = ContainerTask.initLastHeartbeatReply
  assert(!lastHeartbeatReply.terminateRuntimeTask)

  /** Process a heartbeat and generate a reply.

    * @return (HeartbeatReply, isNewMessage, isLastReply)
    */
  private[communicator] def getHeartbeatReply(
      heartbeat: Heartbeat): (HeartbeatReply, Boolean, Boolean) = synchronized {
    // Example: with lastRequestId 4, request 5 gives a new reply, request 4 resends the stored one
    // with isLastReply true, and request 3 or 7 gets a terminate reply.
    if (heartbeat.requestId == this.lastRequestId + 1)
      (getNextHeartbeatReply(heartbeat), true, false)
    else if (heartbeat.requestId == this.lastRequestId) {
      TaskCommunicator.LOG.warn(s"Old requestId ${heartbeat.requestId}, resending lastHeartbeatReply")
      (this.lastHeartbeatReply, false, true)
    }
    else
      (HeartbeatReply.terminate(heartbeat), false, false)
  }

  private def getNextHeartbeatReply(heartbeat: Heartbeat): HeartbeatReply = {
    assert(heartbeat.requestId == this.lastRequestId + 1,
      s"${heartbeat.taskAttemptId} ${heartbeat.requestId} ${this.lastRequestId}")

    val (protoMsgs, nextFromProtoId, eventMsgs, nextFromEventId) =
      this.taskAttempt.task.getMessages(
        heartbeat.fromProtoId, heartbeat.fromEventId, heartbeat.maxEventsToGet)
    // For a daemon attempt whose stop request is set, getClearStopRequested reads that request,
    // and the stop event is appended after the fetched events.
    val finalEventMsgs =
      if (this.taskAttempt.isDaemon &&
          this.taskAttempt.asInstanceOf[DaemonTaskAttempt].getClearStopRequested())
        eventMsgs ++ ContainerTask.stopRequestMessage
      else
        eventMsgs
    val newReply = HeartbeatReply(heartbeat.requestId, nextFromProtoId, nextFromEventId,
      terminateRuntimeTask = false, protoMsgs, finalEventMsgs)

    // The id and the reply are stored only once the reply is built, so a repeated request is
    // answered with the same messages.
    this.lastRequestId = heartbeat.requestId
    this.lastHeartbeatReply = newReply
    assert(!this.lastHeartbeatReply.terminateRuntimeTask)

    newReply
  }
}

private[communicator] object ContainerTask {
  val initLastHeartbeatReply =
    HeartbeatReply(
      requestId = 0,
      fromProtoId = 0,
      fromEventId = 0,
      terminateRuntimeTask = false,
      protoMessages = List.empty,
      eventMessages = List.empty)

  val stopRequestMessage = Iterable(
    Message[EventToProcessor, AMDestMetaData](
      MR3Runtime.env.daemonTaskAttemptStopRequestEvent, ToProcessorMetaData))
}
