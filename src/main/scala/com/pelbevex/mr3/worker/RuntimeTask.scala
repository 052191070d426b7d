/*
 * Runs one task attempt as a state machine that creates its logical inputs, logical outputs,
 * merged input groups and processor, initializes them, runs the processor, and closes everything.
 * run() performs the whole lifecycle on a future, while interruptRuntimeTask() and the event paths
 * are called from other threads. Every state change goes through stateLock, so an interrupt and
 * the run thread agree on one state. Events produced by user code go out through the TaskRunner.
 * Incoming events are dispatched by an asynchronous handler that is started on entering Running
 * and stopped on success, failure or interrupt.
 */
package com.pelbevex.mr3.worker

import java.util.concurrent.CountDownLatch

import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.api.worker._
import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.api._
import com.pelbevex.mr3.common.{AsyncHandling, Message}
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.dag.TaskStatisticsWrite
import org.apache.hadoop.security.UserGroupInformation
import org.apache.tez.common.counters.TezCounters
import org.slf4j.LoggerFactory

import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContextExecutorService, Future}

/**
 * Receives events addressed to the processor. The task wraps each one with ToProcessorMetaData and
 * sends it through its own message handler.
 */
private[worker] trait ProcessorEventHandler {
  def handleProcessorEvent(event: EventToProcessor): Unit
}

/**
 * Contract between a TaskRunner and the running attempt. The attempt is driven by run(), can be
 * stopped by interruptRuntimeTask(), and has its environment released by cleanup().
 */
private[worker] trait RuntimeTask extends ProcessorEventHandler {
  def getProgress: Float

  def getCounters: TezCounters

  /**
   * Completes taskResult once the lifecycle ends, whether it succeeded, failed or was interrupted.
   * Failures are reported separately to the TaskRunner.
   */
  def run(taskResult: concurrent.Promise[TaskResult]): Unit

  /** Returns once the processor is initialized, or the task has failed or been interrupted. */
  def awaitProcessorInitialized(): Unit

  def handleUserCodeMessages(messages: Iterable[Message[UserCodeEvent, DestMetaData]]): Unit

  def interruptRuntimeTask(): Unit

  def cleanup(): Unit

  def getLogicalInput(inputName: String): Option[LogicalInput]

  def getMergedLogicalInput(groupName: String): Option[MergedLogicalInput]

  def taskStatistics: TaskStatisticsWrite
}

private[worker] object RuntimeTask {
  val LOG = com.pelbevex.mr3.api.common.Logger(LoggerFactory.getLogger(classOf[RuntimeTask].getSimpleName))
}

/**
 * Normal path is New, Initializing, Initialized, Running, Closing, Succeeded. Failed is reached
 * from Initializing through Closing, and Interrupted from any state before Succeeded or Failed.
 */
private[worker] object RuntimeTaskState extends Enumeration {
  val New,
  Initializing,
  Initialized,
  Running,
  Closing,
  Failed,
  Succeeded,
  Interrupted = Value
}

/**
 * One attempt of a task whose processor reads the logical inputs and writes the logical outputs
 * named in taskSpec. The task also serves as the umbilical that inputs and the processor call back
 * into.
 */
private[worker] class LogicalIOProcessorRuntimeTask(
    taskRunnerContext: TaskRunnerContext,
    taskSpec: TaskSpec,
    taskAttemptId: TaskAttemptID,
    taskRunner: TaskRunner,
    taskBatch: TaskBatch)
  extends RuntimeTask with RuntimeTaskUmbilical {

  import RuntimeTask.{LOG => LOG}
  import RuntimeTaskState._

  private def taskUgi: UserGroupInformation = taskBatch.taskUgi

  /**
   * Volatile because the processor writes it through setProgress() while other threads read it
   * through getProgress().
   */
  @volatile private[this] var progress: Float = 0.0F

  /**
   * Guards taskState and runtimeTaskThread. Every transition method and interruptRuntimeTask()
   * hold it.
   */
  private[this] val stateLock = new Object()

  private[this] var taskState: RuntimeTaskState.Value = New

  /**
   * Thread running the lifecycle future, recorded on entering Initializing so that an interrupt
   * can pass it to processor.abort().
   */
  private[this] var runtimeTaskThread: Thread = null

  /**
   * One TezCounters per distinct name. A name used both as an input source and an output
   * destination gets one shared instance, because the later map entry replaces the earlier. For
   * example, vertex V with input U and output U yields two counters objects, keyed by V and U.
   */
  private[this] val countersMap: Map[String, TezCounters] = {
    Map(taskSpec.vertexCommonTaskSpec.vertexName -> new TezCounters()) ++
    taskSpec.inputSpecs.map(is => is.srcVertexName -> new TezCounters()).toMap ++
    taskSpec.outputSpecs.map(os => os.destVertexName -> new TezCounters()).toMap
  }

  /**
   * Null until run() builds it. The getters and the message handler assume run() has reached that
   * point.
   */
  private[this] var logicalInputs: Map[String, (LogicalInput, LogicalInputSourceMetaData)] = _

  private[this] var logicalOutputs: Map[String, (LogicalOutput, LogicalOutputSourceMetaData)] = _

  private[this] var mergedLogicalInputs: Map[String, MergedLogicalInput] = _

  private[this] var processor: Processor = _

  /**
   * Statistics are keyed by input source and output destination vertex names, the same names
   * passed to setDataSize and setNumItems.
   */
  val taskStatistics = new TaskStatisticsWrite(
    taskSpec.inputSpecs.map(_.srcVertexName) ++ taskSpec.outputSpecs.map(_.destVertexName))

  /**
   * Created with the task, initialized on entering Running, and released only by cleanup().
   */
  private[this] val runtimeTaskEnv: RuntimeTaskEnv =
    MR3Runtime.env.createRuntimeTaskEnv(taskRunnerContext, taskSpec, taskAttemptId, taskUgi)

  /**
   * Routes each incoming message to a logical input or to the processor according to its metadata.
   * Handling runs as the task user, which debug mode asserts.
   */
  private[worker] abstract class UserCodeMessageHandler
    extends EventHandler[Iterable[Message[UserCodeEvent, DestMetaData]]] {
    override def name: String = s"UserCodeMessageHandler for $taskAttemptId"

    protected def asyncExecutionContext = taskBatch.handlerExecutionContext

    private[this] def errorMsg(userCodeMsgs: Iterable[Message[UserCodeEvent, DestMetaData]]) =
      s"RuntimeTask.UserCodeMessageHandler.handle(): ${userCodeMsgs}"

    @throws[Exception]
    private def handleMessage(msg: Message[UserCodeEvent, DestMetaData]): Unit = {
      if (LOG.isDebugEnabled) {
        assert(Utils.getCurrentUser() == taskUgi)
      }

      // A metadata kind not listed here raises a MatchError, which handle() treats like any other
      // failure.
      msg.info match {
        case data: LogicalOutputMetaData =>
          val finalEvent =
          msg.event.asInstanceOf[EventToLogicalInput].updateSrcOutputDestInputIndex(
            data.srcOutputIndex, data.destInputIndex)
          logicalInputs(data.destLogicalInputName)._1.handleEvents(List(finalEvent))

        // Fans one event out into count copies with consecutive indices. For example, start
        // indices 4 and 10 with count 3 give the pairs (4,10), (5,11) and (6,12). A count of 0
        // delivers an empty list.
        case data: ExpandLogicalOutputMetaData =>
          val srcEvent = msg.event.asInstanceOf[EventToLogicalInput]
          val finalEvents = ListBuffer[EventToLogicalInput]()
          for (count <- 0 until data.count) {
            finalEvents += srcEvent.updateSrcOutputDestInputIndex(
              data.srcOutputIndexStart + count, data.destInputIndexStart + count)
          }
          logicalInputs(data.destLogicalInputName)._1.handleEvents(finalEvents.toList)

        case data: RootInputMetaData =>
          logicalInputs(data.destLogicalInputName)._1.handleEvents(List(msg.event))

        case ToProcessorMetaData =>
          processor.handleEvents(List(msg.event))
      }
    }

    /**
     * The try wraps the whole batch, so the first failing message skips the rest of that batch. It
     * is logged, and the task is terminated as non-fatal.
     */
    override def handle(userCodeMsgs: Iterable[Message[UserCodeEvent, DestMetaData]]): Unit = {
      try {
        for (msg <- userCodeMsgs) {
          if (msg.event != EmptyUserCodeEvent) {
            handleMessage(msg)
          }
        }
      } catch  {
        case e: Throwable =>
          LOG.warn(errorMsg(userCodeMsgs), e)
          taskRunner.terminateRuntimeTask(isFatal = false)
      }
    }
  }

  /**
   * The AsyncHandling mix-in is driven through startHandler() and stopHandler() by the state
   * transitions below.
   */
  private[this] val eventHandler =
    new UserCodeMessageHandler with AsyncHandling[Iterable[Message[UserCodeEvent, DestMetaData]]]

  /**
   * Tracks readiness of single inputs and input groups. Its waits end early once
   * interruptRuntimeTaskThread() calls abort().
   */
  private[this] val inputReadyTracker = new InputReadyTracker(
    taskSpec.inputSpecs, taskSpec.vertexCommonTaskSpec.groupInputSpecs, this)

  // the callback from LogicalInput to task

  override def setLogicalInputReady(inputName: String): Unit = {
    inputReadyTracker.setLogicalInputReady(inputName)
  }

  override def setMergedLogicalInputReady(groupName: String): Unit = {
    inputReadyTracker.setMergedLogicalInputReady(groupName)
  }

  override def waitForAnyInputReady(runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long)
    : Option[RunLogicalInput] = {
    inputReadyTracker.waitForAnyInputReady(runLogicalInputs, timeoutMillis)
  }

  override def waitForAllInputsReady(runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long): Boolean = {
    inputReadyTracker.waitForAllInputsReady(runLogicalInputs, timeoutMillis)
  }

  // The callback from processor to task

  override def setProgress(progress: Float): Unit = {
    this.progress = progress
  }

  override def setDataSize(vertexName: String, dataSize: Long): Unit = {
    taskStatistics(vertexName).setDataSize(dataSize)
  }

  override def setNumItems(vertexName: String, numItems: Long): Unit = {
    taskStatistics(vertexName).setNumItems(numItems)
  }

  /**
   * Returns None for an unknown name. Before run() creates the inputs, the map is still null.
   */
  def getLogicalInput(inputName: String): Option[LogicalInput] = {
    logicalInputs.get(inputName).map(_._1)
  }

  def getMergedLogicalInput(groupName: String): Option[MergedLogicalInput] = {
    mergedLogicalInputs.get(groupName)
  }

  /**
   * Released once whichever comes first: processor initialization, a failure, or an interrupt
   * before start. A second countDown() leaves the count at zero, so awaitProcessorInitialized()
   * never blocks after that.
   */
  private[this] val processorInitialized = new CountDownLatch(1)

  override def awaitProcessorInitialized(): Unit = processorInitialized.await()

  override def getProgress: Float = progress

  /**
   * Builds a fresh TezCounters on each call by adding together every per-vertex counter set,
   * leaving the live counters unchanged.
   */
  override def getCounters: TezCounters = {
    val fullCounters = new TezCounters()
    for (counters <- countersMap.values) {
      fullCounters.incrAllCounters(counters)
    }
    fullCounters
  }

  /**
   * Returns at once. The whole lifecycle runs on taskBatch.taskExecutionContext.
   */
  override def run(taskResult: concurrent.Promise[TaskResult]): Unit = {
    val runtimeTaskContext = RuntimeTaskContext(
      taskRunnerContext, taskSpec, taskAttemptId, taskRunner, this, runtimeTaskEnv)
    Future {
      // False only if an interrupt arrived while the task was still New. In that case nothing is
      // created.
      if (transitionToInitializing()) {
        var failed = false
        try {
          LOG.info(s"Initializing LogicalInput/Output/Processor for $taskAttemptId")
          logicalInputs = createLogicalInputs(runtimeTaskContext)
          logicalOutputs = createLogicalOutputs(runtimeTaskContext)
          // Must come after createLogicalInputs, because each group looks up its member inputs in
          // logicalInputs.
          mergedLogicalInputs = createMergedLogicalInputs(runtimeTaskContext)
          processor = getProcessor(runtimeTaskContext)

          val throwableFromInitializers = initializeLogicalInputOutput()
          // If the state left Initializing (an initializer failed or an interrupt arrived), the
          // initializer's throwable is rethrown when there is one. Otherwise a generic interrupt
          // exception is thrown, and either way the catch below handles it.
          if (!transitionToInitialized()) {
            throw throwableFromInitializers.getOrElse(new MR3Exception("RuntimeTask interrupted"))
          }

          LOG.info(s"Initializing Processor for $taskAttemptId")
          processor.initialize()
          // Released before transitionToRunning so that waiters see initialization done even if an
          // interrupt now prevents running.
          processorInitialized.countDown()
          if (transitionToRunning()) {
            LOG.info(s"Running Processor for $taskAttemptId")
            // Group inputs replace their member inputs here, so the processor sees a group name
            // rather than each vertex in it.
            val (frameworkLogicalInputs, frameworkLogicalOutputs) = getFrameworkLogicalInputsOutputs
            processor.run(frameworkLogicalInputs, frameworkLogicalOutputs)
          }
        } catch {
          case th: Throwable =>
            LOG.warn(s"Processor.initialize/run() fails: $taskAttemptId", th)
            failed = true
            // Releases waiters on failure too, so awaitProcessorInitialized() cannot hang after an
            // error in creation or initialization.
            processorInitialized.countDown()
            transitionToFailed(th)
            taskRunner.reportFailure(new MR3Exception(s"RuntimeTask failed: $taskAttemptId", th))
        }

        // Reached after success, failure or interrupt. From Failed or Interrupted the transition
        // leaves the state unchanged.
        transitionToClosing()
        LOG.info(s"Closing LogicalInput/Output for $taskAttemptId")
        if (processor != null) {
          // The guard means a close error is recorded only when nothing failed earlier. If the
          // processor was already failed, the error is only logged by closeProcessor().
          for (ex <- closeProcessor() if !failed) {
            failed = true
            transitionToFailed(ex)
            taskRunner.reportFailure(new MR3Exception(s"RuntimeTask failed: $taskAttemptId", ex))
          }
        }
        // A close failure after a successful run fails the attempt as a processor failure does.
        if (logicalInputs != null && logicalOutputs != null) {
          // If processor close failed just above, failed is now true and the inputs and outputs
          // are closed as aborted. Both maps must exist, so a creation error before logicalOutputs
          // was built skips closing the inputs too.
          for (ex <- closeLogicalInputOutput(aborted = failed) if !failed) {
            transitionToFailed(ex)
            taskRunner.reportFailure(new MR3Exception(s"RuntimeTask failed: $taskAttemptId", ex))
          }
        }
        if (mergedLogicalInputs != null) {
          mergedLogicalInputs.values.foreach(_.close())
        }
        // Has effect only from Closing. After a failure or interrupt the state stays Failed or
        // Interrupted.
        transitionToSucceeded()
        LOG.info(s"Completed RuntimeTask for $taskAttemptId")
      } else {
        LOG.info(s"RuntimeTask already interrupted: $taskAttemptId")
        processorInitialized.countDown()
      }
      // The promise is completed on every path, including failure, which reportFailure() above has
      // already sent.
      if (!taskResult.trySuccess(TaskResult(taskRunner))) {
        LOG.warn(s"TerminationChecker already removed TaskRunner: $taskAttemptId")
      }
    }(taskBatch.taskExecutionContext)
  }

  /**
   * Records the running thread. An Interrupted state here means interruptRuntimeTask() ran while
   * the task was New.
   */
  private def transitionToInitializing(): Boolean = stateLock.synchronized {
    taskState match {
      case New =>
        assert(runtimeTaskThread == null)
        taskState = Initializing
        runtimeTaskThread = Thread.currentThread()
        true

      case Interrupted =>
        false

      case _ =>
        assert(false)
        false
    }
  }

  /**
   * Failed means an initializer failed while the state was Initializing. Interrupted means an
   * interrupt arrived during initialization.
   */
  private def transitionToInitialized(): Boolean = stateLock.synchronized {
    taskState match {
      case Initializing =>
        taskState = Initialized
        true

      case Failed | Interrupted =>
        false

      case _ =>
        assert(false)
        false
    }
  }

  /**
   * Holding stateLock while starting the environment and the handler keeps an interrupt from
   * slipping between these steps and the state change.
   */
  private def transitionToRunning(): Boolean = stateLock.synchronized {
    taskState match {
      case Initialized =>
        runtimeTaskEnv.initialize()
        eventHandler.startHandler()
        taskState = Running
        true

      case Failed | Interrupted =>
        false

      case _ =>
        assert(false)
        false
    }
  }

  /**
   * After a failure or interrupt, the state is left as it is.
   */
  private def transitionToClosing(): Unit = stateLock.synchronized {
    taskState match {
      case Running =>
        taskState = Closing

      case Failed | Interrupted =>

      case _ =>
        assert(false)
    }
  }

  /**
   * Stops the event handler only on a clean finish. The Failed and Interrupted paths stop it
   * themselves.
   */
  private def transitionToSucceeded(): Unit = stateLock.synchronized {
    taskState match {
      case Closing =>
        eventHandler.stopHandler()
        taskState = Succeeded

      case Failed | Interrupted =>

      case _ =>
        assert(false)
    }
  }

  /**
   * Called from an initializer thread. In Initializing it marks the task Failed and throws, which
   * fails that initializer's future. If already Interrupted, it only logs and returns normally.
   */
  @throws[MR3Exception]
  private def transitionToFailedFromInitializing(inputOutputName: String, th: Throwable): Unit =
    stateLock.synchronized {
      taskState match {
        case Initializing =>
          val msg = s"Failed to initialize $inputOutputName"
          LOG.error(msg, th)
          taskState = Failed
          throw new MR3Exception(msg, th)

        case Interrupted =>
          LOG.warn(s"Already transitioned to $Interrupted: $taskAttemptId", th)

        case _ =>
          assert(false)
      }
    }

  /**
   * The handler is stopped only from Running or Closing, the states in which it was started. An
   * earlier Failed or Interrupted state is kept, and the new throwable is only logged.
   */
  private def transitionToFailed(th: Throwable): Unit = stateLock.synchronized {
    taskState match {
      case Initializing | Initialized =>
        LOG.error(s"RuntimeTask.run() in $taskState with $th")
        taskState = Failed

      case Running | Closing =>
        LOG.error(s"RuntimeTask.run() in $taskState with $th")
        eventHandler.stopHandler()
        taskState = Failed

      case Failed =>
        LOG.warn(s"Already transitioned to $Failed: $taskAttemptId, ignoring $th")

      case Interrupted =>
        LOG.warn(s"Already transitioned to $Interrupted: $taskAttemptId, ignoring $th")

      case _ =>
        assert(false)
    }
  }

  /**
   * Runs each input's and output's initialize() concurrently on a pool with one thread per spec,
   * then blocks until all finish or the combined future fails. The returned throwable is the
   * combined failure, if any.
   */
  @throws[InterruptedException]
  private def initializeLogicalInputOutput(): Option[Throwable] = {
    var throwableFromInitializers: Option[Throwable] = None
    // With no inputs and no outputs, no pool is created and None is returned.
    if (logicalInputs.nonEmpty || logicalOutputs.nonEmpty) {
      LOG.info(s"Initializing LogicalInput/Output for $taskAttemptId")

      val initializerExecutionContext: ExecutionContextExecutorService = Utils.newFixedThreadPool(
        taskSpec.inputSpecs.size + taskSpec.outputSpecs.size, "initializer", rethrow = true, Some(taskUgi))

      try {
        val initializers: Future[List[Unit]] = createInitializers(initializerExecutionContext)
        val latch = new CountDownLatch(1)
        initializers.foreach { ignored =>
          LOG.info(s"Initializers completed for $taskAttemptId")
          latch.countDown()
        }(initializerExecutionContext)
        initializers.failed.foreach { ex =>
          LOG.info(s"Initializers failed for $taskAttemptId", ex)
          // Written on a pool thread and read after latch.await(). The latch makes the write
          // visible to the waiting thread.
          if (throwableFromInitializers.isEmpty) {
            throwableFromInitializers = Some(ex)
          }
          latch.countDown()
        }(initializerExecutionContext)
        latch.await()
      } finally {
        assert(!initializerExecutionContext.isShutdown)
        // Runs after the await, whether initialization succeeded or failed, so no initializer
        // thread outlives this call.
        initializerExecutionContext.shutdownNow()
      }
    }
    throwableFromInitializers
  }

  private def createLogicalInputs(runtimeTaskContext: RuntimeTaskContext)
    : Map[String, (LogicalInput, LogicalInputSourceMetaData)] = {
    // The index is the spec's position in taskSpec.inputSpecs. Each input gets the counters of its
    // source vertex.
    taskSpec.inputSpecs.zipWithIndex.map { case (inputSpec, index) =>
      val metaData = LogicalInputSourceMetaData(inputSpec.srcVertexName)
      val logicalInput = MR3Runtime.env.getLogicalInput(
        runtimeTaskContext, countersMap(inputSpec.srcVertexName), inputSpec, index, metaData)
      inputSpec.srcVertexName -> (logicalInput, metaData)
    }.toMap
  }

  private def createLogicalOutputs(runtimeTaskContext: RuntimeTaskContext)
    : Map[String, (LogicalOutput, LogicalOutputSourceMetaData)] = {
    taskSpec.outputSpecs.zipWithIndex.map { case (outputSpec, index) =>
      val srcMetaData = LogicalOutputSourceMetaData(outputSpec.destVertexName)
      val logicalOutput = MR3Runtime.env.getLogicalOutput(
        runtimeTaskContext, countersMap(outputSpec.destVertexName), outputSpec, index, srcMetaData)
      outputSpec.destVertexName -> (logicalOutput, srcMetaData)
    }.toMap
  }

  private def createMergedLogicalInputs(runtimeTaskContext: RuntimeTaskContext)
    : Map[String, MergedLogicalInput] = {
    // Each group receives its member inputs in the order given by its vertexNames.
    taskSpec.vertexCommonTaskSpec.groupInputSpecs.map { gis =>
      gis.groupName ->
      MR3Runtime.env.getMergedLogicalInput(runtimeTaskContext, gis, gis.vertexNames.map(logicalInputs(_)._1))
    }.toMap
  }

  private def createInitializers(iec: ExecutionContextExecutorService): Future[List[Unit]] = {
    val inputInitializers = createInputInitializers(iec)
    val outputInitializers = createOutputInitializers(iec)
    // The combined future succeeds only if every input and output initializer succeeds.
    Future.sequence(inputInitializers ++ outputInitializers)(implicitly, iec)
  }

  @coop.plausible.nx.UncheckedExceptions
  private def createInputInitializers(iec: ExecutionContextExecutorService): List[Future[Unit]] = {
    val inputInitializers: List[Future[Unit]] = taskSpec.inputSpecs.map { inputSpec =>
      val inputName = inputSpec.srcVertexName
      val (logicalInput, eventMetaData) = logicalInputs(inputName)

      Future {
        handleInputOutputInitializers(inputName, {
          LOG.info(s"Initializing LogicalInput $inputName for $taskAttemptId")
          if (LOG.isDebugEnabled) {
            assert(Utils.getCurrentUser() == taskUgi)
          }
          // Events returned by initialize() are sent out immediately with this input's source
          // metadata.
          val userCodeEvents = logicalInput.initialize()
          sendEvents(userCodeEvents, eventMetaData)
        })
      }(iec)
    }
    inputInitializers
  }

  @coop.plausible.nx.UncheckedExceptions
  private def createOutputInitializers(iec: ExecutionContextExecutorService): List[Future[Unit]] = {
    val outputInitializers: List[Future[Unit]] = taskSpec.outputSpecs.map { outputSpec =>
      val outputName = outputSpec.destVertexName
      val (logicalOutput, eventMetaData) = logicalOutputs(outputName)

      Future {
        handleInputOutputInitializers(outputName, {
          LOG.info(s"Initializing LogicalOutput $outputName for $taskAttemptId")
          if (LOG.isDebugEnabled) {
            assert(Utils.getCurrentUser() == taskUgi)
          }
          val userCodeEvents = logicalOutput.initialize()
          sendEvents(userCodeEvents, eventMetaData)
        })
      }(iec)
    }
    outputInitializers
  }

  /**
   * Turns any error from action into a state change to Failed, and an exception unless the task
   * was already interrupted.
   */
  @throws[MR3Exception]
  private def handleInputOutputInitializers(inputOutputName: String, action: => Unit): Unit = {
    try {
      action
    } catch {
      case e: Throwable =>
        transitionToFailedFromInitializing(inputOutputName, e)
    }
  }

  private def getProcessor(runtimeTaskContext: RuntimeTaskContext): Processor = {
    MR3Runtime.env.getProcessor(runtimeTaskContext, countersMap(taskSpec.vertexCommonTaskSpec.vertexName))
  }

  private def getFrameworkLogicalInputsOutputs
    : (Map[String, FrameworkLogicalInput], Map[String, FrameworkLogicalOutput]) = {
    // Names of inputs that belong to a group. These are left out of the processor's direct inputs.
    val logicalInputsInMerged: List[String] = taskSpec.vertexCommonTaskSpec.groupInputSpecs.flatMap(_.vertexNames)

    val frameworkLogicalInputs: Map[String, FrameworkLogicalInput] = {
      val fromGroupInputSpecs: List[(String, MergedLogicalInput)] = taskSpec.vertexCommonTaskSpec.groupInputSpecs.map { gis =>
        (gis.groupName, mergedLogicalInputs(gis.groupName))
      }
      // Example: inputs A, B and C with a group G of A and B produce the map {G -> merged input, C
      // -> input C}.
      val fromInputSpecs: List[(String, LogicalInput)] = taskSpec.inputSpecs.map(_.srcVertexName)
        .filterNot(logicalInputsInMerged.contains)
        .map(inputName => (inputName, logicalInputs(inputName)._1))

      (fromGroupInputSpecs ++ fromInputSpecs).toMap
    }
    val frameworkLogicalOutputs: Map[String, FrameworkLogicalOutput] = taskSpec.outputSpecs
      .map(_.destVertexName).map(outputName => (outputName, logicalOutputs(outputName)._1)).toMap

    (frameworkLogicalInputs, frameworkLogicalOutputs)
  }

  /**
   * Returns the close exception instead of throwing, so the caller can still close the inputs and
   * outputs.
   */
  private def closeProcessor(): Option[Exception] = {
    LOG.info(s"Closing processor for $taskAttemptId")
    try {
      processor.close()
      None
    } catch {
      case ex: Exception =>
        LOG.warn("Processor.close() fails", ex)
        Some(ex)
    }
  }

  /**
   * Closes every input, then every output, even after an earlier close fails. When several fail,
   * the last exception is returned.
   */
  private def closeLogicalInputOutput(aborted: Boolean): Option[Exception] = {
    var result: Option[Exception] = None

    // Close Inputs
    for ((name, (input, metaData)) <- logicalInputs) {
      LOG.info(s"LogicalInput.close() on $name for $taskAttemptId")
      try {
        val userCodeEvents = input.close()
        // On an aborted run, events returned by close() are dropped.
        if (!aborted) {
          sendEvents(userCodeEvents, metaData)
        }
      } catch {
        case ex: Exception =>
          LOG.warn(s"LogicalInput.close() fails on $name", ex)
          result = Some(ex)
      }
    }

    // Close Outputs
    if (aborted) {
      // Signaled before closing the outputs, so events they send out of band are blocked, as the
      // log states.
      LOG.warn("Block all Events sent out of band by LogicalOutput")
      taskRunner.setSignaledFatalError()
    }
    for ((name, (output, metaData)) <- logicalOutputs) {
      LOG.info(s"LogicalOutput.close() on $name for $taskAttemptId")
      try {
        val userCodeEvents = output.close()
        if (!aborted) {
          sendEvents(userCodeEvents, metaData)
        }
      } catch {
        case ex: Exception =>
          LOG.warn(s"LogicalOutput.close() fails on $name", ex)
          result = Some(ex)
      }
    }
    result
  }

  def handleUserCodeMessages(messages: Iterable[Message[UserCodeEvent, DestMetaData]]): Unit = {
    eventHandler.handle(messages)
  }

  override def handleProcessorEvent(event: EventToProcessor): Unit = {
    // Processor events use the same handler as incoming messages, so they are delivered only while
    // it runs.
    eventHandler.handle(Iterable(new Message(event, ToProcessorMetaData)))
  }

  /**
   * An empty list sends nothing to the TaskRunner.
   */
  private def sendEvents(events: List[UserCodeEvent], eventMetaData: RuntimeTaskSourceMetaData): Unit = {
    if (events.nonEmpty) {
      taskRunner.addUserCodeMessages(events, eventMetaData)
    }
  }

  /**
   * The effect depends on the state under stateLock. A New task is only marked Interrupted, so
   * run() skips everything. Later live states abort the input tracker and the processor.
   */
  def interruptRuntimeTask(): Unit = {
    LOG.info(s"Interrupting RuntimeTask for $taskAttemptId")
    stateLock.synchronized {
      taskState match {
        case New =>
          assert(runtimeTaskThread == null)
          taskState = Interrupted

        case Initializing | Initialized =>
          interruptRuntimeTaskThread()

        case Running | Closing =>
          eventHandler.stopHandler()
          interruptRuntimeTaskThread()

        // After completion there is nothing to abort. Only the thread reference is dropped, and
        // the state stays Succeeded or Failed.
        case Succeeded | Failed =>
          runtimeTaskThread = null

        // A second interrupt is not expected.
        case Interrupted =>
          assert(false)
      }
    }
  }

  /**
   * Sets taskState without taking stateLock itself. Both callers hold it. Processor is null if the
   * interrupt came before getProcessor().
   */
  private def interruptRuntimeTaskThread(): Unit = {
    inputReadyTracker.abort()
    if (processor != null) {
      processor.abort(runtimeTaskThread)
    }
    taskState = Interrupted
  }

  /**
   * Releases runtimeTaskEnv. It is separate from run(), which never closes the environment.
   */
  def cleanup(): Unit = {
    LOG.info(s"Cleaning up RuntimeTask for $taskAttemptId")
    runtimeTaskEnv.close()
  }
}
