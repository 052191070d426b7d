/*
 * Holds what a container request asked for: its resource, its ticket and the TaskScheduler that
 * asked.
 */
package com.pelbevex.mr3.container

import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.scheduler.TaskScheduler

private[container] case class ContainerRequestReply(
    requestedResource: MR3Resource,
    containerTicket: Long,
    taskScheduler: TaskScheduler)
