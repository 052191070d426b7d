/*
 * Picks the next task attempt for a dequeue request, preferring attempts of vertices whose source
 * input is all complete. notifyVertexSourceComplete adds vertex ids to a shared set, and
 * dagLeaving removes a DAG's ids from it. findKeyQueueWithContext reads that set while walking
 * queueMap key by key, in its iteration order. For each key it searches the queue by logical host,
 * then physical host, then any-host entries. It falls back to the first fitting attempt of an
 * incomplete vertex, and every candidate must pass isRequestSatisfiable.
 */
package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.{DAGID, VertexID}
import com.pelbevex.mr3.api.dag.TaskLocationHintHostRack
import com.pelbevex.mr3.dag.WorkerTaskAttempt

import scala.collection.mutable

/**
 * Prefers [[WorkerTaskAttempt]]s whose vertices have all their source input complete.
 **/
private[scheduler] class TaskAttemptQueueSimple(name: String)
  extends TaskAttemptQueueBasic(name) {

  /** Vertices whose source input all has been generated. */
  private[this] val sourceCompleteVertexIds = mutable.Set.empty[VertexID]

  override def toString: String = {
    s"Simple($name)"
  }

  /**
   * Returns the chosen key queue and attempt together, or both None. A source-complete attempt
   * wins over the first incomplete one, and the walk stops at the first rerun key. Example: key A
   * is incomplete with fitting attempt a, then key B is complete with fitting attempt b, and
   * neither key is rerun; a is recorded as the fallback, B yields b, and (B, b) is returned.
   */
  override protected def findKeyQueueWithContext(
      request: DequeueRequest)
    : (Option[(RunPriority, VertexQueue)], Option[(WorkerTaskAttempt, TaskLocationHintHostRack)]) = {

    /** Satisfiable [[WorkerTaskAttempt]] whose vertex has all its source input complete. */
    var sourceCompleteBest: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = None

    /** First satisfiable [[WorkerTaskAttempt]] with its source incomplete */
    var sourceIncompleteFirstBest: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] = None

    /** ([[RunPriority]], [[VertexQueue]]) of [[sourceIncompleteFirstBest]] */
    var keyQueueFirstIncomplete: Option[(RunPriority, VertexQueue)] = None

    // Used for key queues holding at least one complete vertex, but such a queue may still hold
    // attempts of incomplete vertices. Those attempts are kept only as the first incomplete
    // fallback.
    def tryUpdateFirst(
        ta: WorkerTaskAttempt, hint: TaskLocationHintHostRack, keyQueue: (RunPriority, VertexQueue))
      : Unit = {
      if (sourceCompleteVertexIds.contains(ta.taskAttemptId.vertexId)) {
        if (isRequestSatisfiable(ta, request)) {
          sourceCompleteBest = Some((ta, hint))
        }
      } else if (keyQueueFirstIncomplete.isEmpty && isRequestSatisfiable(ta, request)) {
        // Reached only while no fallback is recorded yet, so the earliest fitting incomplete
        // attempt across all keys is the one kept.
        sourceIncompleteFirstBest = Some((ta, hint))
        keyQueueFirstIncomplete = Some(keyQueue)
      }
    }

    // Used only for key queues with no complete vertex, so no completeness check is needed.
    // Callers skip such queues once a fallback exists.
    def tryUpdateFirstIncomplete(
        ta: WorkerTaskAttempt, hint: TaskLocationHintHostRack, keyQueue: (RunPriority, VertexQueue)): Unit = {
      if (isRequestSatisfiable(ta, request)) {
        sourceIncompleteFirstBest = Some((ta, hint))
        keyQueueFirstIncomplete = Some(keyQueue)
      }
    }

    /** Updates [[sourceCompleteBest]]. */
    def checkHostWithTryUpdateFirst(
        queue: Queue,
        keyQueue: (RunPriority, VertexQueue),
        host: String)
      : Unit = {
      // find stops as soon as a complete candidate is recorded, which keeps the assert inside
      // true. An incomplete candidate recorded here does not stop the scan.
      queue.find { entry: (WorkerTaskAttempt, TaskLocationHintHostRack) =>
        assert(sourceCompleteBest.isEmpty)
        if (entry._2.containsHost(host)) {
          tryUpdateFirst(entry._1, entry._2, keyQueue)
        }
        sourceCompleteBest.isDefined
      }
    }

    /** Updates [[sourceIncompleteFirstBest]]. */
    def checkHostWithTryUpdateFirstIncomplete(
        queue: Queue,
        keyQueue: (RunPriority, VertexQueue),
        host: String)
      : Unit = {
      // Here any recorded candidate ends the scan, so only the first fitting entry for this host
      // is taken.
      queue.find { entry: (WorkerTaskAttempt, TaskLocationHintHostRack) =>
        assert(sourceIncompleteFirstBest.isEmpty)
        if (entry._2.containsHost(host)) {
          tryUpdateFirstIncomplete(entry._1, entry._2, keyQueue)
        }
        sourceIncompleteFirstBest.isDefined
      }
    }

    /** Update [[sourceCompleteBest]]. */
    def checkAnyHostWithTryUpdateFirst(queue: Queue, keyQueue: (RunPriority, VertexQueue)): Unit = {
      queue.find { entry: (WorkerTaskAttempt, TaskLocationHintHostRack) =>
        assert(sourceCompleteBest.isEmpty)
        if (entry._2.anyHost) {
          tryUpdateFirst(entry._1, entry._2, keyQueue)
        }
        sourceCompleteBest.isDefined
      }
    }

    /** Update [[sourceIncompleteFirstBest]]. */
    def checkAnyHostWithTryUpdateFirstIncomplete(
        queue: Queue, keyQueue: (RunPriority, VertexQueue)): Unit = {
      queue.find { entry: (WorkerTaskAttempt, TaskLocationHintHostRack) =>
        assert(sourceIncompleteFirstBest.isEmpty)
        if (entry._2.anyHost) {
          tryUpdateFirstIncomplete(entry._1, entry._2, keyQueue)
        }
        sourceIncompleteFirstBest.isDefined
      }
    }

    // Check if the invariant is satisfied
    assert(keyQueueFirstIncomplete.forall { case (_, vertexQueue) =>
      vertexQueue._2.isDefinedAt(sourceIncompleteFirstBest.get._1) })

    // Holds the key at which the walk stopped: the key that produced a complete candidate,
    // otherwise the first rerun key, or None if neither occurs.
    val keyQueueSourceCompleteOrFirstRerun: Option[(RunPriority, VertexQueue)] =
      queueMap.find { x: (RunPriority, VertexQueue) =>
        // Does any vertex of this VertexQueue have all its source input complete?
        assert(sourceCompleteBest.isEmpty)
        // Within a key, entries for the logical host are tried first, then the physical host, then
        // entries allowing any host, so host-local attempts come first.
        if (x._2._1.exists(sourceCompleteVertexIds.contains(_))) {
          // 1. ==== Source complete ====
          checkHostWithTryUpdateFirst(x._2._2, x, request.logicalHost)
          if (sourceCompleteBest.isEmpty) {
            checkHostWithTryUpdateFirst(x._2._2, x, request.physicalHost)
            if (sourceCompleteBest.isEmpty) {
              checkAnyHostWithTryUpdateFirst(x._2._2, x)
            }
          }
        } else {
          // Once a fallback exists, further incomplete-only keys are skipped, and only a complete
          // candidate can still change the result.
          if (sourceIncompleteFirstBest.isEmpty) {
            // 2. ==== Source incomplete ====
            checkHostWithTryUpdateFirstIncomplete(x._2._2, x, request.logicalHost)
            if (sourceIncompleteFirstBest.isEmpty) {
              checkHostWithTryUpdateFirstIncomplete(x._2._2, x, request.physicalHost)
              if (sourceIncompleteFirstBest.isEmpty) {
                checkAnyHostWithTryUpdateFirstIncomplete(x._2._2, x)
              }
            }
          }
        }
        // * x._1.rerun
        //     -> stop at the first rerun key
        //     -> either 1 (source complete) or 2 (source incomplete) is applied.
        // * sourceCompleteBest.isDefined
        //     -> already found 'source complete' TaskAttempt
        x._1.rerun || sourceCompleteBest.isDefined
      }

    // ==== then ====
    // Check if the invariant is satisfied
    assert(!sourceCompleteBest.isDefined ||
      keyQueueSourceCompleteOrFirstRerun.get._2._2.isDefinedAt(sourceCompleteBest.get._1))

    // When nothing complete was found, find can only have stopped on a rerun key.
    assert(!sourceCompleteBest.isEmpty ||
      !keyQueueSourceCompleteOrFirstRerun.isDefined ||
      keyQueueSourceCompleteOrFirstRerun.get._1.rerun)

    // keyQueueFirstIncomplete and sourceIncompleteFirstBest are always set together, so the
    // returned key matches the returned attempt.
    val keyQueueFinal: Option[(RunPriority, VertexQueue)] =
      if (sourceCompleteBest.isDefined) {
        keyQueueSourceCompleteOrFirstRerun
      } else if (sourceIncompleteFirstBest.isDefined) {
        keyQueueFirstIncomplete
      } else {
        None
      }

    val taskAttemptHint: Option[(WorkerTaskAttempt, TaskLocationHintHostRack)] =
      if (sourceCompleteBest.isDefined) {
        sourceCompleteBest
      } else {
        sourceIncompleteFirstBest
      }

    assert(keyQueueFinal.isEmpty && taskAttemptHint.isEmpty ||
      keyQueueFinal.isDefined && taskAttemptHint.isDefined)

    (keyQueueFinal, taskAttemptHint)
  }

  /**
   * An attempt fits when its resource is no larger than the request's, its container context is
   * compatible with the request, and its task is not among the request's failed tasks.
   */
  private def isRequestSatisfiable(ta: WorkerTaskAttempt, request: DequeueRequest): Boolean = {
    ta.taskResource <= request.resource &&
      request.isCompatibleWith(ta.task.containerContext) &&
      !request.failedTaskIds.contains(ta.task.taskId)
  }

  override def notifyVertexSourceComplete(vertexId: VertexID): Unit = {
    // Each vertex must be reported at most once; a repeat trips the assert when assertions are
    // enabled.
    assert(!sourceCompleteVertexIds.contains(vertexId))
    sourceCompleteVertexIds += vertexId
  }

  override def dagLeaving(dagId: DAGID): Unit = {
    // Drops the ids of every vertex of the leaving DAG so the set keeps no entries for it.
    sourceCompleteVertexIds.retain(_.dagId != dagId)
  }
}
