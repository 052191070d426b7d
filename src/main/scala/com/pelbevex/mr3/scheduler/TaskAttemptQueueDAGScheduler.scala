/*
 * Presents the per-DAG queues held by a DAGScheduler as one TaskAttemptQueue, keeping no state of
 * its own. Aggregate queries such as counts, resources, emptiness, rerun lookup and listing
 * combine the results of allQueues. Calls about one attempt, task or vertex go to the queue
 * returned by getQueue for the DAG id that argument carries. Dequeuing tries candidateQueueSeq in
 * order, and lifecycle events are forwarded to the scheduler.
 */
package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.{DAGID, TaskID, VertexID}
import com.pelbevex.mr3.api.dag.TaskLocationHintHostRack
import com.pelbevex.mr3.common.Utils.{MR3Resource, emptyMr3Resource}
import com.pelbevex.mr3.dag.WorkerTaskAttempt

private[scheduler] class TaskAttemptQueueDAGScheduler(
    dagScheduler: DAGScheduler, name: String) extends TaskAttemptQueue {

  override def toString(): String = s"DAGScheduler($name)"

  override def resourceForQueuedTaskAttempts: MR3Resource = {
    // The fold starts from emptyMr3Resource, so a scheduler with no queues reports an empty
    // resource rather than failing.
    dagScheduler.allQueues.map(_.resourceForQueuedTaskAttempts).fold(emptyMr3Resource)(_ + _)
  }

  override def numQueuedTaskAttempts: Int = {
    dagScheduler.allQueues.map(_.numQueuedTaskAttempts).fold(0)(_ + _)
  }

  override def containsRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Boolean = {
    dagScheduler.allQueues.exists(_.containsRerunRequest(rerunRequest))
  }

  override def dequeueWithContext(request: DequeueRequest)
    : Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])] = {

    // stop at the first candidate queue that yields a task attempt
    var result: Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])] = None
    // find returns a queue, not an attempt, so the dequeued value is captured through result; if
    // the first queue yields None and the second yields an attempt, no later queue is asked.
    dagScheduler.candidateQueueSeq.find { queue =>
      result = queue.dequeueWithContext(request)
      result.nonEmpty
    }

    // The scheduler is told of a fetch only when some queue actually handed out an attempt.
    if (result.nonEmpty) {
      dagScheduler.notifyTaskFetch(result.get._1)
    }
    result
  }

  override def isEmpty: Boolean = dagScheduler.allQueues.forall(_.isEmpty)

  override def nonEmpty: Boolean = dagScheduler.allQueues.exists(_.nonEmpty)

  override def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]): Unit = {
    // The launch requests must be non-empty, since head is read. Only the first request's DAG id
    // is used, so the whole batch goes to that DAG's queue.
    val dagId = launchRequests.head.taskAttempt.taskAttemptId.dagId
    dagScheduler.enqueue(launchRequests, dagId)
  }

  override def enqueueRerun(rerunRequest: TaskAttemptRerunRequest[TaskLocationHintHostRack]): Unit = {
    val dagId = rerunRequest.taskAttempt.taskAttemptId.dagId
    dagScheduler.getQueue(dagId).enqueueRerun(rerunRequest)
  }

  override def killAll(): Unit = {
    // Killing everything is done by reinitializing the scheduler, not by asking each queue.
    dagScheduler.reinitialize()
  }

  override def killVertex(vertexId: VertexID): Unit = {
    val dagId = vertexId.dagId
    dagScheduler.getQueue(dagId).killVertex(vertexId)
  }

  override def tryRemoveTaskAttempt(taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean)
    : Boolean = {

    val dagId = taskAttempt.taskAttemptId.dagId
    dagScheduler.getQueue(dagId).tryRemoveTaskAttempt(taskAttempt, sendTaskAttemptEvent)
  }

  override def notifyVertexSourceComplete(vertexId: VertexID): Unit = {
    val dagId = vertexId.dagId
    dagScheduler.getQueue(dagId).notifyVertexSourceComplete(vertexId)
  }

  override def dagStarted(dagId: DAGID): Unit = {
    dagScheduler.dagStarted(dagId)
  }

  override def dagLeaving(dagId: DAGID): Unit = {
    dagScheduler.dagLeaving(dagId)
  }

  override def existsTaskAttemptWithTaskId(taskId: TaskID): Boolean = {
    val dagId = taskId.dagId
    dagScheduler.getQueue(dagId).existsTaskAttemptWithTaskId(taskId)
  }

  override def getTaskAttempts: Seq[WorkerTaskAttempt] = {
    dagScheduler.allQueues.flatMap(_.getTaskAttempts)
  }

  override def workerVertexFinished(vertexId: VertexID): Unit = {
    // The vertex id is not consulted; any finished vertex triggers a recomputation of the
    // candidate queue order used by dequeueWithContext.
    dagScheduler.updateCandidateQueueSeq()
  }

  override def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    dagScheduler.notifyTaskCompletion(workerTaskAttempt)
  }
}
