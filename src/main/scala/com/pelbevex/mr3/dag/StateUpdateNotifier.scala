/*
 * Routes one DAG's vertex and task state events to registered listeners, and keeps a per-vertex
 * history so that a listener registered late is first replayed every matching past event.
 * Registration requests also pass through handle as events. Registering and replaying happen under
 * the same lock that records and dispatches new events, so a listener gets each event once, either
 * as a replay or live. Vertex data and task data use separate locks. Unregistering removes the
 * listener and then drops keys whose listener set became empty.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.{TaskAttemptID, VertexID}
import com.pelbevex.mr3.api.common.{EventHandler, Logger}
import com.pelbevex.mr3.api.dag.{VertexStateUpdate, VertexStateUpdateEvent, VertexStateUpdateListener, StateUpdateEvent}
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.concurrent.ExecutionContextExecutorService

private[dag] object StateUpdateNotifier {
  val LOG = Logger(LoggerFactory.getLogger(classOf[StateUpdateNotifier].getSimpleName))
}

private[dag] abstract class StateUpdateNotifier(dag: DAG) extends EventHandler[StateUpdateEvent] {
  private[this] val vertexLock = new Object
  private[this] val taskLock = new Object

  override val name = s"DAG${dag.dagId.id}-StateUpdateNotifier"

  protected def asyncExecutionContext: ExecutionContextExecutorService = dag.executionContext

  /**
   * Keyed by vertex and update kind, so a listener registered for several kinds sits in several
   * entries. The default empty set makes lookups of unknown keys return nothing instead of
   * throwing.
   */
  private[this] val vertexListenersMap =
    mutable.Map[(VertexID, VertexStateUpdate), Set[VertexStateUpdateListener]]().withDefaultValue(Set())

  private[this] val taskListenersMap =
    mutable.Map[VertexID, Set[TaskStateUpdateListener]]().withDefaultValue(Set())

  // events already delivered, most recent first, replayed to listeners registered later
  private[this] val prevVertexStateUpdateEventsMap =
    mutable.Map[VertexID, List[VertexStateUpdateEvent]]().withDefaultValue(Nil)

  private[this] val prevTaskStateUpdateEventsMap =
    // Holds only attempt IDs, newest first; each one is later replayed to new task listeners as a
    // success.
    mutable.Map[VertexID, List[TaskAttemptID]]().withDefaultValue(Nil)

  private def registerVertexUpdateListener(
      vertexId: VertexID,
      updates: Set[VertexStateUpdate],
      listener: VertexStateUpdateListener): Unit = {

    for (update <- updates) {
      val currentListeners = vertexListenersMap(vertexId, update)
      // Registering the same listener twice for one vertex and update kind trips this assertion.
      assert(!currentListeners.contains(listener))
      vertexListenersMap((vertexId, update)) = currentListeners + listener
    }
  }

  private def registerTaskUpdateListener(vertexId: VertexID, listener: TaskStateUpdateListener): Unit = {
    val currentListeners = taskListenersMap(vertexId)
    assert(!currentListeners.contains(listener))
    taskListenersMap(vertexId) = currentListeners + listener
  }

  def registerForTaskStateUpdates(vertexId: VertexID, listener: TaskStateUpdateListener): Unit = {
    handle(new StateUpdateEventNewTaskListener(vertexId, listener))
  }

  def unregisterForVertexStateUpdates(vertexId: VertexID, listener: VertexStateUpdateListener): Unit = {
    vertexLock.synchronized {
      // Walks every entry but changes only the sets of this vertex, leaving other vertices
      // untouched.
      vertexListenersMap.transform { case (k, v) =>
        if (k._1 == vertexId && v.contains(listener)) {
          v - listener
        } else {
          v
        }
      }

      // Drops emptied entries so the map does not keep dead keys.
      vertexListenersMap.retain((k, v) => v.nonEmpty)
    }
  }

  def unregisterAllVertexesForTaskStateUpdates(listener: TaskStateUpdateListener): Unit = {
    taskLock.synchronized {
      taskListenersMap.transform { case (k, v) =>
        if (v.contains(listener)) {
          v - listener
        } else {
          v
        }
      }

      taskListenersMap.retain((k, v) => v.nonEmpty)
    }
  }

  def unregisterVertexesForTaskStateUpdates(
      vertexNames: Set[String],
      listener: TaskStateUpdateListener): Unit = {

    // The names are resolved to IDs before taking the lock.
    val vertexIDs = vertexNames.map { vertexName => dag.getVertex(vertexName).vertexId }

    taskLock.synchronized {
      taskListenersMap.transform { case (k, v) =>
        if (vertexIDs.contains(k) && v.contains(listener)) {
          v - listener
        } else {
          v
        }
      }

      taskListenersMap.retain((k, v) => v.nonEmpty)
    }
  }

  def registerForVertexStateUpdates(
      vertexName: String,
      updates: Set[VertexStateUpdate],
      listener: VertexStateUpdateListener): Unit = {

    handle(new StateUpdateEventNewVertexListener(vertexName, updates, listener))
  }

  override def handle(event: StateUpdateEvent): Unit = {
    event match {
      case e: StateUpdateEventNewVertexListener =>
        val vertexID = dag.getVertex(e.vertexName).vertexId
        vertexLock.synchronized {
          registerVertexUpdateListener(vertexID, e.updates, e.listener)

          // The history is stored newest first, so reverse restores arrival order; history [C, B,
          // A] with updates {A, C} replays A, then C.
          val setOfCachedEvents = prevVertexStateUpdateEventsMap(vertexID)
            .reverse
            .filter{ cachedEvent => e.updates.contains(cachedEvent.update)}

          for (event <- setOfCachedEvents) {
            e.listener.onVertexStateUpdated(event)
          }
        }

      case e: StateUpdateEventNewTaskListener =>
        taskLock.synchronized {
          registerTaskUpdateListener(e.vertexId, e.listener)
          val setOfCachedEvents = prevTaskStateUpdateEventsMap(e.vertexId).reverse
          for (taskAttemptID <- setOfCachedEvents) {
            e.listener.onTaskStateSuccess(taskAttemptID)
          }
        }

      case e: VertexStateUpdateEvent =>
        val vertexID = dag.getVertex(e.vertexName).vertexId
        vertexLock.synchronized {
          // Recorded before dispatch and under the lock, so a listener registering concurrently
          // sees this event either in its replay or live.
          prevVertexStateUpdateEventsMap(vertexID) ::= e

          val setOfListeners = vertexListenersMap(vertexID, e.update)
          setOfListeners.foreach(_.onVertexStateUpdated(e))
        }

      case e: TaskStateUpdateEvent =>
        // Takes the vertex from the attempt ID itself rather than looking it up by name.
        val vertexID = e.taskAttemptId.taskId.vertexId
        taskLock.synchronized {
          prevTaskStateUpdateEventsMap(vertexID) ::= e.taskAttemptId
          val setOfListeners = taskListenersMap(vertexID)
          setOfListeners.foreach(_.onTaskStateSuccess(e.taskAttemptId))
        }
    }
  }
}

/**
 * Receives one call per successful task attempt of each vertex it is registered for, including
 * replays of earlier ones.
 */
private[dag] trait TaskStateUpdateListener {
  def onTaskStateSuccess(event: TaskAttemptID): Unit
}
