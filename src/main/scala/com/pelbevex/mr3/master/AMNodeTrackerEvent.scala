/*
 * Defines the sealed family of messages describing node reports, container launch and completion,
 * task attempt results, per-node resource pulls and removals, and DAG local directory deletion.
 */
package com.pelbevex.mr3.master

import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.container.{Container, LocalContainer, YarnContainer}
import com.pelbevex.mr3.scheduler.TaskScheduler
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records.{NodeId, NodeReport}

/**
 * Being sealed, every subtype lives in this file, so the compiler can flag a match on this trait
 * that misses a case.
 */
private[mr3] sealed trait AMNodeTrackerEvent

case class AMNodeTrackerEventNodesUpdated(nodeReports: Seq[NodeReport]) extends AMNodeTrackerEvent

case class AMNodeTrackerEventContainerLaunched(
    container: Container,
    taskScheduler: TaskScheduler,
    allocatedNonNativeResource: MR3Resource,
    nodeIdHost: String)
  extends AMNodeTrackerEvent {

  // Constructing the event throws AssertionError if a LocalContainer is paired with any host other
  // than LocalContainer.host.
  assert (
    container match {
      case _: LocalContainer =>
        nodeIdHost == LocalContainer.host
      case _ =>
        true
    })

  // A YarnContainer must carry nodeIdHost equal to its own NodeId host; any other container type
  // passes both checks.
  assert(
    container match {
      case yarnContainer: YarnContainer =>
        nodeIdHost == yarnContainer.getNodeId.getHost
      case _ => true
  })
}

case class AMNodeTrackerEventContainerCompleted(container: Container) extends AMNodeTrackerEvent

case class AMNodeTrackerEventTaskAttemptCompleted(nodeId: NodeId, isSuccess: Boolean)
  extends AMNodeTrackerEvent

case class AMNodeTrackerEventDeleteDAGLocalDir(
    dagId: DAGID, userName: String, credentials: Credentials)
  extends AMNodeTrackerEvent

/**
 * One node may report several DAG ids at once.
 */
case class AMNodeTrackerEventLocalDirDeleted(nodeId: NodeId, dagIds: List[DAGID])
  extends AMNodeTrackerEvent

case class AMNodeTrackerEventTaskAttemptPulled(nodeId: NodeId, resource: MR3Resource)
  extends AMNodeTrackerEvent

case class AMNodeTrackerEventTaskAttemptRemoved(nodeId: NodeId, resource: MR3Resource)
  extends AMNodeTrackerEvent
