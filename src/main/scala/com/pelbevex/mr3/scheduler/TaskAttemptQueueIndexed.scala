/*
 * Holds queued worker task attempts for a scheduler and picks which one to run for each dequeue
 * request. Attempts are grouped first by RunPriority in a sorted map, then by vertex. Within a
 * vertex, an attempt whose hint names hosts goes into one queue per hinted host, so it sits in
 * each of those queues; an attempt whose hint names no host goes into one set for the vertex. A
 * dequeue searches this structure for the best match, ranking candidates by whether the vertex's
 * sources have completed and whether the attempt's hosts include the requesting host. It then
 * removes the chosen attempt and updates shared counters: the number of queued attempts, their
 * total resource and first-run launches per vertex. Enqueue, kill and remove calls keep these
 * counters and the rule that no empty container is kept, which checkQueueMap verifies when debug
 * logging is on.
 */
package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.dag.TaskLocationHintHostRack
import com.pelbevex.mr3.api.{DAGID, TaskID, VertexID}
import com.pelbevex.mr3.common.Utils.{MR3Resource, emptyMr3Resource}
import com.pelbevex.mr3.dag._
import com.pelbevex.mr3.scheduler.TaskAttemptQueue.LOG

import scala.collection.{immutable, mutable}

/** Indexed queue of task attempts, keyed by RunPriority, vertex and host.
  * Task attempts with host hints are stored in a queue per host, the others in a set per vertex.
  */
private[scheduler] class TaskAttemptQueueIndexed(name: String) extends TaskAttemptQueue {

  /**
   * A host queue maps each attempt to its full location hint, so a removal can reach every other
   * host queue that holds the same attempt.
   */
  type Queue = mutable.Map[WorkerTaskAttempt, TaskLocationHintHostRack]
  type Set = mutable.Set[WorkerTaskAttempt]
  type VertexHostMap = mutable.Map[VertexID, mutable.Map[String, Queue]]
  type VertexAnyMap = mutable.Map[VertexID, Set]

  // Sorted by RunPriority. An entry is removed as soon as both of its maps become empty.
  private[this] var queueMap: Map[RunPriority, (VertexHostMap, VertexAnyMap)] =
    // The ordering comes from RunPriority.queueKeyOrdering, so find visits priorities in that
    // order. The map itself is immutable and is reassigned on each add or remove, while the maps
    // inside each entry are mutated in place.
    immutable.SortedMap.empty(RunPriority.queueKeyOrdering)

  // Vertices whose sources have completed.
  private[this] val sourceCompleteVertexIds = mutable.Set.empty[VertexID]

  // Number of first-run task attempts dequeued so far, per vertex.
  private[this] val numLaunchedTasksMap = mutable.HashMap.empty[VertexID, Int]

  /**
   * Sum of taskResource over the queued attempts, counted once even when an attempt sits in
   * several host queues. Enqueue and enqueueRerun raise it; each dequeue or kill lowers it.
   */
  var resourceForQueuedTaskAttempts = emptyMr3Resource

  /**
   * Count of queued attempts; isEmpty and nonEmpty read this instead of walking queueMap.
   */
  var numQueuedTaskAttempts = 0

  override def toString(): String = s"Indexed($name)"

  /**
   * Recomputes the invariants from scratch and is called only inside asserts guarded by debug
   * logging, because it walks every queued attempt. It returns false when an empty host map, host
   * queue or any set remains, or when an attempt sits under the wrong vertex or under a host its
   * hint lacks. It also returns false when an attempt is in both a host queue and an any set, or
   * when either counter disagrees with the queue contents.
   */
  private def checkQueueMap: Boolean = {
    // No empty host map, host queue or any set is kept.
    val queueMapNonEmpty: Boolean = queueMap.values.forall { case (vertexHostMap, vertexAnyMap) =>
      vertexHostMap.forall { case (_, hostMap) =>
        hostMap.nonEmpty && hostMap.values.forall(_.nonEmpty)
      } && vertexAnyMap.forall { case (_, set) => set.nonEmpty }
    }

    // The vertex ID of a task attempt is equal to the key for the Queue it belongs to.
    val queueMapVertexIdHostConsistent: Boolean = queueMap.values.forall {
      case (vertexHostMap, vertexAnyMap) =>
        vertexHostMap.forall { case (vertexId, hostMap) =>
          hostMap.forall { case (host, queue) =>
            queue.keys.forall(_.taskAttemptId.vertexId == vertexId) &&
              queue.values.forall(_.containsHost(host))
          }
        } && vertexAnyMap.forall { case (vertexId, set) =>
          set.forall(_.taskAttemptId.vertexId == vertexId)
        }
    }

    // TaskAttempts in VertexHostMap are disjoint with those in VertexAnyMap.
    val vertexHostMapDisjointWithVertexAnyMap: Boolean = queueMap.values.forall {
      case (vertexHostMap, vertexAnyMap) =>
        // Collected into sets so that an attempt present in several host queues counts once.
        val allTaskAttemptsInHostQueue = vertexHostMap.values.flatMap(_.values).flatMap(_.keys).toSet
        val allTaskAttemptsInAnyQueue = vertexAnyMap.values.flatten.toSet
        allTaskAttemptsInHostQueue.intersect(allTaskAttemptsInAnyQueue).isEmpty
    }

    // The sets merge duplicates within one priority; the size compared with numQueuedTaskAttempts
    // is then summed over priorities.
    val currentTaskAttempts: Iterable[WorkerTaskAttempt] = queueMap.values.flatMap {
      case (vertexHostMap, vertexAnyMap) =>
        val allTaskAttemptsInHostQueue = vertexHostMap.values.flatMap(_.values).flatMap(_.keys).toSet
        val allTaskAttemptsInAnyQueue = vertexAnyMap.values.flatten.toSet
        allTaskAttemptsInHostQueue ++ allTaskAttemptsInAnyQueue
    }

    val resourceForQueuedTaskAttemptsOkay = {
      resourceForQueuedTaskAttempts == allTaskResource(currentTaskAttempts)
    }

    val numQueuedTaskAttemptsOkay = {
      numQueuedTaskAttempts == currentTaskAttempts.size
    }

    queueMapNonEmpty && queueMapVertexIdHostConsistent &&
      vertexHostMapDisjointWithVertexAnyMap &&
      resourceForQueuedTaskAttemptsOkay && numQueuedTaskAttemptsOkay
  }

  /**
   * Adds up taskResource with + starting from emptyMr3Resource, so an empty input gives
   * emptyMr3Resource.
   */
  private def allTaskResource(queue: Iterable[WorkerTaskAttempt]): MR3Resource = {
    queue.map(_.taskResource).fold(emptyMr3Resource)(_ + _)
  }

  override def isEmpty: Boolean = numQueuedTaskAttempts == 0

  override def nonEmpty: Boolean = numQueuedTaskAttempts != 0

  /**
   * Lists host-queued attempts of all priorities first and any-set attempts after them. An attempt
   * hinted to several hosts appears once per host.
   */
  override def getTaskAttempts: Seq[WorkerTaskAttempt] = {
    queueMap.values.flatMap { case (vertexHostMap, vertexAnyMap) =>
      vertexHostMap.values.flatMap(_.values).flatMap(_.keys)
    }.toSeq ++ queueMap.values.flatMap { case (vertexHostMap, vertexAnyMap) =>
      vertexAnyMap.values.flatten
    }.toSeq
  }

  /**
   * Queues a batch of first-run requests that must all belong to one vertex, asserted against the
   * head. They go under the priority built from the DAG and vertex priorities with rerun=false. A
   * request goes into the vertex's any set when its hint names no host, otherwise into the queue
   * of every hinted host.
   */
  override def enqueue(launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]]): Unit = {
    assert(launchRequests.nonEmpty)

    val workerVertex = launchRequests.head.taskAttempt.task.vertex
    val dagId: DAGID = workerVertex.dag.dagId
    assert(launchRequests.forall(_.taskLocationHint.isInstanceOf[TaskLocationHintHostRack]))
    assert(launchRequests.forall(_.taskAttempt.taskAttemptId.vertexId == workerVertex.vertexId))

    val priority = RunPriority(workerVertex.dag.priority, workerVertex.priority, rerun=false)
    val (vertexHostMap, vertexAnyMap) = queueMapGetOrElseUpdate(workerVertex, priority)

    launchRequests.foreach { lr => LOG.info(s"ScheduledTA ${lr.taskAttempt} ${lr.taskLocationHint} ${priority.taskAttemptPriority}") }

    // The any set is looked up lazily and cached across the loop, since every request shares the
    // vertex. Creating it only when a hostless request appears keeps empty sets out of the map.
    var anySet: Set = null
    launchRequests.foreach { lr =>
      if (lr.taskLocationHint.hosts.isEmpty) {
        if (anySet == null) {
          anySet = vertexAnyMap.getOrElse(workerVertex.vertexId, {
            val newAnySet = mutable.HashSet.empty[WorkerTaskAttempt]
            vertexAnyMap += workerVertex.vertexId -> newAnySet
            newAnySet
          })
        }
        anySet += lr.taskAttempt
      } else {
        lr.taskLocationHint.hosts.foreach { host =>
          val hostQueue = getQueueFromVertexHostQueue(vertexHostMap, (workerVertex.vertexId, host))
          hostQueue += (lr.taskAttempt -> lr.taskLocationHint)
        }
      }
    }

    val numLaunchRequests: Int = launchRequests.size
    // Resource is added as the vertex's taskResource times the batch size; for example, a
    // 5-request batch adds five times the per-task resource. Later subtraction uses each attempt's
    // own taskResource.
    resourceForQueuedTaskAttempts += (workerVertex.taskResource * numLaunchRequests)
    adjustNumQueuedTaskAttempts(dagId, numLaunchRequests)

    // Creates the launch counter at 0 for a vertex seen for the first time;
    // updateNumLaunchedTasksMap, killVertex and enqueueRerun rely on its presence.
    numLaunchedTasksMap.getOrElseUpdate(workerVertex.vertexId, 0)

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Queues one attempt under the priority the rerun request carries, whose rerun flag can make
   * dequeue searches stop after this entry. The vertex must already have a launch counter, so
   * enqueue must have run for it first.
   */
  override def enqueueRerun(rerunRequest: TaskAttemptRerunRequest[TaskLocationHintHostRack]): Unit = {
    val workerVertex = rerunRequest.taskAttempt.task.vertex
    val (vertexHostMap, vertexAnyMap) = queueMapGetOrElseUpdate(workerVertex, rerunRequest.priority)

    LOG.info(s"ScheduledTA ${rerunRequest.taskAttempt} ${rerunRequest.taskLocationHint} ${rerunRequest.priority}")

    if (rerunRequest.taskLocationHint.hosts.isEmpty) {
      val anySet = vertexAnyMap.getOrElse(workerVertex.vertexId, {
          val newAnySet = mutable.HashSet.empty[WorkerTaskAttempt]
          vertexAnyMap += workerVertex.vertexId -> newAnySet
          newAnySet
      })
      anySet += rerunRequest.taskAttempt
    } else {
      rerunRequest.taskLocationHint.hosts.foreach { host =>
        val hostQueue = getQueueFromVertexHostQueue(vertexHostMap, (workerVertex.vertexId, host))
        hostQueue += (rerunRequest.taskAttempt -> rerunRequest.taskLocationHint)
      }
    }

    resourceForQueuedTaskAttempts += rerunRequest.taskAttempt.taskResource
    adjustNumQueuedTaskAttempts(rerunRequest.taskAttempt.taskAttemptId.dagId, 1)

    assert(numLaunchedTasksMap.isDefinedAt(rerunRequest.taskAttempt.taskAttemptId.vertexId))
    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Returns the pair for the priority, inserting a pair of empty LinkedHashMaps when absent.
   * Insertion order makes the search visit vertices in the order they were first queued at this
   * priority.
   */
  private def queueMapGetOrElseUpdate(
      workerVertex: WorkerVertex, priority: RunPriority): (VertexHostMap, VertexAnyMap) = {
    queueMap.getOrElse(priority, {
      val queueMapEntry = (
          mutable.LinkedHashMap.empty[VertexID, mutable.Map[String, Queue]],
          mutable.LinkedHashMap.empty[VertexID, mutable.Set[WorkerTaskAttempt]])
      queueMap += priority -> queueMapEntry
      queueMapEntry
    })
  }

  /**
   * Returns the queue for the vertex and host, creating the host map and the queue on demand.
   * Callers add to the result at once, so no empty container is left behind.
   */
  private def getQueueFromVertexHostQueue(
      vertexHostMap: VertexHostMap, key: (VertexID, String)): Queue = {
    val (vertexKey, hostKey) = key
    val hostQueueMap: mutable.Map[String, Queue] = vertexHostMap.getOrElse(vertexKey, {
      val newHostQueueMap = mutable.HashMap.empty[String, Queue]
      vertexHostMap += vertexKey -> newHostQueueMap
      newHostQueueMap
    })
    hostQueueMap.getOrElse(hostKey, {
      val hostQueue = mutable.HashMap.empty[WorkerTaskAttempt, TaskLocationHintHostRack]
      hostQueueMap += hostKey -> hostQueue
      hostQueue
    })
  }

  /**
   * Returns None without searching when nothing is queued. Otherwise it picks the best attempt,
   * removes it from every container and counts it toward the vertex's first-run launches. It
   * returns the attempt with its hint, which is None for any-set attempts.
   */
  override def dequeueWithContext(request: DequeueRequest): Option[(WorkerTaskAttempt, Option[TaskLocationHintHostRack])] = {
    if (queueMap.isEmpty) {
      None
    } else {
      val keyQueue = findKeyQueueWithContext(request)
      consumeKeyQueue(keyQueue, request)

      if (keyQueue.nonEmpty) {
        updateNumLaunchedTasksMap(keyQueue.get._3._1)
      }

      if (keyQueue.nonEmpty) Some(keyQueue.get._3) else None
    }
  }

  /**
   * Removes the chosen attempt: a host-hinted one from the queue of each host in its hint, a
   * hostless one from its vertex's any set. It then drops the priority entry if both maps are
   * empty and subtracts the attempt's resource and count once.
   */
  private def consumeKeyQueue(keyQueue: KeyQueue, request: DequeueRequest): Unit = {
    if (keyQueue.nonEmpty) {
      val (priority, stage, (taskAttempt, hintOpt)) = keyQueue.get
      val (vertexHostMap, vertexAnyMap) = queueMap(priority)
      val vertexId = taskAttempt.taskAttemptId.vertexId

      stage match {
        case CompleteMatchHost | IncompleteMatchHost =>
          assert(hintOpt.isDefined && hintOpt.get.hosts.nonEmpty)
          assert(hintOpt.isEmpty || hintOpt.get.containsHost(request.physicalHost))
          hintOpt.get.hosts.foreach { host =>
            removeTaskAttemptFromVertexHostMap(vertexHostMap, (vertexId, host), taskAttempt)
          }
        case CompleteAnyHost | IncompleteAnyHost =>
          assert(hintOpt.isEmpty)
          removeTaskAttemptFromVertexAnyMap(vertexAnyMap, vertexId, taskAttempt)
        case CompleteMissHost | IncompleteMissHost =>
          assert(hintOpt.isDefined && hintOpt.get.hosts.nonEmpty)
          assert(hintOpt.isEmpty || !hintOpt.get.containsHost(request.physicalHost))
          hintOpt.get.hosts.foreach { host =>
            removeTaskAttemptFromVertexHostMap(vertexHostMap, (vertexId, host), taskAttempt)
          }
        case NotFound =>
          assert(false)
      }

      if (vertexHostMap.isEmpty && vertexAnyMap.isEmpty) {
        removeFromQueueMap(priority)
      }

      subtractResourceNumQueuedTaskAttempts(taskAttempt)
    }

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Stage codes for a candidate, where a smaller number is a better match. Complete means the
   * vertex is in sourceCompleteVertexIds. MatchHost means the request's physical host is among the
   * hint's hosts, AnyHost that the hint names none, and MissHost that it names only others;
   * NotFound means no candidate yet.
   */
  private[this] val CompleteMatchHost = 1
  private[this] val CompleteAnyHost = 2
  private[this] val CompleteMissHost = 3
  private[this] val IncompleteMatchHost = 4
  private[this] val IncompleteAnyHost = 5
  private[this] val IncompleteMissHost = 6
  private[this] val NotFound = 7

  // (RunPriority, stage, (TaskAttempt, Option[TaskLocationHintHostRack]))
  // The second element of KeyQueue is one of 1, 2, 3, 4, 5, 6.
  type KeyQueue = Option[(RunPriority, Int, (WorkerTaskAttempt, Option[TaskLocationHintHostRack]))]

  /**
   * Scans priorities in map order and keeps, per stage, the first satisfiable attempt seen, while
   * currentBest holds the best stage found so far. Stage outranks priority, so a CompleteAnyHost
   * attempt at a later priority beats a CompleteMissHost attempt at an earlier one. The scan ends
   * once a complete match-host or any-host attempt is found, or after any priority marked rerun.
   */
  private def findKeyQueueWithContext(request: DequeueRequest): KeyQueue = {

    var bestCompleteMatchHost: KeyQueue = None
    var bestCompleteAnyHost: KeyQueue = None
    var bestCompleteMissHost: KeyQueue = None
    var bestIncompleteMatchHost: KeyQueue = None
    var bestIncompleteAnyHost: KeyQueue = None
    var bestIncompleteMissHost: KeyQueue = None
    var currentBest: Int = NotFound

    // just search for a satisfiable TaskAttempt, nothing more, nothing less
    def tryUpdateHost(
        runPriority: RunPriority,
        queue: Queue,
        stage: Int): Unit = {

      // find walks the queue until the predicate holds. Since currentBest is worse than stage on
      // entry, it holds exactly when this call has just recorded an attempt at this stage.
      queue.find { case (ta, hint) =>
        if (isRequestSatisfiable(ta, request)) {
          val result = Some((runPriority, stage, (ta, Some(hint))))
          stage match {
            case CompleteMatchHost =>
              bestCompleteMatchHost = result
            case IncompleteMatchHost =>
              bestIncompleteMatchHost = result
            case CompleteMissHost =>
              bestCompleteMissHost = result
            case IncompleteMissHost =>
              bestIncompleteMissHost = result
          }
          currentBest = stage
        }

        currentBest == stage
      }
    }

    // just search for a satisfiable TaskAttempt, nothing more, nothing less
    def tryUpdateAny(
        runPriority: RunPriority,
        set: Set,
        stage: Int): Unit = {

      // Same stopping rule as tryUpdateHost, recording the attempt with no hint.
      set.find { ta =>
        if (isRequestSatisfiable(ta, request)) {
          val result = Some((runPriority, stage, (ta, None)))
          stage match {
            case CompleteAnyHost =>
              bestCompleteAnyHost = result
            case IncompleteAnyHost =>
              bestIncompleteAnyHost = result
          }
          currentBest = stage
        }

        currentBest == stage
      }
    }

    // find() stops the search as soon as the predicate holds.
    queueMap.find { case (priority, (vertexHostMap, vertexAnyMap)) =>
      // Holds because the previous priority's find would have returned true, and stopped, on a
      // stage 1 or 2 result.
      assert(currentBest > CompleteAnyHost)

      vertexHostMap.find { case (vertexId, hostMap) =>
        hostMap.find { case (host, queue) =>
          assert(currentBest > CompleteAnyHost)

          // A complete vertex on the requesting host is always tried; an incomplete one only when
          // stage 4 would improve currentBest.
          if (request.physicalHost == host) {
            assert(currentBest > CompleteMatchHost)

            if (sourceCompleteVertexIds.contains(vertexId)) {
              tryUpdateHost(priority, queue, CompleteMatchHost)
            } else if (currentBest > IncompleteMatchHost) {
              tryUpdateHost(priority, queue, IncompleteMatchHost)
            }
          } else {
            // Miss-host candidates are tried only when they would improve currentBest: a complete
            // vertex can yield stage 3, an incomplete one stage 6.
            if (sourceCompleteVertexIds.contains(vertexId)) {
              if (currentBest > CompleteMissHost) {
                tryUpdateHost(priority, queue, CompleteMissHost)
              }
            } else if (currentBest > IncompleteMissHost) {
              tryUpdateHost(priority, queue, IncompleteMissHost)
            }
          }

          // True stops both the host scan and the vertex scan; here only a CompleteMatchHost
          // result can make it true.
          currentBest <= CompleteAnyHost
        }
        currentBest <= CompleteAnyHost
      }

      // Any sets are skipped once a complete match-host attempt is found, since nothing can beat
      // it.
      if (currentBest > CompleteAnyHost) {
        vertexAnyMap.find { case (vertexId, set) =>
          assert(currentBest > CompleteAnyHost)

          if (sourceCompleteVertexIds.contains(vertexId)) {
            tryUpdateAny(priority, set, CompleteAnyHost)
          } else if (currentBest > IncompleteAnyHost) {
            tryUpdateAny(priority, set, IncompleteAnyHost)
          }

          currentBest <= CompleteAnyHost
        }
      }

      // Self-check on the queues found.
      assert((currentBest != CompleteMissHost || bestCompleteMissHost.nonEmpty) &&
             (currentBest != IncompleteMatchHost || bestIncompleteMatchHost.nonEmpty) &&
             (currentBest != IncompleteAnyHost || bestIncompleteAnyHost.nonEmpty) &&
             (currentBest != IncompleteMissHost || bestIncompleteMissHost.nonEmpty) &&
             (!bestCompleteMissHost.nonEmpty || currentBest <= CompleteMissHost) &&
             (!bestIncompleteMatchHost.nonEmpty || currentBest <= IncompleteMatchHost) &&
             (!bestIncompleteAnyHost.nonEmpty || currentBest <= IncompleteAnyHost) &&
             (!bestIncompleteMissHost.nonEmpty || currentBest <= IncompleteMissHost))

      // A rerun priority ends the search after its own entry.
      priority.rerun || currentBest <= CompleteAnyHost
    }

    // Make sure that the higher quality TaskAttempts are returned.
    val keyQueue: KeyQueue = Seq(
        bestCompleteMatchHost,
        bestCompleteAnyHost,
        bestCompleteMissHost,
        bestIncompleteMatchHost,
        bestIncompleteAnyHost,
        bestIncompleteMissHost).flatten.headOption
    // Example: a request comes from host h1, priority P1 holds a complete vertex queued only on
    // h2, and P2 holds a complete vertex's any set. P1 records stage 3, P2 records stage 2 and
    // ends the scan, and the list picks P2's attempt. Had P1 been a rerun priority, the scan would
    // have stopped after P1 and returned its stage 3 attempt.
    assert(!keyQueue.isDefined || currentBest != NotFound)
    assert(currentBest == NotFound || keyQueue.isDefined)
    keyQueue
  }

  /**
   * An attempt fits when its taskResource is at most the requested resource, the request is
   * compatible with the task's container context, and its task is not among the request's failed
   * task IDs.
   */
  private def isRequestSatisfiable(ta: WorkerTaskAttempt, request: DequeueRequest): Boolean = {
    // Ensure that we are not trying to run the same exact task on the same node.
    ta.taskResource <= request.resource &&
      request.isCompatibleWith(ta.task.containerContext) &&
      !request.failedTaskIds.contains(ta.task.taskId)
  }

  /**
   * Only first-run attempts count. When the counter reaches the vertex's getNumTasks, the vertex
   * is sent VertexEventLaunchedAllTasks with that count; for example, with 3 tasks the third
   * first-run dequeue sends it with 3. The counter must already exist, as enqueue creates it.
   */
  private def updateNumLaunchedTasksMap(taskAttempt: WorkerTaskAttempt): Unit = {
    if (taskAttempt.isFirstRun) {
      val workerVertex = taskAttempt.task.vertex
      val vertexId: VertexID = workerVertex.vertexId
      val totalNumTasks: Int = workerVertex.getNumTasks
      val numLaunchedTasks: Int = numLaunchedTasksMap(vertexId)
      val newNumLaunchedTasks = numLaunchedTasks + 1
      numLaunchedTasksMap += vertexId -> newNumLaunchedTasks
      if (newNumLaunchedTasks == totalNumTasks) {
        workerVertex.handle(VertexEventLaunchedAllTasks(newNumLaunchedTasks))
      }
    }
  }

  /**
   * Kills every queued attempt with an event, then resets queueMap and the launch counters;
   * sourceCompleteVertexIds is kept. Host-queued attempts are tracked in a set, so one listed
   * under several hosts is killed, and the counters lowered, only once. Any-set attempts need no
   * such check, as they are never in host queues.
   */
  override def killAll(): Unit = {
    // Queues may contain the same TaskAttempt for multiple times.
    val killedTaskAttemptsHost = mutable.Set.empty[WorkerTaskAttempt]
    queueMap.foreach { case (_, (vertexHostMap, vertexAnyMap)) =>
      vertexHostMap.foreach { case (_, hostMap) =>
        hostMap.values.foreach { queue =>
          queue.keys.foreach { ta =>
            if (killedTaskAttemptsHost.add(ta)) {
              killTaskAttempt(ta, true)
            }
          }
        }
      }
      vertexAnyMap.foreach { case (_, set) =>
        set.foreach(ta => killTaskAttempt(ta, true))
      }
    }

    queueMap = immutable.SortedMap.empty(RunPriority.queueKeyOrdering)

    numLaunchedTasksMap.clear()

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Under each priority, kills every queued attempt of the vertex with an event, drops its host
   * map and any set, and removes the priority entry if it is left empty. The launch counter is
   * then read for logging and removed, so the vertex must have one.
   */
  override def killVertex(vertexId: VertexID): Unit = {
    queueMap.foreach { case (priority, (vertexHostMap, vertexAnyMap)) =>
      val killedTaskAttemptsHost = mutable.Set.empty[WorkerTaskAttempt]

      vertexHostMap.foreach { case (vid, hostMap) =>
        if (vid == vertexId) {
          hostMap.foreach { case (host, queue) =>
            queue.foreach { case (ta, hint) =>
              if (!killedTaskAttemptsHost.contains(ta)) {
                LOG.warn(s"TaskAttemptQueue.killVertex() kills $ta")
                killTaskAttempt(ta, true)
                killedTaskAttemptsHost += ta
              }
            }
          }
          vertexHostMap -= vid
        }
      }
      vertexAnyMap.foreach { case (vid, set) =>
        if (vid == vertexId) {
          set.foreach { ta =>
            // Host queues and any sets are disjoint, so an any-set attempt cannot have been killed
            // through a host queue already.
            assert(!killedTaskAttemptsHost.contains(ta))
            LOG.warn(s"TaskAttemptQueue.killVertex() kills $ta")
            killTaskAttempt(ta, true)
          }
          vertexAnyMap -= vid
        }
      }

      if (vertexHostMap.isEmpty && vertexAnyMap.isEmpty) {
        removeFromQueueMap(priority)
      }
    }

    val numLaunchedTasks = numLaunchedTasksMap(vertexId)
    LOG.info(s"TaskAttemptQueue.killVertex() $vertexId $numLaunchedTasks")
    numLaunchedTasksMap -= vertexId

    assert(!LOG.isDebugEnabled || checkQueueMap)
  }

  /**
   * Looks only under the request's own priority and vertex, checking host queues and then the any
   * set; an attempt queued under another priority gives false.
   */
  def containsRerunRequest(rerunRequest: TaskAttemptRerunRequest[_]): Boolean = {
    queueMap.get(rerunRequest.priority) match {
      case Some((vertexHostMap, vertexAnyMap)) =>
        val rerunVertexId = rerunRequest.taskAttempt.taskAttemptId.vertexId
        vertexHostMap.exists { case (vid, hostMap) =>
          if (vid == rerunVertexId) {
            hostMap.values.exists(_.contains(rerunRequest.taskAttempt))
          } else {
            false
          }
        } || vertexAnyMap.exists { case (vid, set) =>
          if (vid == rerunVertexId) {
            set.contains(rerunRequest.taskAttempt)
          } else {
            false
          }
        }
      case None =>
        false
    }
  }

  /**
   * Removes one attempt under the first priority that holds it, killing it once even when it sits
   * in several host queues; the event is sent only if sendTaskAttemptEvent is set. Emptied
   * containers are pruned, and the method returns whether the attempt was found.
   */
  override def tryRemoveTaskAttempt(
      taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean): Boolean = {
    var killedTaskAttempt = false
    val vertexId = taskAttempt.taskAttemptId.vertexId

    queueMap.find { case (priority, (vertexHostMap, vertexAnyMap)) =>
      // Quite wasteful as there is nothing to signal the end of the search.
      vertexHostMap.foreach { case (vid, hostMap) =>
        if (vid == vertexId) {
          hostMap.foreach { case (host, hostQueue) =>
            if (hostQueue.contains(taskAttempt)) {
              if (!killedTaskAttempt) {
                killTaskAttempt(taskAttempt, sendTaskAttemptEvent)
              }
              removeTaskAttemptFromQueue(hostQueue, taskAttempt)
              killedTaskAttempt = true
              if (hostQueue.isEmpty) {
                hostMap -= host
              }
            }
          }
          if (hostMap.isEmpty) {
            vertexHostMap -= vid
          }
        }
      }

      // killedTaskAttempt == true, then vertexAnyMap should NOT contain the taskAttempt.
      assert(!killedTaskAttempt || vertexAnyMap.values.forall(s => !s.contains(taskAttempt)))

      // The any set is searched only when no host queue held the attempt, since the two are
      // disjoint.
      if (!killedTaskAttempt) {
        vertexAnyMap.get(vertexId).foreach { set =>
          if (set.contains(taskAttempt)) {
            killTaskAttempt(taskAttempt, sendTaskAttemptEvent)
            removeTaskAttemptFromSet(set, taskAttempt)
            killedTaskAttempt = true
            if (set.isEmpty) {
              vertexAnyMap -= vertexId
            }
          }
        }
      }

      if (killedTaskAttempt && vertexHostMap.isEmpty && vertexAnyMap.isEmpty) {
        removeFromQueueMap(priority)
      }

      // Returning true ends find, so later priorities are not searched after a removal.
      killedTaskAttempt
    }

    assert(!LOG.isDebugEnabled || checkQueueMap)
    killedTaskAttempt
  }

  /**
   * The counters are lowered here, so every kill path keeps them right without subtracting on its
   * own.
   */
  private def killTaskAttempt(taskAttempt: WorkerTaskAttempt, sendTaskAttemptEvent: Boolean): Unit = {
    LOG.info(s"TaskAttemptQueue.killTaskAttempt ${taskAttempt}")
    if (sendTaskAttemptEvent) {
      taskAttempt.dispatch(TaskAttemptEventTAKilledByTaskScheduler)
    }
    subtractResourceNumQueuedTaskAttempts(taskAttempt)
  }

  private def subtractResourceNumQueuedTaskAttempts(taskAttempt: WorkerTaskAttempt): Unit = {
    resourceForQueuedTaskAttempts -= taskAttempt.taskResource
    adjustNumQueuedTaskAttempts(taskAttempt.taskAttemptId.dagId, -1)
  }

  private def adjustNumQueuedTaskAttempts(dagId: DAGID, numIncrement: Int): Unit = {
    numQueuedTaskAttempts += numIncrement
  }

  /**
   * Marks the vertex so its attempts rank at the Complete stages; calling this twice for one
   * vertex fails the assert.
   */
  override def notifyVertexSourceComplete(vertexId: VertexID): Unit = {
    assert(!sourceCompleteVertexIds.contains(vertexId))
    sourceCompleteVertexIds += vertexId
  }

  /**
   * Forgets the complete marks of every vertex belonging to the DAG.
   */
  override def dagLeaving(dagId: DAGID): Unit = {
    sourceCompleteVertexIds.retain(_.dagId != dagId)
  }

  /**
   * True when any queued attempt, under any priority, belongs to the task; only the vertex named
   * in the task ID is searched.
   */
  override def existsTaskAttemptWithTaskId(taskId: TaskID): Boolean = {
    queueMap.exists { case (priority, (vertexHostMap, vertexAnyMap)) =>
      def existsInHostMap = vertexHostMap.exists { case (vertexId, hostMap) =>
        if (vertexId == taskId.vertexId) {
          hostMap.values.exists { hostQueue =>
            hostQueue.exists { case (ta, hints) =>
              ta.taskAttemptId.taskId == taskId
            }
          }
        } else {
          false
        }
      }

      def existsInAnyMap = vertexAnyMap.exists { case (vertexId, set) =>
        if (vertexId == taskId.vertexId) {
          set.exists { ta =>
            ta.taskAttemptId.taskId == taskId
          }
        } else {
          false
        }
      }

      existsInHostMap || existsInAnyMap
    }
  }

  /**
   * Missing vertex or host entries are ignored. An emptied host queue and then an emptied host map
   * are removed, keeping the no-empty-container invariant.
   */
  private def removeTaskAttemptFromVertexHostMap(
      vertexHostMap: VertexHostMap,
      key: (VertexID, String),
      taskAttempt: WorkerTaskAttempt): Unit = {
    val (vertexKey, hostKey) = key
    vertexHostMap.get(vertexKey).foreach { hostMap =>
      hostMap.get(hostKey).foreach { hostQueue =>
        hostQueue -= taskAttempt
        if (hostQueue.isEmpty) {
          hostMap -= hostKey
        }
      }
      if (hostMap.isEmpty) {
        vertexHostMap -= vertexKey
      }
    }
  }

  /**
   * vertexAnyMap(vertexId) throws when the vertex has no set, and removeTaskAttemptFromSet asserts
   * presence, so the caller must pass an attempt that is queued there.
   */
  private def removeTaskAttemptFromVertexAnyMap(
      vertexAnyMap: VertexAnyMap,
      vertexId: VertexID,
      taskAttempt: WorkerTaskAttempt): Unit = {
    val anySet = vertexAnyMap(vertexId)
    removeTaskAttemptFromSet(anySet, taskAttempt)
    if (anySet.isEmpty) {
      vertexAnyMap -= vertexId
    }
  }

  private def removeFromQueueMap(key: RunPriority): Unit = {
    queueMap -= key
  }

  private def removeTaskAttemptFromQueue(queue: Queue, taskAttempt: WorkerTaskAttempt): Unit = {
    queue -= taskAttempt
  }

  private def removeTaskAttemptFromSet(set: Set, taskAttempt: WorkerTaskAttempt): Unit = {
    assert(set.contains(taskAttempt))
    set -= taskAttempt
  }
}
