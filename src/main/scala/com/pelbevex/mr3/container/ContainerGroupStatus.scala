/*
 * Holds one container group's pending container requests in a FIFO queue and hands them out in
 * batches sized by free resources. All methods synchronize on the instance, so enqueue, cancel and
 * dequeue can interleave safely across threads.
 */
package com.pelbevex.mr3.container

import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.scheduler.TaskScheduler

import scala.collection.mutable

private[container]
class ContainerGroupStatus(
    containerResource: MR3Resource,
    val taskScheduler: TaskScheduler) {

  import ResourceScheduler.LOG

  private[this] val containerRequests =  mutable.Queue[TaskSchedulerContainerRequest]()

  /**
   * Running count that mirrors the queue size. Each mutator asserts the two agree after changing
   * them.
   */
  private[this] var numContainerRequests = 0

  def getNumContainerRequests: Int = synchronized { containerRequests.size }

  def enqueue(newContainerRequests: Array[TaskSchedulerContainerRequest]): Unit = synchronized {
    containerRequests.enqueue(newContainerRequests: _*)
    numContainerRequests += newContainerRequests.length
    assert(containerRequests.size == numContainerRequests)

    LOG.info(s"ResourceScheduler.enqueue ${taskScheduler.containerGroup.name} ${newContainerRequests.length}")
  }

  def cancel(): Unit = synchronized {
    containerRequests.clear()
    numContainerRequests = 0
    assert(containerRequests.size == numContainerRequests)
  }

  // item.resource <= available
  def dequeue(freeResource: MR3Resource): Array[TaskSchedulerContainerRequest] = synchronized {
    // Nothing is handed out when even one container of this group's size does not fit, or when no
    // request is pending.
    if (freeResource < containerResource || numContainerRequests == 0) {
      Array.empty[TaskSchedulerContainerRequest]
    } else {
      // Takes as many whole containers as fit, capped by the pending count. For example, if
      // freeResource divides into containerResource 3 times and 5 requests wait, the 3 oldest are
      // dequeued and 2 remain.
      val num: Int = (freeResource / containerResource).min(numContainerRequests)

      val result = new Array[TaskSchedulerContainerRequest](num)
      var count = 0
      while (count < num) {
        result(count) = containerRequests.dequeue()
        count += 1
      }
      numContainerRequests -= num
      assert(containerRequests.size == numContainerRequests)

      result
    }
  }
}
