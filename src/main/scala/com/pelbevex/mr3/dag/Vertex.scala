/*
 * Defines the common surface of a DAG vertex and a base class that keeps its state, task tallies,
 * counters and statistics, and routes the vertex events it receives. Events from tasks and from
 * the VertexManager are grouped by destination vertex name, then passed to that vertex's handle
 * through dag.getVertex. A VertexManager user-code error moves the vertex to Failed or to the
 * subclass's terminating state. State, finalCounters and finalStatistics are guarded by stateLock,
 * and task tallies are read under handleLock. Once updateFinished has run, counter and statistics
 * queries return the stored snapshot instead of summing over live tasks.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.{EventToInputInitializer, EventToProcessor, EventToVertexManager, RuntimeEnv, TaskAttemptID, UserCodeEvent, VertexID}
import com.pelbevex.mr3.api.client.{Progress, VertexState, VertexStatus}
import com.pelbevex.mr3.api.common.{EventHandler, Logger, RouteLogicalInputMetaData, RuntimeTaskSourceMetaData, ToProcessorMetaData}
import com.pelbevex.mr3.api.dag.{VertexManager, VertexManagerEvent, VertexManagerPluginDescriptor}
import com.pelbevex.mr3.api.worker.{GroupInputSpec, ProcessorDescriptor}
import com.pelbevex.mr3.common.{Message, StateTransition, Utils}
import com.pelbevex.mr3.history.VertexStateEvent
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.util.StringInterner
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContextExecutorService

/**
 * Vertices receive VertexEvents through EventHandler.handle; the query methods below are what
 * other components read for status, progress and counters.
 */
private[dag] trait Vertex extends EventHandler[VertexEvent] {
  def vertexId: VertexID
  def dag: DAG

  /** Resource for each task. */
  def taskResource: Utils.MR3Resource
  def containerGroup: ContainerGroup

  def getState: VertexState.Value

  def getNumTasks: Int

  /** start running this vertex. */
  def startHandlers(): Unit
  def terminate(): Unit

  def getCounters: TezCounters
  def getProgress: Progress
  def getProgressPercentage: Float
  def getVertexStatus(includeCounters: Boolean): VertexStatus
  def getVertexStatistics: VertexStatistics
}

object Vertex {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[Vertex].getSimpleName))

  /**
   * Transition table checked by the assertion at the end of vertexManagerUserCodeError.
   */
  val stateTransition: StateTransition[VertexState.Value] = {
    new StateTransition(s"Vertex")
  }

  /** Marks a number of tasks that is not known yet. */
  val unknownNumTasks: Int = -1
}

/**
 * Static description that BaseVertex reads at construction; numTasks may be Vertex.unknownNumTasks
 * (-1), which the constructor accepts.
 */
private[dag] trait VertexSeed {
  def vertexName: String
  def processorDescriptor: ProcessorDescriptor
  def vertexManagerPluginDescriptor: VertexManagerPluginDescriptor
  def taskResource: Utils.MR3Resource
  def numTasks: Int
}

/** The basic vertex implementation. */
private[dag] abstract class BaseVertex[T <: VertexManagerEvent](
    override val vertexId: VertexID,
    vertexSeed: VertexSeed,
    appContext: AppContext,
    override val dag: DAG,
    override val containerGroup: ContainerGroup,
    commitVertexOutputs: Boolean,
    groupInputSpecs: List[GroupInputSpec]
  ) extends Vertex {

  protected val tasksLock: Utils.ReadWriteLock = Utils.createReadWriteLock()

  /**
   * Its read side is taken by getProgress, getProgressPercentage and getVertexStatus while they
   * sample the task tallies.
   */
  protected val handleLock: Utils.ReadWriteLock = Utils.createReadWriteLock()

  /** Lock protecting state, finalCounters and finalStatistics. */
  private[this] val stateLock = new Object

  /** Name of this vertex, including the DAG id. */
  val name = "DAG" + dag.dagId.id + "-" + vertexSeed.vertexName

  /**
   * Interned so vertices with the same seed name share one String; used in log identifiers,
   * history events, diagnostics and toString.
   */
  val seedName: String = StringInterner.weakIntern(vertexSeed.vertexName)

  /** [seedName]vertexId */
  protected val logIdentifier: String = "[" + seedName + "]" + vertexId

  /**
   * Returns the same executor as dagExecutionContext, the DAG's executionContext.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = dag.executionContext

  def dagUgi: UserGroupInformation = dag.dagUgi

  def dagExecutionContext: ExecutionContextExecutorService = dag.executionContext

  protected val processorDescriptor: ProcessorDescriptor = vertexSeed.processorDescriptor

  override val taskResource: Utils.MR3Resource = vertexSeed.taskResource

  // Construction fails with IllegalArgumentException when the seed's resource is below the empty
  // resource.
  require(taskResource >= Utils.emptyMr3Resource,
    s"Vertex resource cannot be negative: $taskResource")

  /** The time when this vertex is started. */
  protected var startTime: Long = 0L

  /** Number of received initialization events. */
  protected var numInitEvents: Int = 0

  /** Length of the longest path from a root vertex to this vertex.
    *
    * A root vertex has a distance 0, and a non-root vertex has a distance equaling to
    * max(distance +1 of source vertices).
    * */
  protected var distanceFromRoot: Int = 0

  /** Number of received start events. */
  protected var numStartEvents: Int = 0

  /** Diagnostic messages. */
  protected var diagnostic: Option[String] = None

  /** Total number of tasks in this vertex. */
  @volatile protected var numTasks: Int = vertexSeed.numTasks

  // Only -1 (unknown) or a count of zero or more is allowed; for example -2 fails construction.
  require(numTasks == Vertex.unknownNumTasks || numTasks >= 0,
    s"Wrong numTask in VertexSeed: $numTasks")

  /** VertexManager for this vertex. */
  @volatile protected var vertexManager: VertexManager[T] = _

  /** Internal state of this vertex. Access should be protected by stateLock. */
  private[this] var state: VertexState.Value = VertexState.New

  /** Counters not tracked by tasks. Access should be protected by stateLock. */
  protected val extraCounters = new TezCounters

  /** Access should be protected by stateLock. */
  private[this] var finalCounters: Option[TezCounters] = None

  /** Access should be protected by stateLock. */
  private[this] var finalStatistics: Option[VertexStatistics] = None

  /** Number of tasks with a SCHEDULED attempt. */
  protected var numScheduledTasks: Int = 0

  /** Number of tasks in a final state: SUCCEEDED, FAILED, or KILLED.
    * Invariant: numFinishedTasks = numSucceededTasks + numFailedTasks + numKilledTasks
    */
  protected var numFinishedTasks: Int = 0

  /** Number of SUCCEEDED tasks. */
  protected var numSucceededTasks: Int = 0

  /** Number of FAILED tasks */
  protected var numFailedTasks: Int = 0

  /** Number of KILLED tasks */
  protected var numKilledTasks: Int = 0

  /**
   * Count of task attempts that succeeded.
   */
  protected var numSucceededAttempts = 0

  /** Total number of task attempt failures. */
  protected var numFailedTaskAttempts: Int = 0

  /** Total number of killed task attempts. */
  protected var numKilledTaskAttempts: Int = 0

  //--------------------------------------------------------------------------
  private[this] val prime = 11239

  /**
   * Fixed at construction from vertexId alone, so two vertices with equal ids hash the same.
   */
  override val hashCode: Int = prime + prime * vertexId.hashCode

  override def getState: VertexState.Value = stateLock.synchronized(state)

  /**
   * Asserts the state really changes, then writes it under stateLock.
   */
  protected def setState(newState: VertexState.Value): Unit = {
    assert(getState != newState)

    stateLock.synchronized {
      state = newState
    }
  }

  /**
   * Asserts the caller's view of the current state, and skips the write when old and new are
   * equal, so callers can pass an unchanged state, as vertexManagerUserCodeError does.
   */
  protected def setState(curState: VertexState.Value, newState: VertexState.Value): Unit = {
    assert(curState == getState)

    if (curState != newState) {
      stateLock.synchronized {
        state = newState
      }
    }
  }

  /**
   * Supplied by subclasses; counters, statistics, termination and processor events all iterate
   * over it.
   */
  protected def getTasks: Iterable[Task]

  override def getNumTasks: Int = numTasks

  def getTask(taskIndex: Int): Task

  override def startHandlers(): Unit = {
    startHandler()
  }

  /**
   * Tasks are terminated first, then the VertexManager's handler, and this vertex's own handler
   * last.
   */
  override def terminate(): Unit = {
    getTasks.foreach(_.terminate())
    tryStopVertexManager()
    stopHandler()
  }

  /**
   * vertexManager stays null until a subclass assigns it, so the check lets terminate run at any
   * stage.
   */
  protected def tryStopVertexManager(): Unit = {
    if (vertexManager != null) {
      vertexManager.stopHandler()
    }
  }

  override def getCounters: TezCounters = getFinalCurrentCounters

  override def getProgress: Progress = handleLock.read(getCurrentProgress)

  /**
   * Finished tasks count as done only when succeeded or failed; for example 10 tasks with 3
   * succeeded and 1 failed give 0.4. A running vertex with zero tasks reports 1.0.
   */
  override def getProgressPercentage: Float = {
    getState match {
      case VertexState.New | VertexState.Inited | VertexState.Ready =>
        0.0f

      case VertexState.Running | VertexState.Terminating =>
        if (numTasks > 0) {
          val progress: Float =
            handleLock.read((numSucceededTasks + numFailedTasks).toFloat / numTasks)
          progress
        } else {
          1.0f
        }

      case _ => // all other states
        1.0f
    }
  }

  override def getVertexStatus(includeCounters: Boolean): VertexStatus = {
    val counters: Option[TezCounters] =
      if (includeCounters) Some(getFinalCurrentCounters) else None

    // the current state of this vertex
    val curState: VertexState.Value = getState

    // A Running vertex whose tasks have all succeeded is reported as Succeeded, before its state
    // itself changes.
    val reportState: VertexState.Value = {
      if (curState == VertexState.Running && handleLock.read(numSucceededTasks == numTasks)) {
        // All the tasks have succeeded, so report the vertex as succeeded.
        VertexState.Succeeded
      } else {
        curState
      }
    }

    VertexStatus(reportState, getProgress, counters)
  }

  /** Summarize the counter values updated during the current attempts. */
  private def getFinalCurrentCounters: TezCounters = {
    // Only the snapshot or the extra counters are taken under stateLock; summing the task counters
    // happens outside the lock.
    val (counters, isFinal): (TezCounters, Boolean) = stateLock.synchronized {
      if (finalCounters.isDefined) {
        (finalCounters.get, true)
      } else {
        val curCounters = new TezCounters
        curCounters.incrAllCounters(extraCounters)
        (curCounters, false)
      }
    }

    // A final snapshot already includes the task counters, so adding them again would double them.
    if (!isFinal) {
      getTasks.flatMap(_.getCounters).foreach(counters.incrAllCounters)
    }

    counters
  }

  private def getCurrentProgress: Progress = {
    Progress(
      numTasks, numScheduledTasks, numSucceededTasks, numFailedTasks, numKilledTasks,
      numFailedTaskAttempts, numKilledTaskAttempts)
  }

  override def getVertexStatistics: VertexStatistics = {
    stateLock.synchronized(finalStatistics).getOrElse(getCurrentStatistics)
  }

  private def getCurrentStatistics: VertexStatistics = {
    // Statistics from all tasks are merged by key: the values under each key are combined with
    // IOStatisticsRead's + starting from IOStatisticsRead(0, 0).
    val ioStatisticsMap: Map[String, IOStatisticsRead] = {
      getTasks.flatMap(_.getStatistics)
        .map(_.ioStatisticsMap).flatten
        .groupBy(_._1)
        .map { case (key, value) =>
          (key, value.map(_._2).foldLeft(IOStatisticsRead(0L, 0L))(_ + _))
        }
    }

    VertexStatistics(ioStatisticsMap)
  }
  //--------------------------------------------------------------------------
  override def handle(event: VertexEvent): Unit = {
    // Events must not reach a Killed vertex; the match below covers only the four event kinds this
    // base class routes.
    assert(getState != VertexState.Killed, vertexId)

    event match {
      case ev: VertexEventDispatchUserCodeEvent =>
        dispatchUserCodeEventFromRuntimeTask(ev.srcTaskAttemptId, ev.srcMessages, ev.routeMessageGroups)

      case ev: VertexEventRegisterEventFromVertexManagerToVertexManager =>
        registerEventFromVertexManagerToVertexManager(ev.events)

      case ev: VertexEventRegisterEventFromVertexManagerToProcessor =>
        registerEventFromVertexManagerToProcessor(ev.events)

      case ev: VertexEventVertexManagerUserCodeError =>
        vertexManagerUserCodeError(ev.cause)
    }
  }

  /**
   * The first diagnostic is kept and later ones are dropped; because message is by-name, it is not
   * built when one is already set.
   */
  protected def setDiagnostic(message: => String, th: Option[Throwable]): Unit = {
    if (diagnostic.isDefined) {
      // should not override the original message
    } else if (th.isDefined) {
      diagnostic = Some(message + ", " + Utils.expandToStackTrace(th.get))
    } else {
      diagnostic = Some(message)
    }
  }

  /** Called when e is a batch of UserCodeEvent from a task.
    *
    * @see [[VertexEventDispatchUserCodeEvent]]
    */
  private def dispatchUserCodeEventFromRuntimeTask(
      srcTaskAttemptId: TaskAttemptID,
      srcMessages: Iterable[Message[UserCodeEvent, RuntimeTaskSourceMetaData]],
      routeMessageGroups: Iterable[(String, Iterable[(RuntimeEnv.RouteEvent, RouteLogicalInputMetaData)])]
    ): Unit = {
    // Task events are accepted only while Running, Terminating or Stopping.
    assert(Seq(VertexState.Running, VertexState.Terminating, VertexState.Stopping).contains(getState),
      vertexId + " " + getState)

    val messagesMap: Map[String, Iterable[Message[UserCodeEvent, RuntimeTaskSourceMetaData]]] = {
      // Groups both event kinds by their destination vertex name, so each destination receives one
      // batch from this source attempt.
      srcMessages.groupBy { msg =>
        msg.event match {
          case event: EventToInputInitializer =>
            event.destVertexName

          case event: EventToVertexManager =>
            event.destVertexName
        }
      }
    }

    // Send EventToInputInitializer and EventToVertexManager.
    for ((destName, messages) <- messagesMap) {
      // dag.getVertex resolves the destination by name, and the batch is delivered through that
      // vertex's handle.
      val destVertex: Vertex = dag.getVertex(destName)
      destVertex.handle(VertexEventHandleSourceUserCodeEvent(seedName, srcTaskAttemptId, messages))
    }

    // Send route events, grouped by destination vertex.
    for ((destName, messages) <- routeMessageGroups) {
      val destVertex = dag.getVertex(destName)
      destVertex.handle(VertexEventHandleRouteUserCodeEvent(srcTaskAttemptId, messages))
    }
  }

  /** VertexManager sends messages to (destination) VertexManager. */
  private def registerEventFromVertexManagerToVertexManager(events: Iterable[EventToVertexManager]): Unit = {
    // Events are grouped so each destination VertexManager gets a single batch.
    val eventsMap: Map[String, Iterable[EventToVertexManager]] = events.groupBy(_.destVertexName)

    for ((destName, messages) <- eventsMap) {
      val destVertex: Vertex = dag.getVertex(destName)
      destVertex.handle(VertexEventHandleEventToVertexManager(messages))
    }
  }

  /** VertexManager sends messages to processors of this vertex. */
  private def registerEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]): Unit = {
    // Every event is wrapped with ToProcessorMetaData, and the same list is registered with every
    // task of this vertex.
    val messages = events map { e => new Message(e, ToProcessorMetaData) }
    getTasks.foreach(_.registerEventToProcessor(messages))
  }

  private def vertexManagerUserCodeError(cause: Exception): Unit = {
    import VertexState._
    assert(getState != VertexState.New, vertexId)

    val message = "Error from user code in VertexManager " + seedName
    Vertex.LOG.error(message, cause)

    // Before Running the error fails the vertex directly; during Running the subclass decides the
    // terminating state; later states are left unchanged.
    val curState = getState
    val newState =
      if (curState == Initializing || curState == Inited || curState == Ready) {
        setDiagnostic(message, Some(cause))
        Failed
      } else if (curState == Running) {
        setDiagnostic(message, Some(cause))
        transitionToTerminating()
      } else {
        // Leave the state as is.
        curState
      }

    setState(curState, newState)

    import Vertex.stateTransition.{stateRuleToSeq, noStateChange}

    // Checks that the outcome matches the allowed moves, for example Running may only go to
    // Terminating or Failed.
    assert(Vertex.stateTransition.transition(curState, getState)(
      stateRuleToSeq(Initializing -> Seq(Failed)),
      stateRuleToSeq(Inited -> Seq(Failed)),
      stateRuleToSeq(Ready -> Seq(Failed)),
      stateRuleToSeq(Running -> Seq(Terminating, Failed)),
      noStateChange(Terminating, Committing, Succeeded, Failed, Stopping)))
  }

  /**
   * Routed through handle so VertexManager calls take the same dispatch path as other vertex
   * events.
   */
  def sendEventFromVertexManagerToVertexManager(events: Iterable[EventToVertexManager]): Unit = {
    handle(VertexEventRegisterEventFromVertexManagerToVertexManager(events))
  }

  def sendEventFromVertexManagerToProcessor(events: Iterable[EventToProcessor]): Unit = {
    handle(VertexEventRegisterEventFromVertexManagerToProcessor(events))
  }

  /**
   * Routed through handle, so the state change happens in vertexManagerUserCodeError.
   */
  def notifyVertexManagerUserCodeError(cause: Exception): Unit = {
    handle(VertexEventVertexManagerUserCodeError(cause))
  }

  protected def transitionToTerminating(): VertexState.Value

  /**
   * The history event carries the current progress and counters, read through getProgress and
   * getVertexStatus(true).
   */
  protected def sendDagHistoryEvent(
      newState: VertexState.Value, timestamp: Long, startTime: Option[Long]): Unit = {

    appContext.sendDagHistoryEvent(
      VertexStateEvent(
        vertexId, newState, timestamp, startTime, seedName, processorDescriptor.className,
        getProgress, getVertexStatus(true).counters, containerGroup.name))
  }

  /** Final steps for completing this vertex. */
  protected def updateFinished(finalState: VertexState.Value): Unit = {
    // Only the three final states may be passed.
    assert(Seq(VertexState.Succeeded, VertexState.Failed, VertexState.Killed).contains(finalState),
      vertexId + " " + finalState)

    // After this, getCounters and getVertexStatistics return these snapshots instead of summing
    // over live tasks.
    stateLock.synchronized {
      finalCounters = Some(getFinishedCounters)
      finalStatistics = Some(getCurrentStatistics)
    }
  }

  /** Summarize all the counter values after this vertex has finished. */
  private def getFinishedCounters: TezCounters = {
    // Starts from extraCounters and then adds every task's counters, so counters not kept by tasks
    // are included.
    val counters = new TezCounters()
    counters.incrAllCounters(extraCounters)
    getTasks.flatMap(_.getCounters).foreach(counters.incrAllCounters)
    counters
  }

  /**
   * Uses the interned seed name, without the DAG id that name carries.
   */
  override def toString(): String = seedName
}
