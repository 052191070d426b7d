/*
 * Defines the request and priority types that a task-attempt queue works with, the factory that
 * picks a queue, and the queue contract. Launch and rerun requests pair a worker task attempt with
 * a location hint, and a rerun request derives a RunPriority from its DAG and vertex. A container
 * asks for work with a DequeueRequest, whose compatibility with a ContainerContext depends on the
 * reuse configuration. The factory chooses an implementation from configuration, first by the DAG
 * queue scheme and then by the task-attempt queue scheme.
 */
package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants}
import com.pelbevex.mr3.api.dag.{TaskLocationHint, TaskLocationHintHostRack}
import com.pelbevex.mr3.api.{DAGID, TaskID, VertexID}
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.dag._
import org.slf4j.LoggerFactory

private[mr3] case class TaskAttemptLaunchRequest[+T <: TaskLocationHint](
    taskAttempt: WorkerTaskAttempt,
    taskLocationHint: T)

private[mr3] case class TaskAttemptRerunRequest[+T <: TaskLocationHint](
    taskAttempt: WorkerTaskAttempt,
    taskLocationHint: T,
    useHighPriority: Boolean) {

  def priority: RunPriority = {
    val workerVertex = taskAttempt.task.vertex
    RunPriority(workerVertex.dag.priority, workerVertex.priority, this.useHighPriority)
  }
}

private[mr3] object RunPriority {
  val dagPriorityNormal = 0x0

  // rerun is negated, so that a rerun compares lower than a non-rerun with equal priorities
  val queueKeyOrdering: Ordering[RunPriority] =
    // Tuples compare field by field, so DAG priority decides first, then task-attempt priority.
    // For example, a rerun (0, 3, true) becomes (0, 3, false) and sorts before the non-rerun key
    // (0, 3, true).
    Ordering.Tuple3[Int, Int, Boolean]
      .on[RunPriority](p => (p.dagPriority, p.taskAttemptPriority, !p.rerun))
}

private[mr3] case class RunPriority(
    dagPriority: Int,
    taskAttemptPriority: Int,
    rerun: Boolean)

private[scheduler] object SeedID {

  val invalidId: Long = -1L

  var currentId: Long = 0L

  /**
   * The counter is incremented before it is returned, so the first id is 1 and issued ids stay
   * positive and distinct from invalidId.
   */
  def getNewId(): Long = {
    currentId += 1L
    currentId
  }
}

private[scheduler] case class DequeueRequest(
    logicalHost: String,
    physicalHost: String,
    resource: MR3Resource,
    reuseConfig: ContainerReuseConfig,
    currentDagIds: List[DAGID],
    failedTaskIds: List[TaskID]) {

  // Under cross-DAG reuse without mixing, a container may serve at most one DAG at a time, so at
  // most one current DAG id is allowed.
  assert((reuseConfig.reuseType != CrossDAGContainerReuse) ||
         reuseConfig.mixTaskAttempts ||
         currentDagIds.size <= 1)

  /**
   * Only cross-DAG reuse can reject a container. It accepts when mixing is enabled, when the
   * requester has no current DAG, or when the container's DAG is among them. For example,
   * currentDagIds List(d1) with a container for d2 and no mixing gives false.
   */
  def isCompatibleWith(that: ContainerContext): Boolean = {
    this.reuseConfig.reuseType match {
      case CrossDAGContainerReuse =>
        assert(that.initialReuseConfig.reuseType == CrossDAGContainerReuse)
        this.reuseConfig.mixTaskAttempts ||
        this.currentDagIds.isEmpty ||
        this.currentDagIds.contains(that.dagId)
      case IntraDAGContainerReuse =>
        true
      case NoContainerReuse =>
        true
    }
  }
}

object TaskAttemptQueue {

  val LOG: Logger = Logger(LoggerFactory.getLogger(getClass.getSimpleName))

  def createGeneralTaskAttemptQueue(
      containerGroupName: String,
      mr3Conf: MR3Conf): TaskAttemptQueue = {

    val dagQueueScheme = mr3Conf.getDagQueueScheme

    LOG.info(s"DAG queue scheme for $containerGroupName: $dagQueueScheme")

    // The individual scheme wraps a per-DAG scheduler. Any other scheme builds one common queue,
    // and the scheme string itself becomes that queue's name.
    if (MR3Constants.MR3_DAG_QUEUE_SCHEME_INDIVIDUAL == dagQueueScheme) {
      val dagScheduler = DAGScheduler.createDagScheduler(
        containerGroupName, dagQueueScheme, mr3Conf)
      new TaskAttemptQueueDAGScheduler(dagScheduler, dagQueueScheme)
    } else {
      createCommonTaskAttemptQueue(mr3Conf, dagQueueScheme)
    }
  }

  def createCommonTaskAttemptQueue(
      mr3Conf: MR3Conf,
      name: String): TaskAttemptQueue = {

    val taskAttemptQueueScheme = mr3Conf.getTaskAttemptQueueScheme

    if (MR3Constants.MR3_TASKATTEMPT_QUEUE_SCHEME_SIMPLE == taskAttemptQueueScheme) {
      new TaskAttemptQueueSimple(name)
    } else if (MR3Constants.MR3_TASKATTEMPT_QUEUE_SCHEME_OPT == taskAttemptQueueScheme) {
      new TaskAttemptQueueOpt(name)
    } else if (MR3Constants.MR3_TASKATTEMPT_QUEUE_SCHEME_INDEXED == taskAttemptQueueScheme) {
      new TaskAttemptQueueIndexed(name)
    } else if (MR3Constants.MR3_TASKATTEMPT_QUEUE_SCHEME_FINE == taskAttemptQueueScheme) {
      new TaskAttemptQueueFine(name)
    } else {  // basic
      new TaskAttemptQueueBasic(name)
    }
  }
}

private[scheduler] trait TaskAttemptQueue {

  def resourceForQueuedTaskAttempts: MR3Resource

  def numQueuedTaskAttempts: Int

  def containsRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Boolean

  /**
   * Removes the attempt without sending a task-attempt event. The assertions require that the
   * request is queued beforehand, that removal reports success, and that it is gone afterwards.
   */
  final def removeRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Unit = {
    assert(containsRerunRequest(rerunRequest))
    val result = tryRemoveTaskAttempt(rerunRequest.taskAttempt, sendTaskAttemptEvent = false)
    assert(result && !containsRerunRequest(rerunRequest))
  }

  def dequeueWithContext(
      request: DequeueRequest): Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])]

  def isEmpty: Boolean

  def nonEmpty: Boolean

  def enqueue(
      launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]): Unit

  def enqueueRerun(
      rerunRequest: TaskAttemptRerunRequest[TaskLocationHintHostRack]): Unit

  def killAll(): Unit

  def killVertex(vertexId: VertexID): Unit

  def tryRemoveTaskAttempt(
      taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean): Boolean

  /**
   * Killing differs from removeRerunRequest's removal only in sending the task-attempt event.
   */
  final def tryKillTaskAttempt(taskAttempt: WorkerTaskAttempt): Boolean =
    tryRemoveTaskAttempt(taskAttempt, sendTaskAttemptEvent = true)

  def notifyVertexSourceComplete(vertexId: VertexID): Unit

  /**
   * This and the other hooks with empty bodies are no-ops by default, so implementations override
   * only the ones they need.
   */
  def dagStarted(dagId: DAGID): Unit = {
  }

  def dagLeaving(dagId: DAGID): Unit

  def existsTaskAttemptWithTaskId(taskId: TaskID): Boolean

  def getTaskAttempts: Seq[WorkerTaskAttempt]

  def workerVertexFinished(vertexId: VertexID): Unit = {
  }

  def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit = {
  }
}
