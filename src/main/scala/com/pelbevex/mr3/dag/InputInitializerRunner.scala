package com.pelbevex.mr3.dag

import java.util.concurrent.atomic.AtomicBoolean

import scala.collection.mutable
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.util.{Failure, Success, Try}
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.api.common.{AMInputInitializerException, Logger, RuntimeTaskSourceMetaData}
import com.pelbevex.mr3.api.{EventFromInputInitializerToVertexManager, EventToInputInitializer, TaskAttemptID, VertexID}
import com.pelbevex.mr3.api.dag.{InputInitializer, RootInput, VertexStateUpdateEvent, VertexStateUpdateListener}
import com.pelbevex.mr3.common.Message

import com.pelbevex.mr3.common.Utils

object InputInitializerRunner {
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[InputInitializerRunner].getSimpleName))
}

/** Runs the InputInitializer of a RootInput of a vertex.
  *
  * The events returned by the InputInitializer are sent to the vertex, and
  * InputInitializerEvents from successful TaskAttempts of source vertexes are delivered to the InputInitializer.
  */
private[dag] class InputInitializerRunner(
    vertex: WorkerVertex,
    input: RootInput,
    dagAppContext: DAGAppContext,
    rootInputInitializerManager: RootInputInitializerManager)
    extends VertexStateUpdateListener
    with TaskStateUpdateListener {
  import InputInitializerRunner._

  assert(input.initializerDescriptor.isDefined)
  // Only checked while debug logging is on, so the user lookup costs nothing otherwise; it
  // requires the caller to run as the DAG's user.
  assert(!LOG.isDebugEnabled || Utils.getCurrentUser == vertex.dagUgi)

  private[this] val inputInitializer: InputInitializer = {
    MR3Runtime.env.getInputInitializer(vertex, input, dagAppContext,
      rootInputInitializerManager)
  }

  /** for synchronizing handleInputInitializerMessages() and onTaskStateSuccess() */
  private[this] val lock = new Object

  /** for each source vertex, the index of the successful TaskAttempt of each task,
    * or NO_TASKATTEMPT_INDEX if no TaskAttempt has succeeded yet
    */
  private[this] val successfulTaskAttemptIndexes: mutable.Map[VertexID, Array[Int]] = mutable.Map.empty

  private def getSuccessfulTaskAttemptIndex(srcVertexId: VertexID, taskIndex: Int): Int = {
    // No entry for a vertex means none of its tasks has succeeded yet.
    successfulTaskAttemptIndexes.get(srcVertexId).map { indexes =>
      indexes(taskIndex)
    }.getOrElse {
      NO_TASKATTEMPT_INDEX
    }
  }

  private def setSuccessfulTaskAttemptIndex(
      srcVertexId: VertexID, taskIndex: Int, taskAttemptIndex: Int): Unit = {

    // The array is sized to the source vertex's task count on the first success from that vertex,
    // so taskIndex must be below that count.
    val indexes = successfulTaskAttemptIndexes.getOrElse(srcVertexId, {
      val srcVertex = vertex.dag.getVertexWithId(srcVertexId)
      val srcNumTasks = srcVertex.getNumTasks
      val created = Array.fill[Int](srcNumTasks)(NO_TASKATTEMPT_INDEX)
      successfulTaskAttemptIndexes += Tuple2(srcVertexId, created)
      created
    })

    // A task may be recorded as successful only once; a second success for the same task index
    // fails here.
    assert(indexes(taskIndex) == NO_TASKATTEMPT_INDEX)
    indexes(taskIndex) = taskAttemptIndex
  }

  /** srcVertexId -> taskIndex -> List[(Messages, TaskAttemptIndex)] */
  private[this] val pendingMessagesMap: mutable.Map[VertexID,
    mutable.Map[Int, List[(List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]], Int)]]
  ] = mutable.Map.empty

  private def getAndClearPendingMessages(
      srcVertexId: VertexID,
      taskIndex: Int): List[(List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]], Int)] = {

    pendingMessagesMap.get(srcVertexId).map { taskMap =>
      if (taskMap.isDefinedAt(taskIndex)) {
        val pendingMessages = taskMap(taskIndex)
        // Removing the entry ensures pending batches are delivered at most once.
        taskMap -= taskIndex
        pendingMessages
      } else {
        List.empty
      }
    }.getOrElse { List.empty }
  }

  private def addPendingMessages(
       srcVertexId: VertexID,
       taskIndex: Int,
       taskAttemptIndex: Int,
       msgs: List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]]): Unit = {

    val taskMap = pendingMessagesMap.getOrElseUpdate(srcVertexId, mutable.Map.empty)
    if (taskMap.isDefinedAt(taskIndex)) {
      val currentPendingMessages = taskMap(taskIndex)
      // Entries are appended, so a task's list is oldest first, and onTaskStateSuccess delivers
      // batches from the same attempt in order of arrival.
      taskMap += Tuple2(taskIndex, currentPendingMessages :+ ((msgs, taskAttemptIndex)))
    } else {
      taskMap += Tuple2(taskIndex, List((msgs, taskAttemptIndex)))
    }
  }

  /**
   * Declared after the methods that read it, but those run only after construction, so they always
   * see -1.
   */
  private[this] val NO_TASKATTEMPT_INDEX = -1

  val isComplete = new AtomicBoolean(false)

  @coop.plausible.nx.UncheckedExceptions
  def runInputInitializer(
      amExecutionContext: ExecutionContextExecutorService):
    Future[Try[List[EventFromInputInitializerToVertexManager]]] = {

    // initialize() runs on the DAG input pool; the vertex is notified on the AM pool. Failures
    // become a Failure value, not a failed Future.
    Future {
      start()
    }(vertex.dagInputExecutionContext).map { events =>
      // Marks completion before notifying the vertex, so messages and task successes arriving
      // afterwards are ignored.
      setComplete()
      vertex.handle(VertexEventRootInputInitialized(input.name, events))
      Success(events)
    }(amExecutionContext).recover { case exception: Exception =>
      setComplete()
      vertex.handle(VertexEventRootInputFailed(
        input.name, new AMInputInitializerException(s"${input.name}", exception)))
      Failure(exception)
    }(amExecutionContext)
  }

  def handleInputInitializerMessages(
      srcTaskAttemptId: TaskAttemptID,
      msgs: List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]]): Unit = {

    assert(msgs.nonEmpty, s"${vertex.vertexId} ${input.name}")
    assert(msgs.forall(m => m.event.destVertexName == vertex.seedName),
      s"${vertex.vertexId} ${input.name} $msgs ${vertex.seedName}")
    assert(msgs.forall(m => m.event.destInputName == input.name),
      s"${vertex.vertexId} ${input.name} $msgs ${input.name}")

    val srcVertexId = srcTaskAttemptId.taskId.vertexId
    val taskIndex = srcTaskAttemptId.taskId.id
    val taskAttemptIndex = srcTaskAttemptId.id

    if (!isComplete.get()) {
      var newVertexToRegister: Boolean = false

      lock.synchronized {
        val successfulTaskAttemptIndex = getSuccessfulTaskAttemptIndex(srcVertexId, taskIndex)
        // Until a success is recorded, messages are held, because any attempt of the task may
        // still fail.
        val isMessageReady = successfulTaskAttemptIndex != NO_TASKATTEMPT_INDEX
        if (isMessageReady) {
          // Only the attempt recorded as successful is forwarded; messages from its other attempts
          // are dropped.
          val isMsgValid = taskAttemptIndex == successfulTaskAttemptIndex
          if (isMsgValid) {
            sendInputInitializerEvent(msgs)
          } else {
            /** ignore: these messages are not from the successful TaskAttempt */
          }
        } else {
          /**
           * When receiving messages from TaskAttempt_1 and TaskAttempt_2 of the same task,
           * one of them should be ignored. We cannot determine which one to ignore at this point,
           * since one of the two TaskAttempts might fail.
           */
          addPendingMessages(srcVertexId, taskIndex, taskAttemptIndex, msgs)

          /** so that we can drop messages from TaskAttempts other than the first successful one */
          if (!vertexesRegisteredForTaskStateUpdates.contains(srcVertexId)) {
            vertexesRegisteredForTaskStateUpdates += srcVertexId
            newVertexToRegister = true
          }
        }
      }
      /** outside of the synchronized block */
      if (newVertexToRegister) {
        LOG.info(s"registerForTaskStateUpdates(): ${vertex}/${input.name}, ${srcVertexId}")
        vertex.dag.stateUpdateNotifier.registerForTaskStateUpdates(srcVertexId, this)
      }
    } else {
      /** ignore: InputInitializer has already completed */
    }
  }

  /** start the InputInitializer */
  @throws[AMInputInitializerException]
  private def start(): List[EventFromInputInitializerToVertexManager] = {
    val target = s"Input ${input.name}, ${vertex.seedName}, ${vertex.dag.dagId}"
    LOG.info(s"Starting InputInitializer: $target")

    try {
      val events = inputInitializer.initialize()
      LOG.info(s"InputInitializer started: $target")
      events
    } catch {
      // Throwable, not just Exception, is wrapped, so the recover in runInputInitializer also sees
      // errors from initialize().
      case throwable: Throwable =>
        throw new AMInputInitializerException(s"InputInitializerRunner failed to start: $target", throwable)
    }
  }

  private def setComplete(): Unit = {
    // Listeners are removed before the flag is set, so callbacks may still arrive until isComplete
    // becomes true.
    vertex.dag.stateUpdateNotifier.unregisterForVertexStateUpdates(vertex.vertexId, this)

    vertex.dag.stateUpdateNotifier.unregisterAllVertexesForTaskStateUpdates(this)

    lock.synchronized {
      vertexesRegisteredForTaskStateUpdates.clear()
    }

    isComplete.set(true)
  }

  private[this] val vertexesRegisteredForTaskStateUpdates: mutable.Set[VertexID] = mutable.Set.empty

  override def onTaskStateSuccess(taskAttemptId: TaskAttemptID): Unit = {
    if (!isComplete.get()) {
      val srcVertexId = taskAttemptId.taskId.vertexId
      val taskIndex = taskAttemptId.taskId.id
      val taskAttemptIndex = taskAttemptId.id

      lock.synchronized {
        setSuccessfulTaskAttemptIndex(srcVertexId, taskIndex, taskAttemptIndex)

        val pendingMessages = getAndClearPendingMessages(srcVertexId, taskIndex)
        /** handleInputInitializerEvent() is called while holding lock */
        for ((msgs, msgsTaskAttemptIndex) <- pendingMessages) {
          // Pending batches from other attempts of this task are discarded along with the entry.
          if (msgsTaskAttemptIndex == taskAttemptIndex) {
            sendInputInitializerEvent(msgs)
          } else {
            /** ignore: these messages are from other TaskAttempts */
          }
        }
      }
    } else {
      /** ignore: InputInitializer has already completed */
    }
  }

  private def sendInputInitializerEvent(msgs: List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]]): Unit = {
    try {
      inputInitializer.handleInputInitializerEvent(msgs.map(_.event))
    } catch {
      // Errors from the initializer are reported to the vertex rather than thrown to the caller,
      // which may be the notifier.
      case exception: Throwable =>
        vertex.handle(VertexEventRootInputFailed(
          input.name, new AMInputInitializerException(s"${input.name}", exception)))
    }
  }

  /** Propagate VertexStateUpdateEvent to inputInitializer unless it has completed */
  override def onVertexStateUpdated(event: VertexStateUpdateEvent): Unit = {
    try {
      val isVertexRunning = !isComplete.get()
      if (isVertexRunning) {
        inputInitializer.onVertexStateUpdated(event)
      }
    } catch {
      case throwable: Throwable =>
        vertex.handle(VertexEventRootInputFailed(
          input.name, new AMInputInitializerException(s"${input.name}", throwable)))
    }
  }
}
