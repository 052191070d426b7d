package com.pelbevex.mr3.master

import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.container.ContainerID
import com.pelbevex.mr3.master.AMNodeTracker.LOG
import com.pelbevex.mr3.scheduler.{TaskScheduler, TaskSchedulerEventContainerTimeout}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.NodeState

import scala.collection.mutable

/**
 * AMNode 클래스의 메소드는 복수개의 TaskScheduler에 의해 동시에 호출될 수 있다.
 */
private[master]
class AMNode(
    physicalHost: String,
    blacklistingEnabled: Boolean,
    maxTaskFailurePercent: Int,  // [0, 100]
    maxSafePercent: Int,         // [0, 100]
    minSafePercent: Int) {       // [0, 100]

  //
  // static configuration
  //

  // blacklist AMNode if the success rate falls below this percentage
  private val blacklistingTriggerPercent = (100 - maxTaskFailurePercent)

  // sliding window 방식을 사용하므로 최근정보가 반영되도록 statistics가 일정 크기를 반복해서 넘지 않도록 해야 한다.
  // windowLength must be greater than numTaskAttemptsFromPreviousWindow
  private val windowLength: Long = 1000

  // 이전 window에서 250개의 작업을 수행한 경험을 되살린다.
  private val numTaskAttemptsFromPreviousWindow: Long = 250

  //
  // dynamically changing state
  //

  private[this] var isUnusable: Boolean = false

  /**
   * Starting with 250 successes keeps a fresh node from being blacklisted by its first few
   * failures. It also keeps the total between 250 and 1000, so no ratio below divides by zero.
   */
  private[this] var numSuccessfulTaskAttempts: Long = numTaskAttemptsFromPreviousWindow

  private[this] var numFailedTaskAttempts: Long = 0

  private[this] var isBlacklisted = false

  // 할당할 수 있는 non-native resource 총량
  private[this] var totalNonNativeResource: MR3Resource = Utils.emptyMr3Resource

  // 현재 사용 중인 non-native resource 총량
  private[this] var currentNonNativeResourceInUse: MR3Resource = Utils.emptyMr3Resource

  // containers launched on this node, with their TaskScheduler and allocated non-native resource
  private[this] val containerIds: mutable.Map[ContainerID, (TaskScheduler, MR3Resource)] = mutable.Map.empty

  private[this] val dagIdsToDeleteLocalDir: mutable.Map[DAGID, (String, Credentials)] = mutable.Map.empty

  // This requires maxTaskFailurePercent to be strictly between 0 and 100.
  assert (0 < blacklistingTriggerPercent && blacklistingTriggerPercent < 100)
  assert (numSuccessfulTaskAttempts + numFailedTaskAttempts >= numTaskAttemptsFromPreviousWindow)
  assert (numSuccessfulTaskAttempts + numFailedTaskAttempts <= windowLength)
  // This holds at start because 250 successes out of 250 attempts is never below a trigger under
  // 100.
  assert (isBlacklisted == isSuccessRateBelowBlacklistingTriggerPercent)

  LOG.info(s"AMNode created: $physicalHost")

  def isSafeToAssignTaskAttempt: Boolean = synchronized {
    // A blacklisted node still takes task attempts, but only while its resource use stays below a
    // threshold that grows with its success rate.
    !isUnusable && (!blacklistingEnabled || !isBlacklisted || resourceInUsePercent < resourceAllocatePercentWhenBlacklisted)
  }

  private def isSuccessRateBelowBlacklistingTriggerPercent: Boolean = {
    val numTaskAttempts = numSuccessfulTaskAttempts + numFailedTaskAttempts
    (numSuccessfulTaskAttempts * 100) < (numTaskAttempts * blacklistingTriggerPercent).toLong
  }

  /**
   * The integer division truncates. For example, 3 in use out of 8 gives 37.
   */
  private def resourceInUsePercent: Int = {
    if (totalNonNativeResource.isNonZero)
      ((currentNonNativeResourceInUse * 100) / totalNonNativeResource).toInt
    else
      // With no non-native resource, use counts as 100%, so a blacklisted node with no such
      // resource is never safe.
      100
  }

  // percentage of resource that may be in use while blacklisted, growing with the success rate
  // from minSafePercent toward maxSafePercent
  private def resourceAllocatePercentWhenBlacklisted: Int = {
    (numSuccessfulTaskAttempts * (maxSafePercent - minSafePercent) * 100 /
      ((numSuccessfulTaskAttempts + numFailedTaskAttempts) * blacklistingTriggerPercent)).toInt + minSafePercent
  }

  def stateUpdated(nodeState: NodeState): Unit = synchronized {
    // Only a change of usability has any effect; repeated reports of the same state are ignored.
    if (isUnusable != nodeState.isUnusable) {
      isUnusable = nodeState.isUnusable
      if (isUnusable) {
        // make all TaskAttemptRunners running on this Node abort
        containerIds.foreach { case (containerId, (taskScheduler, _)) =>
          // Each container is reported to the TaskScheduler that launched it.
          taskScheduler.handle(TaskSchedulerEventContainerTimeout(containerId))
        }
      } else {
        // start with a clean slate
        numSuccessfulTaskAttempts = numTaskAttemptsFromPreviousWindow
        numFailedTaskAttempts = 0

        if (blacklistingEnabled) {
          // The reset counts give 100% success, so clearing the flag keeps it equal to the
          // recomputed rate.
          isBlacklisted = false
          assert (isBlacklisted == isSuccessRateBelowBlacklistingTriggerPercent,
            s"$isBlacklisted $isSuccessRateBelowBlacklistingTriggerPercent")
        }
      }
      LOG.info(s"AMNode state updated: $physicalHost, isUnusable = $isUnusable")
    }
  }

  def containerLaunched(
      containerId: ContainerID,
      taskScheduler: TaskScheduler,
      allocatedNonNativeResource: MR3Resource): Unit = {
    containerIds += (containerId -> ((taskScheduler, allocatedNonNativeResource)))
    val newResource = synchronized {
      totalNonNativeResource += allocatedNonNativeResource
      totalNonNativeResource
    }
    LOG.info(s"AMNode container launched: $physicalHost, $containerId" +
      s", totalNonNativeResource = $newResource")

    // ask a container on this node to delete pending DAG-local dirs
    checkDeletingDagLocalDir().foreach { containerIdDeleting =>
      LOG.info(s"AMNode deleting DAG-local directories: $containerIdDeleting ${dagIdsToDeleteLocalDir.keys}")
    }
  }

  def containerCompleted(containerId: ContainerID): Unit = {
    // The allocation must be read before the entry is removed.
    assert(containerIds.contains(containerId), s"$containerIds $containerId")
    val newResource = synchronized {
      totalNonNativeResource -= containerIds(containerId)._2
      totalNonNativeResource
    }
    LOG.info(s"AMNode resource removed: $physicalHost, $containerId" +
      s", totalNonNativeResource = $newResource")
    containerIds -= containerId
  }

  // synchronized necessary
  def taskAttemptPulled(resource: MR3Resource): Unit = synchronized {
    currentNonNativeResourceInUse += resource
  }

  def taskAttemptRemoved(resource: MR3Resource): Unit = synchronized {
    currentNonNativeResourceInUse -= resource
  }

  // synchronze 필요
  def taskAttemptCompleted(isSuccess: Boolean): Unit = synchronized {
    assert(numSuccessfulTaskAttempts + numFailedTaskAttempts <= windowLength,
      s"$numSuccessfulTaskAttempts $numFailedTaskAttempts $windowLength")

    if (isSuccess) numSuccessfulTaskAttempts += 1
    else numFailedTaskAttempts += 1

    val currentNum = numSuccessfulTaskAttempts + numFailedTaskAttempts

    // Decay happens only when the total exceeds windowLength, which first occurs at 1001 attempts.
    if (currentNum > windowLength) {
      // When the window overflows, the counts shrink back to 250 and keep the success ratio,
      // rounding down in favour of failures. For example, 900 successes and 101 failures (1001 in
      // total) become 900*250/1001 = 224 successes and 26 failures.
      val newNumSuccessful = (numSuccessfulTaskAttempts * numTaskAttemptsFromPreviousWindow) / currentNum
      val newNumFailed = numTaskAttemptsFromPreviousWindow - newNumSuccessful
      assert(newNumSuccessful + newNumFailed == numTaskAttemptsFromPreviousWindow,
        s"$newNumSuccessful $newNumFailed $numTaskAttemptsFromPreviousWindow")
      LOG.info(s"AMNode statistics reset: $physicalHost, ($numSuccessfulTaskAttempts, $numFailedTaskAttempts) -> ($newNumSuccessful, $newNumFailed)")
      numSuccessfulTaskAttempts = newNumSuccessful
      numFailedTaskAttempts = newNumFailed
    }

    if (blacklistingEnabled) {
      val oldIsBlacklisted = isBlacklisted
      // The flag is recomputed after any decay, so it always reflects the counts that are stored.
      isBlacklisted = isSuccessRateBelowBlacklistingTriggerPercent
      if (oldIsBlacklisted != isBlacklisted) {
        if (isBlacklisted)
          LOG.warn(s"AMNode blacklisted: $currentNodeStatistics")
        else
          LOG.info(s"AMNode unblacklisted: $currentNodeStatistics")
      }
      if (isBlacklisted) {
        LOG.warn(s"AMNode currently blacklisted: $currentNodeStatistics")
      }
    }

    assert (numSuccessfulTaskAttempts + numFailedTaskAttempts >= numTaskAttemptsFromPreviousWindow,
      s"$numSuccessfulTaskAttempts $numFailedTaskAttempts $numTaskAttemptsFromPreviousWindow")
    assert (numSuccessfulTaskAttempts + numFailedTaskAttempts <= windowLength,
      s"$numSuccessfulTaskAttempts $numFailedTaskAttempts $windowLength")
  }

  def deleteDagLocalDir(dagId: DAGID, userName: String, credentials: Credentials): Unit = {
    // A repeated dagId replaces the stored user and credentials.
    dagIdsToDeleteLocalDir += (dagId -> ((userName, credentials)))
    val containerId = startDeletingDagLocalDir()
    LOG.info(s"deleteDagLocalDir(): $physicalHost $dagId $containerId")
  }

  /**
   * dagIds에 해당하는 DAG-local directory가 지워졌음을 기록한다.
   * 아직 지우지 않은 DAG-local directory가 남아 있으면 Container를 선택하여
   * 그 DAG-local directory를 지우는 요청을 한다.
   */
  def localDirDeleted(dagIds: List[DAGID]): Unit = {
    dagIdsToDeleteLocalDir --= dagIds
    val containerId = checkDeletingDagLocalDir()
    LOG.info(s"localDirDeleted(): $physicalHost $dagIds $containerId")
  }

  /**
   * 아직 지우지 않은 DAG-local directory가 있으면 지우는 시도를 계속하도록 한다.
   * @return 	DAG-local directory를 지우는 요청을 받아들인 Container의 ContainerID
   *         	None의 경우
   *            - 지우지 않은 DAG-local directory가 없는 경우
   *            - 혹은 요청을 받아들인 Container가 없는 경우
   */
  private def checkDeletingDagLocalDir(): Option[ContainerID] = {
    if (dagIdsToDeleteLocalDir.nonEmpty) {
      startDeletingDagLocalDir()
    } else {
      None
    }
  }

  private def startDeletingDagLocalDir(): Option[ContainerID] = {
    assert(dagIdsToDeleteLocalDir.nonEmpty)
    // The first container whose communicator accepts gets the whole pending map. Containers that
    // decline are not asked again until the next launch, deletion or confirmation.
    val containerForDeletingDagLocalDir = containerIds.find {
      case (containerId, (taskScheduler, _)) =>
        taskScheduler.taskCommunicator.deleteDagLocalDir(containerId, dagIdsToDeleteLocalDir.toMap)
    }
    containerForDeletingDagLocalDir.map(_._1)
  }

  private def currentNodeStatistics: String = {
    s"$physicalHost, $isUnusable" +
      s", (success = $numSuccessfulTaskAttempts, failure = $numFailedTaskAttempts)" +
      s", ($currentNonNativeResourceInUse / $totalNonNativeResource)" +
      s" = $resourceInUsePercent" +
      s", threshold = $resourceAllocatePercentWhenBlacklisted"
  }

  override def toString(): String = {
    // The statistics read state that other TaskSchedulers may be changing.
    synchronized {
      currentNodeStatistics
    }
  }
}
