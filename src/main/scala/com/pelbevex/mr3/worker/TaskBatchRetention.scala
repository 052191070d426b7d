/*
 * Decides whether a DAG's batch stays: it does while the DAG may send attempts or still has a
 * worker runner. It reads taskRunners without locking, and each caller holds taskLock.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.DAGID

class TaskBatchRetention(outer: ContainerWorker)
  extends (((DAGID, TaskBatch)) => Boolean) {

  override def apply(entry: (DAGID, TaskBatch)): Boolean = entry match {
    case (identifier, taskBatch) =>
      !taskBatch.noMoreTaskAttempts || outer.taskRunners.exists(p => p._1.dagId == identifier)
  }
}
