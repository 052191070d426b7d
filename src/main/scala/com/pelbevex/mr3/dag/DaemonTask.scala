/*
 * Represents a daemon task: one fixed task spec, a live set of attempts it creates, and the
 * counters and processor messages it serves to callers. The factory builds the implementation with
 * SyncHandling mixed in and starts its event handler before handing it out.
 * createDaemonTaskAttempt numbers and launches attempts. Launch and completed/killed events later
 * arrive through handle and add or remove entries in taskAttempts under handleLock. getCounters
 * and getTaskAttempt read that map under the same lock. getMessages serves slices of a separate
 * buffer guarded by messageLock.
 */
package com.pelbevex.mr3.dag

import java.util.concurrent.atomic.AtomicInteger

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.{DAGID, EventToProcessor, RuntimeEnv, TaskAttemptID, TaskID, UserCodeEvent}
import com.pelbevex.mr3.api.common.{AMDestMetaData, EventHandler, LogicalOutputDestLogicalInputMetaData, ToProcessorMetaData}
import com.pelbevex.mr3.api.worker.{TaskSpec, VertexCommonTaskSpec}
import com.pelbevex.mr3.common.{Message, SyncHandling}
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.communicator.LocalResourceMetaData
import com.pelbevex.mr3.MR3Runtime.env
import com.pelbevex.mr3.scheduler.TaskScheduler
import org.apache.tez.common.counters.TezCounters
import com.pelbevex.mr3.api.TaskSpecAPI.TaskSpecProto

import scala.collection.mutable

private[mr3] trait DaemonTask extends Task
    with EventHandler[DaemonTaskEvent] {

  def daemonVertexProxy: DaemonVertexProxy

  def taskResource: MR3Resource

  def containerGroup: ContainerGroup

  def createDaemonTaskAttempt(): DaemonTaskAttempt
}

private[dag] object DaemonTask {

  def apply(daemonVertexSeed: DaemonVertexSeed,
            daemonVertexProxy: DaemonVertexProxy,
            taskId: TaskID,
            containerGroup: ContainerGroup): DaemonTask = {
    // SyncHandling is mixed in here to supply the event-handling machinery that DaemonTaskImpl
    // leaves abstract. startHandler runs before the task is returned, so callers get a task whose
    // handler is already started.
    val task = new DaemonTaskImpl(daemonVertexSeed, daemonVertexProxy, taskId, containerGroup)
        with SyncHandling[DaemonTaskEvent]
    task.startHandler()
    task
  }
}

private[dag]
abstract class DaemonTaskImpl(daemonVertexSeed: DaemonVertexSeed,
                              override val daemonVertexProxy: DaemonVertexProxy,
                              override val taskId: TaskID,
                              override val containerGroup: ContainerGroup)
    extends DaemonTask {

  import Task.LOG

  /**
   * The container group name in brackets is followed by the task id, so a group named g1 yields
   * "[g1]" and then the id.
   */
  override def name = s"[$containerGroupName]$taskId"

  override def taskResource: MR3Resource = daemonVertexSeed.taskResource

  /**
   * Every daemon task uses its group's default context, not a per-task one.
   */
  override def containerContext: ContainerContext =
    containerGroup.defaultContainerContext

  def containerGroupName: String = containerGroup.name

  override def containerGroupId = containerGroup.id

  def appContext: AppContext = containerGroup.appContext

  /**
   * No local resources are declared for daemon tasks.
   */
  override def allLocalResourceMetaDatas: Map[String, LocalResourceMetaData] =
    Map.empty

  override def taskScheduler: TaskScheduler = containerGroup.taskScheduler

  ///////////////////////////////////////////////////////////////////////////////
  // handling getTaskSpec(), getTaskAttempt(), and getCounters()

  private[this] val handleLock = new Object

  /**
   * Built once at construction and shared. It holds the vertex-level spec (group name, vertex
   * name, the constant 1, processor descriptor) with empty input/output lists, plus its encoded
   * proto form. Both are computed together so the object and the proto always describe the same
   * spec.
   */
  private[this] val baseTaskSpec: (TaskSpec, TaskSpecProto) = {
    val vertexCommonTaskSpec = VertexCommonTaskSpec(
      containerGroupName,
      daemonVertexSeed.vertexName,
      1,
      daemonVertexSeed.processorDescriptor,
      List.empty
    )
    val taskSpec = TaskSpec(
      vertexCommonTaskSpec,
      List.empty,
      List.empty
    )
    val vertexCommonTaskSpecProto = VertexCommonTaskSpec.encode(vertexCommonTaskSpec)
    val taskSpecProto = TaskSpec.encode(vertexCommonTaskSpecProto, List.empty, List.empty)

    (taskSpec, taskSpecProto)
  }

  /**
   * Every call returns the same precomputed pair; nothing is rebuilt per attempt.
   */
  override def getTaskSpec: (TaskSpec, TaskSpecProto) = baseTaskSpec

  /**
   * Atomic so concurrent createDaemonTaskAttempt calls receive distinct indexes 0, 1, 2, and so
   * on.
   */
  private[this] val numDaemonTaskAttempts = new AtomicInteger(0)

  private[this] var numLaunchedAttempts: Int = 0

  private[this] var numCompletedKilledAttempts: Int = 0

  override def toString = s"$taskId"

  ///////////////////////////////////////////////////////////////////////////////////
  // handling taskAttempts - MUST be synchronized with handleLock

  /** all task attempts that are launched and not completed nor killed */
  private[this] val taskAttempts = mutable.Map[TaskAttemptID, DaemonTaskAttempt]()

  /**
   * Finds only attempts whose launch has been recorded and whose completion or kill has not.
   * Otherwise it returns None.
   */
  override def getTaskAttempt(taskAttemptId: TaskAttemptID): Option[DaemonTaskAttempt] = handleLock.synchronized {
    taskAttempts.get(taskAttemptId)
  }

  /**
   * Sums the counters of the currently live attempts into a fresh TezCounters and skips attempts
   * that report none. It always returns Some, which holds empty counters when no attempt is live.
   */
  override def getCounters: Option[TezCounters] = handleLock.synchronized {
    val counters = new TezCounters()
    taskAttempts.values.flatMap(_.getCounters).foreach(counters.incrAllCounters(_))
    Some(counters)
  }

  override def getStatistics: Option[TaskStatistics] = None

  ///////////////////////////////////////////////////////////////////////////////////
  // handling getMessages() and registerEventToProcessor()

  /** events for the processor, read in slices by getMessages() - MUST be synchronized with messageLock */
  private[this] val messageLock = new Object
  private[this] val messagesToSend =
    new mutable.ArrayBuffer[Message[EventToProcessor, ToProcessorMetaData.type]]

  override def getMessages(fromProtoId: Int, fromEventId: Int, maxEventsToGet: Int):
    (Iterable[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)], Int,
     Iterable[Message[UserCodeEvent, AMDestMetaData]], Int) = messageLock.synchronized {
    // No route events are produced, so the proto cursor is handed back unchanged.
    val protoMsgs = Iterable.empty[(RuntimeEnv.RouteEvent, LogicalOutputDestLogicalInputMetaData)]
    // slice clamps to the buffer. With 5 buffered messages, fromEventId 3 and maxEventsToGet 10,
    // it returns messages 3 and 4 and next id 5. A fromEventId at or past the end yields nothing
    // and returns fromEventId itself.
    val eventMsgs = messagesToSend.slice(fromEventId, fromEventId + maxEventsToGet)
    (protoMsgs, fromProtoId + 0, eventMsgs, fromEventId + eventMsgs.size)
  }

  override def terminate(): Unit = {
  }

  override def registerEventToProcessor(messages: Iterable[Message[EventToProcessor, ToProcessorMetaData.type]]):
      Unit = {
    assert(false)
    messageLock.synchronized {
      messagesToSend ++= messages
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // creating DaemonTaskAttempts

  def createDaemonTaskAttempt(): DaemonTaskAttempt = {
    // getAndIncrement returns the value before the increment, so the first attempt gets index 0.
    val taskAttemptIndex = numDaemonTaskAttempts.getAndIncrement()
    val daemonTaskAttempt = DaemonTaskAttempt(this, taskAttemptIndex, appContext)

    // The attempt is launched before being returned. It enters taskAttempts only when a
    // DaemonTaskEventTaskAttemptLaunched later reaches handle, so getTaskAttempt can still return
    // None for it right after this call.
    daemonTaskAttempt.launchTaskAttempt()

    daemonTaskAttempt
  }

  ///////////////////////////////////////////////////////////////////////////////////

  override def handle(event: DaemonTaskEvent): Unit = {
    event match {
      case eventTaskAttemptLaunched: DaemonTaskEventTaskAttemptLaunched =>
        taskAttemptLaunched(eventTaskAttemptLaunched.taskAttempt)

      case eventTaskAttemptCompletedKilled: DaemonTaskEventTaskAttemptCompletedKilled =>
        taskAttemptCompletedKilled(eventTaskAttemptCompletedKilled.taskAttemptId)

      case eventDagJoining: DaemonTaskEventDAGJoining =>
        dagJoining(eventDagJoining.dagId)

      case eventDagLeaving: DaemonTaskEventDAGLeaving =>
        dagLeaving(eventDagLeaving.dagId)
    }
  }

  private def taskAttemptLaunched(taskAttempt: DaemonTaskAttempt): Unit = {
    // Precondition: the attempt belongs to this task.
    assert(taskId == taskAttempt.task.taskId)
    LOG.info(s"DaemonTaskAttempt registered in $taskId : ${taskAttempt.taskAttemptId}")

    handleLock.synchronized {
      taskAttempts.put(taskAttempt.taskAttemptId, taskAttempt)
    }
    numLaunchedAttempts += 1
  }

  private def taskAttemptCompletedKilled(taskAttemptId: TaskAttemptID): Unit = {
    assert(taskId == taskAttemptId.taskId)

    // remove returns the prior entry. A repeated completed/killed event for the same id finds
    // nothing, so it is logged and counted only once.
    val prev = handleLock.synchronized {
      taskAttempts.remove(taskAttemptId)
    }
    if (prev.isDefined) {
      LOG.info(s"DaemonTaskAttempt unregistered in $taskId: $taskAttemptId")
      numCompletedKilledAttempts += 1
    }
  }

  private def dagJoining(dagId: DAGID): Unit = {
    assert(false) // we don't use EventDagJoining/daemonTaskAttemptDagJoiningEvent
    val event = env.daemonTaskAttemptDagJoiningEvent(dagId)
    messageLock.synchronized {
      messagesToSend += Message(event, ToProcessorMetaData)
    }
  }

  private def dagLeaving(dagId: DAGID): Unit = {
    assert(false)
    val event = env.daemonTaskAttemptDagLeavingEvent(dagId)
    messageLock.synchronized {
      messagesToSend += Message(event, ToProcessorMetaData)
    }
  }
}
