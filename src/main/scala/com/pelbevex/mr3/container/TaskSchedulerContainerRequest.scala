/*
 * Builds a YARN ContainerRequest from an MR3Resource and host/rack hints, and also carries a
 * ticket and the owning TaskScheduler. canFit decides whether an allocated container at a given
 * priority serves this request.
 */
package com.pelbevex.mr3.container

import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.scheduler.TaskScheduler
import org.apache.hadoop.yarn.api.records.{Priority, Resource}
import org.apache.hadoop.yarn.client.api.AMRMClient.ContainerRequest

private[mr3] class TaskSchedulerContainerRequest(
    val resource: MR3Resource,      // use this instead of ContainerRequest.getCapability()
    val hostsHint: Seq[String],
    val racksHint: Seq[String],
    priority: Priority,
    val containerTicket: Long,
    val taskScheduler: TaskScheduler
) extends ContainerRequest(resource.toResource, hostsHint.toArray, racksHint.toArray, priority) {

  // check that the priority of the allocated resource is as expected
  // check that the resource requirement is met
  def canFit(allocatedResource: Resource, allocatedPriority: Priority): Boolean = {
    // Null-safe comparison: two null priorities count as a match.
    val samePriority = if (priority == null) {
      allocatedPriority == null
    } else {
      priority.equals(allocatedPriority)
    }

    // Memory is checked only when the priorities match, so a priority mismatch returns false
    // without the assertion. On a match, the allocated memory must be at least the requested
    // memoryMb.
    assert (!(samePriority && resource.memoryMb > allocatedResource.getMemorySize),
            s"${resource.memoryMb} ${allocatedResource.getMemorySize}")
    samePriority
  }

  override def toString(): String = {
    s"[Resource $resource, hosts $hostsHint, racks $racksHint, Priority $priority, ticket $containerTicket]"
  }
}
