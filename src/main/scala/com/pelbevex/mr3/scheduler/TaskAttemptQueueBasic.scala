/*
 * Holds launch requests for task attempts, grouped by RunPriority in a SortedMap so that dequeue
 * searches the priorities in queueKeyOrdering order; each priority keeps its vertex IDs and an
 * insertion-ordered map from attempt to location hint. Enqueue paths add attempts and raise two
 * counters, the queued resource total and the attempt count. Dequeue, kill and removal paths take
 * attempts out of their queue, lower the same counters and drop a priority once its queue is
 * empty. numLaunchedTasksMap counts first-run dequeues per vertex and tells the vertex when all
 * its tasks have launched. checkQueueMap re-derives both counters from queueMap, but only while
 * debug logging is on.
 */
package com.pelbevex.mr3.scheduler

import scala.collection.immutable.SortedMap
import scala.collection.mutable
import com.pelbevex.mr3.api.{DAGID, TaskID, VertexID}
import com.pelbevex.mr3.api.dag.TaskLocationHintHostRack
import com.pelbevex.mr3.common.Utils.{MR3Resource, emptyMr3Resource}
import com.pelbevex.mr3.dag.{TaskAttemptEventTAKilledByTaskScheduler, VertexEventLaunchedAllTasks, WorkerTaskAttempt, WorkerVertex}

import TaskAttemptQueue.LOG

/**
 * Not thread-safe by itself: queueMap, its mutable contents and both counters are changed with no
 * synchronisation, so callers must serialise access.
 */
private[scheduler] class TaskAttemptQueueBasic(name: String) extends TaskAttemptQueue {

  // Update checkQueueMap() below when modifying queueMap.
  type Queue = mutable.Map[WorkerTaskAttempt, TaskLocationHintHostRack]

  /**
   * The set holds the vertices that have enqueued at this priority; killVertex uses it to skip
   * queues quickly.
   */
  type VertexQueue = (mutable.Set[VertexID], Queue)

  /**
   * Entries are added only through queueMapGetOrElseUpdate and removed by tryRemoveFromQueueMap or
   * killAll, which keeps every stored queue non-empty.
   */
  protected var queueMap: Map[RunPriority, VertexQueue] = SortedMap.empty[RunPriority, VertexQueue](RunPriority.queueKeyOrdering)

  /**
   * An entry is created by enqueue, raised only by first-run dequeues and removed by killVertex or
   * killAll; enqueueRerun and updateNumLaunchedTasksMap both require it to exist.
   */
  private[this] val numLaunchedTasksMap = mutable.HashMap.empty[VertexID, Int]

  // Update checkQueueMap() below when modifying resourceForQueuedTaskAttempts.
  var resourceForQueuedTaskAttempts: MR3Resource = emptyMr3Resource

  // Update checkQueueMap() below when modifying numQueuedTaskAttempts.
  var numQueuedTaskAttempts: Int = 0

  override def toString(): String = s"Basic($name)"

  private def checkQueueMap: Boolean = {
    // Each queue must be non-empty and every attempt in it must belong to a vertex listed in that
    // priority's set.
    val queueMapInvariantsOkay = queueMap.forall { case (key, (vertexSet, queue)) =>
      queue.nonEmpty &&
        queue.keys.forall(task => vertexSet.contains(task.taskAttemptId.vertexId))
    }

    val resourceForQueuedTaskAttemptsOkay =
      // For example, two queued attempts of 1 GB each must leave the counter at exactly 2 GB.
      resourceForQueuedTaskAttempts == queueMap.values.map { p => allTaskResource(p._2) }.fold(emptyMr3Resource)(_ + _)

    val numQueuedTaskAttemptsOkay =
      numQueuedTaskAttempts == queueMap.values.map { case (_, queue) => queue.size }.sum

    queueMapInvariantsOkay && resourceForQueuedTaskAttemptsOkay && numQueuedTaskAttemptsOkay
  }

  private def allTaskResource(queue: Queue): MR3Resource = {
    queue.keys.toSeq.map(_.taskResource).fold(emptyMr3Resource)(_ + _)
  }

  /**
   * Only the queue at the request's own priority is checked, so the same attempt queued under
   * another priority is not found.
   */
  override def containsRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Boolean = {
    queueMap.isDefinedAt(rerunRequest.priority) &&
      queueMap(rerunRequest.priority)._2.isDefinedAt(rerunRequest.taskAttempt)
  }

  /**
   * Uses the counter rather than queueMap, so it relies on every add and remove adjusting the
   * counter.
   */
  override def isEmpty: Boolean = (numQueuedTaskAttempts == 0)

  override def nonEmpty: Boolean = (numQueuedTaskAttempts != 0)

  /**
   * Returns attempts in priority order, then in insertion order within each queue.
   */
  override def getTaskAttempts: Seq[WorkerTaskAttempt] = queueMap.values.flatMap(_._2.keys).toSeq

  // launchRequests are for one vertex.
  override def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]): Unit = {
    // Every request must be for the same vertex, so the resource total below can use that vertex's
    // taskResource once for all of them.
    assert(launchRequests.nonEmpty)

    val workerVertex = launchRequests.head.taskAttempt.task.vertex
    val dagId = workerVertex.dag.dagId

    assert(launchRequests.forall(_.taskLocationHint.isInstanceOf[TaskLocationHintHostRack]))
    assert(launchRequests.forall(_.taskAttempt.taskAttemptId.vertexId == workerVertex.vertexId))

    // Fresh launches always use rerun = false, so they never block lower priorities the way rerun
    // keys do in findKeyQueueWithContext.
    val priority = RunPriority(workerVertex.dag.priority, workerVertex.priority, rerun = false)
    val queue = queueMapGetOrElseUpdate(workerVertex, priority)

    launchRequests.foreach { lr => LOG.info(s"ScheduledTA ${lr.taskAttempt} " +
      s"${lr.taskLocationHint} ${priority.taskAttemptPriority}") }

    val taskAttemptsToQueue: Seq[(WorkerTaskAttempt, TaskLocationHintHostRack)] =
      launchRequests.map { p => (p.taskAttempt, p.taskLocationHint) }
    // Adding an attempt that is already queued would replace its hint without a second entry,
    // while the counters would still grow.
    assert(taskAttemptsToQueue.forall(p => !queue.isDefinedAt(p._1)))
    queue ++= taskAttemptsToQueue

    val numLaunchRequests = launchRequests.size
    // For example, 4 requests with a per-task resource of 1 GB add 4 GB.
    resourceForQueuedTaskAttempts = resourceForQueuedTaskAttempts +
      workerVertex.taskResource * numLaunchRequests
    adjustNumQueuedTaskAttempts(dagId, numLaunchRequests)

    // Starts the vertex at 0 and keeps any existing count when the vertex enqueues again.
    numLaunchedTasksMap.getOrElseUpdate(workerVertex.vertexId, 0)

    // checkQueueMap only runs when assertions are enabled and debug logging is on.
    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  override def enqueueRerun(rerunRequest: TaskAttemptRerunRequest[TaskLocationHintHostRack]): Unit = {
    val queue = queueMapGetOrElseUpdate(rerunRequest.taskAttempt.task.vertex, rerunRequest.priority)

    LOG.info(s"ScheduledTA ${rerunRequest.taskAttempt} " +
      s"${rerunRequest.taskLocationHint} ${rerunRequest.priority}")

    queue += ((rerunRequest.taskAttempt, rerunRequest.taskLocationHint))

    resourceForQueuedTaskAttempts = resourceForQueuedTaskAttempts + rerunRequest.taskAttempt.taskResource
    adjustNumQueuedTaskAttempts(rerunRequest.taskAttempt.taskAttemptId.dagId, 1)

    // A rerun is accepted only for a vertex that earlier went through enqueue.
    assert(numLaunchedTasksMap.isDefinedAt(rerunRequest.taskAttempt.taskAttemptId.vertexId))

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  // Let queueMap(priority) = (vertexSet, queue).
  // Then, update vertexSet.
  private def queueMapGetOrElseUpdate(workerVertex: WorkerVertex, priority: RunPriority): Queue = {
    // Only a new priority reassigns queueMap; for an existing key the set and queue are mutable
    // and are updated in place.
    val vertexQueue = queueMap.getOrElse(priority, {
      // LinkedHashMap keeps insertion order, so find returns the earliest queued matching attempt.
      val newQueue = (mutable.Set.empty[VertexID], mutable.LinkedHashMap.empty[WorkerTaskAttempt, TaskLocationHintHostRack])
      queueMap += (priority -> newQueue)
      newQueue
    })

    vertexQueue._1 += workerVertex.vertexId
    vertexQueue._2
  }

  override def dequeueWithContext(request: DequeueRequest): Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])] = {
    val (keyQueues, taskAttemptTaskLocationHintHostRack) = findKeyQueueWithContext(request)

    // Must run before updateNumLaunchedTasksMap so the attempt is out of the queue and the
    // counters before the vertex event is sent.
    consumeKeyQueue(keyQueues, taskAttemptTaskLocationHintHostRack)

    if (taskAttemptTaskLocationHintHostRack.nonEmpty)
      updateNumLaunchedTasksMap(taskAttemptTaskLocationHintHostRack.get._1)

    // The hint is wrapped in Some to fit the trait's return type.
    taskAttemptTaskLocationHintHostRack.map { case (ta, hint) => (ta, Some(hint)) }
  }

  private def consumeKeyQueue(
      keyQueue: Option[(RunPriority, VertexQueue)],
      taskAttemptHintStatus: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)])
    : Unit = {

    // keyQueue is set only when an attempt matched, because findKeyQueueWithContext returns (None,
    // None) otherwise, so the get below is never run on None.
    if (keyQueue.nonEmpty) {
      val (priority, vertexQueue) = keyQueue.get
      val taskAttempt = taskAttemptHintStatus.get._1
      // Removing the attempt first lets tryRemoveFromQueueMap see an emptied queue and drop its
      // key.
      removeTaskAttempt(vertexQueue._2, taskAttempt)
      tryRemoveFromQueueMap(priority, vertexQueue)
      subtractResourceNumQueuedTaskAttempts(taskAttempt)
    }

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  protected def findKeyQueueWithContext(request: DequeueRequest):
      (Option[(RunPriority, VertexQueue)],
       Option[(WorkerTaskAttempt, TaskLocationHintHostRack)]) = {

    var taskAttemptHintStatus = Option.empty[(WorkerTaskAttempt, TaskLocationHintHostRack)]

    // find stops at the first key whose predicate is true, so the var holds only that key's
    // result; each earlier key left it empty, which the assert below checks.
    val keyQueue = queueMap.find { case (key, vertexQueue) =>
      assert(taskAttemptHintStatus.isEmpty)

      // tries to find a task with physicalHost (not logicalHost)
      taskAttemptHintStatus = tryDequeueContextWithPhysicalHost(vertexQueue._2, request)
      if (taskAttemptHintStatus.isEmpty) {
        taskAttemptHintStatus = tryDequeueContextWithAnyHost(vertexQueue._2, request)
      }

      // A failed search must mean every entry fails its own match test, as re-checked by
      // checkKeyQueuesRequestIfEmptyTaskAttemptHintStatus.
      assert(taskAttemptHintStatus.nonEmpty || checkKeyQueuesRequestIfEmptyTaskAttemptHintStatus(vertexQueue, request))

      // A rerun key stops the search even if no task attempt matches.
      key.rerun || taskAttemptHintStatus.nonEmpty
    }

    assert((!keyQueue.nonEmpty || keyQueue.get._1.rerun || taskAttemptHintStatus.nonEmpty) &&
      (!keyQueue.isEmpty || taskAttemptHintStatus.isEmpty))

    // A search stopped by a rerun key with no match yields nothing. For example, with keys [rerun
    // A with no match, B with a match], find stops at A and B is not dequeued.
    if (taskAttemptHintStatus.isEmpty) {
      (None, None)
    } else {
      (keyQueue, taskAttemptHintStatus)
    }
  }

  private def checkKeyQueuesRequestIfEmptyTaskAttemptHintStatus(
      vertexQueue: VertexQueue, request: DequeueRequest): Boolean = {

    // The negation of the physical-host match in tryDequeueContextWithPhysicalHost.
    def condWithHost(ta: WorkerTaskAttempt, hint: TaskLocationHintHostRack): Boolean = {
      !(ta.taskResource <= request.resource) ||
        !hint.containsHost(request.physicalHost) ||
        !request.isCompatibleWith(ta.task.containerContext) ||
        request.failedTaskIds.contains(ta.task.taskId)
    }

    // The negation of the match in tryDequeueContextWithAnyHost.
    def condAnyHost(ta: WorkerTaskAttempt, hint: TaskLocationHintHostRack): Boolean = {
      !(ta.taskResource <= request.resource) ||
        !hint.anyHost ||
        !request.isCompatibleWith(ta.task.containerContext) ||
        request.failedTaskIds.contains(ta.task.taskId)
    }

    checkKeyQueuesIfEmptyTaskAttemptHintStatus(vertexQueue, request.physicalHost, condWithHost, condAnyHost)
  }

  private def checkKeyQueuesIfEmptyTaskAttemptHintStatus(
      vertexQueue: VertexQueue,
      host: String,
      condWithHost: (WorkerTaskAttempt, TaskLocationHintHostRack) => Boolean,
      condAnyHost: (WorkerTaskAttempt, TaskLocationHintHostRack) => Boolean): Boolean = {

    // Host-specific hints are tested only with condWithHost and anyHost hints only with
    // condAnyHost.
    vertexQueue._2.forall { case (ta, hint) =>
      (hint.anyHost || condWithHost(ta, hint)) && (!hint.anyHost || condAnyHost(ta, hint))
    }
  }

  /**
   * Same test as tryDequeueContextWithPhysicalHost but against the request's logicalHost.
   */
  protected def tryDequeueContextWithLogicalHost(queue: Queue, request: DequeueRequest)
    : Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = {

    queue.find { case (ta, hint) =>
      // Matches need enough resource, a hint naming the host, a compatible container context and a
      // task that has not failed on this request's worker.
      ta.taskResource <= request.resource &&
        hint.containsHost(request.logicalHost) &&
        request.isCompatibleWith(ta.task.containerContext) &&
        !request.failedTaskIds.contains(ta.task.taskId)
    }
  }

  protected def tryDequeueContextWithPhysicalHost(queue: Queue, request: DequeueRequest)
    : Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = {

    queue.find { case (ta, hint) =>
      ta.taskResource <= request.resource &&
        hint.containsHost(request.physicalHost) &&
        request.isCompatibleWith(ta.task.containerContext) &&
        !request.failedTaskIds.contains(ta.task.taskId)
    }
  }

  protected def tryDequeueContextWithAnyHost(queue: Queue, request: DequeueRequest)
    : Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = {

    queue.find { case (ta, hint) =>
      ta.taskResource <= request.resource &&
        hint.anyHost &&
        request.isCompatibleWith(ta.task.containerContext) &&
        !request.failedTaskIds.contains(ta.task.taskId)
    }
  }

  private def updateNumLaunchedTasksMap(taskAttempt: WorkerTaskAttempt): Unit = {
    // Reruns are not counted, so each task adds to the count once.
    if (taskAttempt.isFirstRun) {
      val workerVertex = taskAttempt.task.vertex
      val vertexId = workerVertex.vertexId
      val totalNumTasks = workerVertex.getNumTasks
      // Throws if the vertex has no entry, for example after killVertex removed it.
      val numLaunchedTasks = numLaunchedTasksMap(vertexId)

      val newNumLaunchedTasks = numLaunchedTasks + 1
      numLaunchedTasksMap += ((vertexId, newNumLaunchedTasks))

      // Equality means the event is sent only on the dequeue that brings the count to getNumTasks;
      // for example, a 3-task vertex sends VertexEventLaunchedAllTasks(3) on its third first-run
      // dequeue.
      if (newNumLaunchedTasks == totalNumTasks)
        workerVertex.handle(VertexEventLaunchedAllTasks(newNumLaunchedTasks))
    }
  }

  override def killAll(): Unit = {
    queueMap.foreach { case (_, (_, queue)) =>
      // killTaskAttempt lowers both counters per attempt, so they reach zero before queueMap is
      // replaced.
      queue.keys.foreach { taskAttempt => killTaskAttempt(taskAttempt, sendTaskAttemptEvent = true) }
    }
    queueMap = SortedMap.empty[RunPriority, VertexQueue](RunPriority.queueKeyOrdering)

    numLaunchedTasksMap.clear()

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  override def killVertex(vertexId: VertexID): Unit = {
    def killInVertexQueue(vertexQueue: VertexQueue): Unit = {
      val (vertexIds, queue) = vertexQueue
      // The vertex set skips queues with no attempts from this vertex.
      if (vertexIds.contains(vertexId)) {
        queue.keys.foreach { taskAttempt =>
          if (taskAttempt.taskAttemptId.vertexId == vertexId ) {
            LOG.warn(s"TaskAttemptQueue.killVertex() kills ${taskAttempt}")
            killTaskAttempt(taskAttempt, sendTaskAttemptEvent = true)
            removeTaskAttempt(queue, taskAttempt)
          }
        }
        // Dropping the vertex from the set keeps the set matched to the attempts left in the
        // queue.
        vertexIds -= vertexId
      }
    }

    // foreach runs over the immutable map held when the loop starts, so tryRemoveFromQueueMap can
    // reassign queueMap inside the loop.
    queueMap.foreach { case (priority, vertexQueue) =>
      killInVertexQueue(vertexQueue)
      tryRemoveFromQueueMap(priority, vertexQueue)
    }

    // remove (vertexId -> numLaunchedTasks) from numLaunchedTasksMap
    val numLaunchedTasks = numLaunchedTasksMap(vertexId)
    LOG.info(s"TaskAttemptQueue.killVertex() $vertexId $numLaunchedTasks")
    // Throws if the vertex was never enqueued.
    numLaunchedTasksMap -= vertexId

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  override def tryRemoveTaskAttempt(taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean): Boolean = {
    var inVertexQueue = false

    // The var is set as a side effect; after find it is true only if some queue held the attempt.
    val queueWithTaskAttempt = queueMap.find { case (priority, vertexQueue) =>
      inVertexQueue = vertexQueue._2.isDefinedAt(taskAttempt)
      inVertexQueue
    }

    assert(!queueMap.isEmpty || !inVertexQueue)

    queueWithTaskAttempt.foreach { case (priority, vertexQueue) =>
      assert(inVertexQueue)
      // Lowers the counters and, if asked, sends the kill event before the attempt leaves its
      // queue.
      killTaskAttempt(taskAttempt, sendTaskAttemptEvent)
      removeTaskAttempt(vertexQueue._2, taskAttempt)
      tryRemoveFromQueueMap(priority, vertexQueue)
    }

    assert(!LOG.isDebugEnabled || checkQueueMap)
    // False means the attempt was not queued and nothing changed.
    queueWithTaskAttempt.isDefined
  }

  private def removeTaskAttempt(queue: Queue, taskAttempt: WorkerTaskAttempt): Unit = {
    assert(queue.isDefinedAt(taskAttempt))
    queue -= taskAttempt
  }

  private def killTaskAttempt(taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean): Unit = {
    LOG.info(s"TaskAttemptQueue.killTaskAttempt $taskAttempt")
    // The counters are lowered whether or not the event is sent, so every caller must also remove
    // the attempt from its queue.
    if (sendTaskAttemptEvent) taskAttempt.dispatch(TaskAttemptEventTAKilledByTaskScheduler)

    subtractResourceNumQueuedTaskAttempts(taskAttempt)
  }

  private def subtractResourceNumQueuedTaskAttempts(taskAttempt: WorkerTaskAttempt): Unit = {
    resourceForQueuedTaskAttempts = resourceForQueuedTaskAttempts - taskAttempt.taskResource
    // The dagId is not used here; only the single total count changes.
    adjustNumQueuedTaskAttempts(taskAttempt.taskAttemptId.dagId, -1)
  }

  private def adjustNumQueuedTaskAttempts(dagId: DAGID, numIncrement: Int): Unit = {
    numQueuedTaskAttempts += numIncrement
  }

  // Removes key from queueMap once its queue is empty.
  private def tryRemoveFromQueueMap(key: RunPriority, vertexQueue: VertexQueue): Unit = {
    // Dropping empty queues keeps the non-empty invariant that checkQueueMap tests.
    if (vertexQueue._2.isEmpty) {
      queueMap -= key
    }
  }

  /**
   * No-op: this queue does not react to source completion or to a DAG leaving.
   */
  override def notifyVertexSourceComplete(vertexId: VertexID): Unit = {}

  override def dagLeaving(dagId: DAGID): Unit = {}

  override def existsTaskAttemptWithTaskId(taskId: TaskID): Boolean = {
    // Compares task IDs, so any queued attempt of the task counts, found by a linear scan over
    // every queue.
    queueMap.exists { case (key, value) =>
      value._2.exists { case (ta, hint) => ta.task.taskId == taskId}
    }
  }
}
