/*
 * Keeps one task attempt queue per DAG and orders the queues by how much memory each DAG's fetched
 * tasks currently hold. A DAG is registered by dagStarted, becomes a candidate at its first
 * enqueue, has its memory tracked as tasks are fetched and completed, and is dropped by dagLeaving
 * once that memory is back to zero. The candidate order is a cached snapshot rebuilt only by
 * updateCandidateQueueSeq, so fetches and completions alone do not reorder it.
 */
package com.pelbevex.mr3.scheduler

import org.slf4j.LoggerFactory

import scala.collection.mutable

import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants}
import com.pelbevex.mr3.api.dag.TaskLocationHintHostRack
import com.pelbevex.mr3.dag.WorkerTaskAttempt

private[scheduler] object DAGScheduler {
  val LOG: Logger = Logger(LoggerFactory.getLogger(TaskAttemptQueue.getClass.getSimpleName))

  def createDagScheduler(
      containerGroupName: String,
      dagQueueScheme: String,
      mr3Conf: MR3Conf): DAGScheduler = {
    // If assertions are disabled, any other scheme falls through the single-case match and throws
    // a MatchError.
    assert(dagQueueScheme == MR3Constants.MR3_DAG_QUEUE_SCHEME_INDIVIDUAL) // Only scheme supported
    dagQueueScheme match {
      case MR3Constants.MR3_DAG_QUEUE_SCHEME_INDIVIDUAL =>
        new DAGSchedulerPerDAG(containerGroupName, mr3Conf)
    }
  }
}

private[scheduler] trait DAGScheduler {

  def reinitialize(): Unit

  def dagStarted(dagId: DAGID): Unit

  def dagLeaving(dagId: DAGID): Unit

  def enqueue(
      launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]],
      dagId: DAGID): Unit

  def notifyTaskFetch(ta: WorkerTaskAttempt): Unit

  def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit

  def getQueue(dagId: DAGID): TaskAttemptQueue

  def updateCandidateQueueSeq(): Unit

  def allQueues: Seq[TaskAttemptQueue]

  def candidateQueueSeq: Seq[TaskAttemptQueue]
}

/**
 * Mutable per-DAG counters that are written in place by the scheduler and read by the ordering.
 */
private[scheduler] class DAGStatistics {
  var started: Boolean = false
  var currentMemoryMb: Long = 0

  def clear(): Unit = {
    started = false
    currentMemoryMb = 0
  }

  override def toString(): String = {
    s"started: $started, currentMemoryMb: $currentMemoryMb"
  }
}

/** Creates as many TaskAttemptQueue as the number of current DAGs.
  */
private[scheduler] class DAGSchedulerPerDAG(
    containerGroupName: String,
    mr3Conf: MR3Conf) extends DAGScheduler {

  private[this] val queueMap = mutable.Map.empty[DAGID, TaskAttemptQueue]

  private[this] val statsMap = mutable.Map.empty[DAGID, DAGStatistics]

  /**
   * Sorts in ascending order of memory in use, so the DAG holding the least memory comes first. It
   * reads statsMap directly and throws if a DAG has no entry there.
   */
  private[this] val queueKeyOrdering = Ordering.by[DAGID, Long]{ dagId =>
    val stats = statsMap(dagId)
    stats.currentMemoryMb
  }

  private[this] var sortedQueueSeq = Seq.empty[TaskAttemptQueue]

  assert(queueMap.size == queueMap.values.toSeq.distinct.size)

  final override def reinitialize(): Unit = {
    queueMap.clear()
    statsMap.clear()
    sortedQueueSeq = Seq.empty[TaskAttemptQueue]
  }

  final override def dagStarted(dagId: DAGID): Unit = {
    // A repeated dagStarted replaces both the queue and the statistics, which resets started to
    // false.
    queueMap += (dagId -> TaskAttemptQueue.createCommonTaskAttemptQueue(mr3Conf, dagId.toString))
    statsMap += (dagId -> new DAGStatistics)
  }

  final override def dagLeaving(dagId: DAGID): Unit = {
    val stats = statsMap(dagId)
    DAGScheduler.LOG.info(s"DAG statistics for $dagId: $stats")
    // Every fetch of this DAG must have been matched by a completion before it leaves, or the
    // counter stays non-zero.
    assert(stats.currentMemoryMb == 0,
      s"$dagId ${stats.currentMemoryMb} ${queueMap(dagId).getTaskAttempts}")

    queueMap -= dagId
    statsMap -= dagId

    // stats for dagId is removed, so we call updateCandidateQueueSeq()
    updateCandidateQueueSeq()
  }

  final override def enqueue(
      launchRequests: Seq[TaskAttemptLaunchRequest[TaskLocationHintHostRack]],
      dagId: DAGID): Unit = {
    val queue = queueMap(dagId)
    queue.enqueue(launchRequests)

    val stats = statsMap(dagId)
    // Only the first enqueue makes the DAG a candidate, so later enqueues skip the reorder.
    if (!stats.started) {
      stats.started = true
      DAGScheduler.LOG.info(s"DAGSchedulerPerDAG starts DAG $dagId")

      // stats for dagId is updated, so we call updateCandidateQueueSeq()
      updateCandidateQueueSeq()
    }
  }

  final override def notifyTaskFetch(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    val taskAttemptId = workerTaskAttempt.taskAttemptId
    val stats = statsMap(taskAttemptId.dagId)
    // For example, fetches of 1024 and 2048 MB followed by one 1024 MB completion leave the
    // counter at 2048.
    stats.currentMemoryMb += workerTaskAttempt.taskResource.memoryMb
  }

  final override def notifyTaskCompletion(workerTaskAttempt: WorkerTaskAttempt): Unit = {
    val taskAttemptId = workerTaskAttempt.taskAttemptId
    val stats = statsMap(taskAttemptId.dagId)
    stats.currentMemoryMb -= workerTaskAttempt.taskResource.memoryMb
  }

  final override def getQueue(dagId: DAGID): TaskAttemptQueue = {
    queueMap(dagId)
  }

  final override def updateCandidateQueueSeq(): Unit = {
    // Queues of DAGs that have not yet enqueued are left out. With DAG A at 4096 MB and DAG B at
    // 1024 MB, the result is B's queue, then A's.
    sortedQueueSeq = queueMap.toSeq
      .filter(tt => statsMap(tt._1).started)
      .sortBy(_._1)(queueKeyOrdering)
      .map(_._2)

    DAGScheduler.LOG.info(
      s"DAGSchedulerPerDAG for $containerGroupName reorders TaskAttemptQueues: " + sortedQueueSeq)
  }

  /**
   * Unlike candidateQueueSeq, this includes queues of DAGs that have not started and follows the
   * map's order.
   */
  final override def allQueues: Seq[TaskAttemptQueue] = queueMap.values.toSeq

  final override def candidateQueueSeq: Seq[TaskAttemptQueue] = sortedQueueSeq
}
