package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.dag.TaskLocationHintHostRack
import com.pelbevex.mr3.dag.WorkerTaskAttempt

/**
 * Like [[TaskAttemptQueueOpt]], but ranks every satisfiable task attempt instead of keeping only
 * the first source-incomplete one. Up to the first rerun key, it chooses by
 *   (1) source-complete before source-incomplete,
 *   (2) logical host, then physical host, then any host,
 *   (3) the order of queueMap, then the order of enqueueing.
 */
private[scheduler] class TaskAttemptQueueFine(name: String)
  extends TaskAttemptQueueOpt(name) {

  override def toString(): String = s"Fine($name)"

  override protected def findKeyQueueWithContext(request: DequeueRequest)
    : (Option[(RunPriority, VertexQueue)], Option[(WorkerTaskAttempt, TaskLocationHintHostRack)]) = {

    // 0 is best: source complete at the logical host.
    def rank(ta: WorkerTaskAttempt, hint: TaskLocationHintHostRack): Option[Int] = {
      val locality =
        if (hint.containsHost(request.logicalHost)) Some(0)
        else if (hint.containsHost(request.physicalHost)) Some(1)
        else if (hint.anyHost) Some(2)
        else None
      locality.filter(_ => isRequestSatisfiable(ta, request)).map { l =>
        if (sourceCompleteVertexIds.contains(ta.taskAttemptId.vertexId)) l else l + 3
      }
    }

    var best: Option[(Int, (RunPriority, VertexQueue), (WorkerTaskAttempt, TaskLocationHintHostRack))] = None

    // A rerun key ends the search, as in the other queues.
    queueMap.find { keyQueue =>
      keyQueue._2._2.find { case entry@(ta, hint) =>
        rank(ta, hint).filter(r => best.forall(r < _._1)).foreach { r => best = Some((r, keyQueue, entry)) }
        best.exists(_._1 == 0)
      }
      keyQueue._1.rerun || best.exists(_._1 == 0)
    }

    (best.map(_._2), best.map(_._3))
  }
}
