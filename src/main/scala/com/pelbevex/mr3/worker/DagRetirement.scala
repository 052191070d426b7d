/*
 * Retires one DAG from the worker. It kills the DAG's worker runners and clears its ID cache
 * unless a daemon runner still belongs to it. It then deletes the DAG's localized resources,
 * updates the reporter, shuts down its batch and tells the environment the DAG is done.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.dag.ResourceSchedulerTypeYarn

class DagRetirement(outer: ContainerWorker, dagId: DAGID)
  extends (() => Unit) {

  override def apply(): Unit = {
    import outer._

    ContainerWorker.LOG.info(s"ContainerWorker retiring DAG: ${containerIdStr} ${dagId}")

    killTaskRunnersWithDagId(dagId)
    val dagIdInDaemonTaskRunners = taskLock.synchronized {
      daemonTaskRunners.map(_._1.dagId).toSeq.contains(dagId)
    }
    if (!dagIdInDaemonTaskRunners) {
      clearIdCache(dagId)
    }

    tryRemoveDagLocalResources(dagId)
    taskLock.synchronized {
      // Leaving the set may make the container idle, and may let daemon runners be terminated
      // during wind-down.
      allDagIdsWithLocalResources -= dagId
      tryReconfigureContainerReporter()
      checkTerminateDaemonTaskWhileContainerShutdown()
    }

    shutdownTaskBatchFromDagFinished(dagId)
    baseTaskRunnerContext.containerWorkerEnv.shutdownDag(dagId.id)

    // Yarn workers clear the cache again after the batch and the environment are shut down, under
    // the same daemon-runner condition.
    if (!dagIdInDaemonTaskRunners && rsType == ResourceSchedulerTypeYarn) {
      com.pelbevex.mr3.common.DAGID.clearCacheWithDagId(dagId)
    }

    ContainerWorker.LOG.info(s"ContainerWorker finished retiring DAG: ${containerIdStr} ${dagId}")
  }
}
