package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.{DAGID, VertexID}
import com.pelbevex.mr3.api.dag.TaskLocationHintHostRack
import com.pelbevex.mr3.dag.WorkerTaskAttempt

import scala.collection.mutable

/**
 * Task attempt maps. key: RunPriority, value: vertexGroup and task attempt map.
 *
 * {{{
 * Map[
 *  RunPriority,
 *  (
 *    Set[VertexID], // vertexGroup
 *    Map[WorkerTaskAttempt, TaskLocationHintHostRack] // task attempt map
 *  )
 * ]
 * }}}
 *
 * ==Task Dequeue Algorithm==
 * {{{
 * * Visit the queue entries in the order of queueMap.
 *   If source complete or rerun task attempt exists with highest priority,
 *      choose the task attempt with the following preference
 *          Any source-completed task attempts at node-local/rack-local/any,
 *          or the first task attempt.
 *   else
 *      the first task attempt '''(A)'''
 *
 * * For the chosen key queue (with key K1),
 *   choose any task attempt with the following preference
 *      when source-incomplete first task attempt exists
 *          a source-incomplete task attempt at node-local/rack-local/any (only if K=K1), or '''(A)'''
 *      when no source-incomplete first task attempt exists
 *          any task attempt at node-local/rack-local/any.
 * }}}
 *
 * === Notes ===
 *
 * '''(A)''' We keep track of only the first source-incomplete task attempt that satisfies the request.
 * It may pessimistically choose task attempts while there exists a task attempt
 * with better resource locality.
 */
private[scheduler] class TaskAttemptQueueOpt(name: String)
  extends TaskAttemptQueueBasic(name)
{
  /** Set of source-complete vertices. */
  protected[this] val sourceCompleteVertexIds: mutable.Set[VertexID] = mutable.Set.empty

  override def toString(): String = s"Opt($name)"

  /** Try to dequeue a task attempt (with locality wildcard *). */
  private def tryDequeueContextWithAnyHostOpt(queue: Queue, request: DequeueRequest)
  : Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = {
    // Only wildcard hints match here; the first one in queue iteration order is returned.
    queue.find { case (ta, hint) =>
      hint.anyHost &&
        ta.taskResource <= request.resource &&
        request.isCompatibleWith(ta.task.containerContext) &&
        !request.failedTaskIds.contains(ta.task.taskId)
    }
  }

  /** Finds the key queue and the task attempt (with its hint) to dequeue for the request. */
  override protected def findKeyQueueWithContext(request: DequeueRequest)
  : (Option[(RunPriority, VertexQueue)], Option[(WorkerTaskAttempt, TaskLocationHintHostRack)]) =
  {
    var sourceCompleteBest: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = None
    var sourceIncompleteFirstBest: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = None

    var keyQueueFirstIncomplete: Option[(RunPriority, VertexQueue)] = None
    var sourceIncompleteFinalBest: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = None

    // Invariant kept throughout: once keyQueueFirstIncomplete is set, its attempt map holds
    // sourceIncompleteFirstBest's attempt. It holds trivially here and is checked again through
    // the later asserts.
    assert(keyQueueFirstIncomplete.isEmpty ||
      keyQueueFirstIncomplete.get._2._2.isDefinedAt(sourceIncompleteFirstBest.get._1))

    def equalOrLessThan(x: RunPriority, y: RunPriority): Boolean = {
      RunPriority.queueKeyOrdering.compare(x, y) <= 0
    }

    def equal(x: RunPriority, y: RunPriority): Boolean = {
      RunPriority.queueKeyOrdering.compare(x, y) == 0
    }

    def tryUpdateFirst(ta: WorkerTaskAttempt, hint: TaskLocationHintHostRack,
                       keyQueue: (RunPriority, VertexQueue)): Unit =
    {
      if (sourceCompleteVertexIds.contains(ta.taskAttemptId.vertexId)) {
        if (isRequestSatisfiable(ta, request)) {
          sourceCompleteBest = Some((ta, hint))
        }
      } else {
        // Only the first satisfiable source-incomplete attempt is recorded, and later ones never
        // replace it (note (A)), even if they have better locality.
        if (keyQueueFirstIncomplete.isEmpty && isRequestSatisfiable(ta, request)) {
          sourceIncompleteFirstBest = Some((ta, hint))
          keyQueueFirstIncomplete = Some(keyQueue)
        }
      }
    }

    def checkHostWithTryUpdateFirst(
      queue: mutable.Map[WorkerTaskAttempt, TaskLocationHintHostRack],
      keyQueue: (RunPriority, VertexQueue),
      host: String): Unit =
    {
      // find is used only for its early exit: the predicate returns true once a source-complete
      // attempt is picked, so the scan stops there. This is why sourceCompleteBest is still empty
      // on every visit.
      queue.find { case (ta, hint) =>
        assert(sourceCompleteBest.isEmpty)
        if (hint.containsHost(host)) {
          tryUpdateFirst(ta, hint, keyQueue)
        }
        sourceCompleteBest.isDefined
      }
    }

    def checkAnyHostWithTryUpdateFirst(
      queue: mutable.Map[WorkerTaskAttempt, TaskLocationHintHostRack],
      keyQueue: (RunPriority, VertexQueue)): Unit =
    {
      queue.find { case (ta, hint) =>
        assert(sourceCompleteBest.isEmpty)
        if (hint.anyHost) {
          tryUpdateFirst(ta, hint, keyQueue)
        }
        sourceCompleteBest.isDefined
      }
    }

    // Try dequeue task attempt with hint=logical, physical, *, and fill sourceCompleteBest and
    // sourceIncompleteFirstBest if any.
    val keyQueueSourceCompleteOrFirstRerun: Option[(RunPriority, VertexQueue)] = {
      // queueMap order is the priority order. The scan stops at the first key that is rerun or
      // yields a source-complete attempt. A rerun key stops it even with nothing picked, so
      // lower-priority queues are never searched for source-complete attempts.
      queueMap.find{ case kq@(k, (ids, m)) =>
        assert(sourceCompleteBest.isEmpty)

        // A vertex group with at least one source-complete vertex may still hold source-incomplete
        // attempts. tryUpdateFirst records those as sourceIncompleteFirstBest.
        if (ids.exists(sourceCompleteVertexIds.contains)) {
          checkHostWithTryUpdateFirst(m, kq, request.logicalHost)
          if (sourceCompleteBest.isEmpty) {
            checkHostWithTryUpdateFirst(m, kq, request.physicalHost)
            if (sourceCompleteBest.isEmpty) {
              checkAnyHostWithTryUpdateFirst(m, kq)
            }
          }
        }

        k.rerun || sourceCompleteBest.isDefined
      }
    }

    assert(sourceCompleteBest.isEmpty ||
      keyQueueSourceCompleteOrFirstRerun.get._2._2.isDefinedAt(sourceCompleteBest.get._1))
    assert(sourceCompleteBest.isDefined || !keyQueueSourceCompleteOrFirstRerun.isDefined ||
      keyQueueSourceCompleteOrFirstRerun.get._1.rerun)

    val keyQueueFinal: Option[(RunPriority, VertexQueue)] = {
      if (sourceCompleteBest.isDefined) {
        keyQueueSourceCompleteOrFirstRerun
      } else {
        val keyQueueSecond = queueMap.find{
          case (k, (ids, m)) =>
            assert(sourceIncompleteFinalBest.isEmpty)
            // The second pass visits keys in the same order and stops at keyQueueFirstIncomplete's
            // key at the latest, so no visited key ranks after it.
            assert(!sourceIncompleteFirstBest.isDefined ||
              equalOrLessThan(k, keyQueueFirstIncomplete.get._1))

            // Queues whose group has any source-complete vertex were already scanned in the first
            // pass, so they are skipped here.
            if (ids.forall(!sourceCompleteVertexIds.contains(_))) {
              sourceIncompleteFinalBest =
                tryDequeueContextWithLogicalHost(m, request) orElse
                  tryDequeueContextWithPhysicalHost(m, request) orElse
                  tryDequeueContextWithAnyHostOpt(m, request)
            }

            // Reaching the key of the recorded first incomplete attempt ends the search. The
            // fallback below then uses that attempt.
            k.rerun ||
              sourceIncompleteFinalBest.isDefined ||
              (sourceIncompleteFirstBest.isDefined && equal(k, keyQueueFirstIncomplete.get._1))
        }

        assert(!sourceIncompleteFinalBest.isDefined ||
          keyQueueSecond.isDefined)
        assert(!sourceIncompleteFinalBest.isEmpty ||
          !keyQueueSecond.isDefined ||
          keyQueueSecond.get._1.rerun ||
          sourceIncompleteFirstBest.isDefined && equal(keyQueueSecond.get._1, keyQueueFirstIncomplete.get._1))

        if (sourceIncompleteFinalBest.isDefined) {
          keyQueueSecond
        } else {
          // Fallback to the first recorded attempt. If neither pass picked anything, both results
          // stay None.
          sourceIncompleteFinalBest = sourceIncompleteFirstBest
          keyQueueFirstIncomplete
        }
      }
    }

    val taskAttemptHint = {
      // A source-complete pick always wins over any source-incomplete one.
      if (!sourceCompleteBest.isEmpty) sourceCompleteBest
      else sourceIncompleteFinalBest
    }

    assert((keyQueueFinal.isDefined && taskAttemptHint.isDefined) ||
      (keyQueueFinal.isEmpty && taskAttemptHint.isEmpty))

    (keyQueueFinal, taskAttemptHint)
  }

  protected def isRequestSatisfiable(ta: WorkerTaskAttempt, request: DequeueRequest): Boolean =
    ta.taskResource <= request.resource &&
      request.isCompatibleWith(ta.task.containerContext) &&
      !request.failedTaskIds.contains(ta.task.taskId)

  override def notifyVertexSourceComplete(vertexId: VertexID): Unit = {
    // Each vertex may be reported source-complete only once.
    assert(!sourceCompleteVertexIds.contains(vertexId))
    sourceCompleteVertexIds += vertexId
  }

  override def dagLeaving(dagId: DAGID): Unit = {
    // Drops the leaving DAG's vertices so the set does not keep entries across DAGs.
    sourceCompleteVertexIds.retain(_.dagId != dagId)
  }
}
