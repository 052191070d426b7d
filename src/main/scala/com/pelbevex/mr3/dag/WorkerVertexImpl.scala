/*
 * Drives one worker vertex of a DAG through its life, from New to Succeeded, Failed or Killed.
 * Every event goes through handle, which only updates counters, neighbour sets and pending
 * buffers. progress then takes every transition those facts allow, and postProcessStateTransition
 * reports a final state exactly once to the DAG, the task scheduler and the neighbouring vertices.
 * Input that arrives too early is buffered and replayed later: events for a VertexManager not yet
 * created, schedule requests before Running, route events before the tasks exist. Tasks are
 * created lazily under tasksLock once numTasks is final, while numTasks, counters and spec updates
 * are guarded by handleLock.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.{AppContext, MR3Runtime}
import com.pelbevex.mr3.api.{DAGID, EventFromVertexManagerToLogicalInput, EventToInputInitializer, EventToProcessor, EventToVertexManager, TaskAttemptID, TaskID, VertexID}
import com.pelbevex.mr3.api.client.VertexState
import com.pelbevex.mr3.api.client.VertexState.VertexState
import com.pelbevex.mr3.api.common.{AMVertexManagerException, MR3Conf, RootInputMetaData, RuntimeTaskSourceMetaData, ToProcessorMetaData}
import com.pelbevex.mr3.api.dag._
import com.pelbevex.mr3.api.worker.{GroupInputSpec, OutputSpec, TaskSpec, VertexCommonTaskSpec}
import com.pelbevex.mr3.common.{Message, Utils}
import com.pelbevex.mr3.scheduler.{ContainerLocationProvider, TaskSchedulerEventTaskAttemptLaunchRequest, TaskSchedulerEventWorkerVertexDestComplete, TaskSchedulerEventWorkerVertexFinished, TaskSchedulerEventWorkerVertexFinishedScheduling, TaskSchedulerEventWorkerVertexSourceComplete}
import org.apache.tez.common.counters.TezCounters

import scala.collection.{immutable, mutable}
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success}

/**
 * Life of a WorkerVertex:
 *  New -> Initializing once every input vertex has sent VertexEventInitialize (a root gets one from
 *  the DAG): the VertexManager, the output committers and the root input initializers are created.
 *  Initializing -> Inited once the root inputs are initialized and the number of tasks is known.
 *  A vertex whose number of tasks is known sends VertexEventDefined to its input vertices; an Inited
 *  vertex then builds the edge to each such output vertex and sends it VertexEventStable.
 *  Inited -> Ready -> Running once Defined is received from every output and Stable from every input.
 *  Running -> Committing/Succeeded once all tasks have succeeded and every output vertex has
 *  succeeded, so that a consumer can still ask for a rerun of a task until then.
 */
private[dag] abstract class WorkerVertexImpl(
    vertexId: VertexID,
    seed: WorkerVertexSeed,
    appContext: AppContext,
    dag: DAG,
    containerGroup: ContainerGroup,
    commitVertexOutputs: Boolean,
    val groupInputSpecs: List[GroupInputSpec])
  extends BaseVertex[WorkerVertexManagerEvent](
    vertexId, seed, appContext, dag, containerGroup, commitVertexOutputs, groupInputSpecs)
  with WorkerVertex {

  import Vertex.LOG
  import VertexState._

  // read once: each RootInput caches its InputSpecs
  override val rootInputDescriptors: immutable.Map[String, RootInput] = seed.rootInputDescriptors
  private[this] val leafOutputDescriptors: immutable.Map[String, LeafOutput] = seed.leafOutputDescriptors
  private[this] val seedTaskLocationHints: Array[TaskLocationHintHostRack] = seed.taskLocationHints
  /**
   * Volatile so that priority sees the latest updatePriority without taking a lock.
   */
  @volatile private[this] var currentPriority: Int = seed.priority

  override def taskEventDispatcher: TaskEventDispatcher = containerGroup.taskEventDispatcher

  /**
   * The container group's default context, but stamped with this DAG's id, user identity and user
   * name.
   */
  override val defaultContainerContext: ContainerContext = containerGroup.defaultContainerContext.copy(
    dagId = dag.dagId, dagUgi = dag.dagUgi, dagUserName = dag.userName)

  //-------------------------------------------------------------------------------------------------
  // Vertices and edges

  private[this] var inputs: immutable.Map[WorkerVertex, Edge] = immutable.Map.empty
  private[this] var outputs: immutable.Map[WorkerVertex, Edge] = immutable.Map.empty
  /**
   * Names of leaf outputs committed at group level; getUnsharedOutputCommitters leaves them out.
   */
  private[this] val sharedOutputs = mutable.Set.empty[String]

  private[dag] def inputVertices: immutable.Map[WorkerVertex, Edge] = inputs
  private[dag] def outputVertices: immutable.Map[WorkerVertex, Edge] = outputs

  /**
   * Each edge learns its endpoints (src, this) before the map is stored.
   */
  def setInputVertices(inputVertices: Map[WorkerVertex, Edge]): Unit = {
    inputVertices.foreach { case (src, edge) => edge.setSrcDestVertex(src, this) }
    inputs = inputVertices.toMap
  }

  def setOutputVertices(outputVertices: Map[WorkerVertex, Edge]): Unit = {
    outputVertices.foreach { case (dest, edge) => edge.setSrcDestVertex(this, dest) }
    outputs = outputVertices.toMap
  }

  def addSharedOutputs(outputNames: List[String]): Unit = sharedOutputs ++= outputNames

  def inputVerticesCount: Int = inputs.size

  def priority: Int = currentPriority

  private[dag] def updatePriority(newPriority: Int): Unit = currentPriority = newPriority

  private[dag] def hasUniqueOneToOneInputEdge: Boolean =
    // True only with exactly one input whose edge is one-to-one; the edge's initial property
    // stands in until a property is set.
    inputs.size == 1 && edgeProperty(inputs.head._2).dataMovementType == EdgeMovementOneToOne

  // read only after DAGImpl has connected all the vertices
  lazy val allAncestorVertexIds: Set[VertexID] =
    // Recursive union over the inputs of their own ancestors plus themselves. For A -> B -> C, C
    // gets B's set {A} plus B, giving {A, B}; a root gets the empty set. Being lazy, it is frozen
    // at first read.
    inputs.keys.flatMap(v => v.allAncestorVertexIds + v.vertexId).toSet

  lazy val allDescendentVertexIds: Set[VertexID] =
    outputs.keys.flatMap(v => v.allDescendentVertexIds + v.vertexId).toSet

  /**
   * True once every task has succeeded, even while the vertex still waits for its output vertices
   * before committing.
   */
  private[dag] def isClosing: Boolean = allTasksSucceeded

  private def edgeProperty(edge: Edge): EdgeProperty = Option(edge.getEdgeProperty).getOrElse(edge.initEdgeProperty)

  /**
   * Map.apply throws if the named vertex is not an input of this one.
   */
  private def inputEdge(srcVertexName: String): Edge = inputs(dag.getVertex(srcVertexName))

  //-------------------------------------------------------------------------------------------------
  // Tasks

  /** Created once numTasks is final, on the first need (scheduling, reconfiguration, events). */
  private[this] var tasks: Array[WorkerTask] = _

  /**
   * Returns a snapshot list, or Nil before ensureTasks has run.
   */
  override protected def getTasks: Iterable[WorkerTask] = tasksLock.read {
    if (tasks == null) Nil else tasks.toList
  }

  /**
   * Requires the tasks to exist already, through ensureTasks.
   */
  override def getTask(taskIndex: Int): WorkerTask = tasksLock.read(tasks(taskIndex))

  def getTaskWithoutLock(taskIndex: Int): WorkerTask = tasks(taskIndex)

  private def tasksCreated: Boolean = tasksLock.read(tasks != null)

  /**
   * Idempotent under the write lock: the first call creates one WorkerTask per index 0 until
   * numTasks, and later calls do nothing. numTasks must already be known (non-negative).
   */
  private def ensureTasks(): Unit = tasksLock.write {
    if (tasks == null) {
      assert(numTasks >= 0, s"$vertexId $numTasks")
      tasks = Array.tabulate(numTasks)(WorkerTask(vertexId, _, appContext, this))
    }
  }

  private def sendToTask(taskIndex: Int, event: WorkerTaskEvent): Unit =
    taskEventDispatcher.dispatch(getTask(taskIndex), event)

  //-------------------------------------------------------------------------------------------------
  // WorkerVertexRuntime

  @volatile private[this] var initialNumTasksInDefined: Int = Vertex.unknownNumTasks
  /**
   * Per-task hints from the VertexManager; taskLocationHint prefers them over the seed's hints.
   */
  private[this] var vertexLocationHint: Option[Array[TaskLocationHint]] = None
  /**
   * Per root input name; scheduleTasks reads the number of physical inputs from these, and later
   * updates overwrite earlier ones for the same name.
   */
  private[this] val rootInputSpecUpdates = mutable.Map.empty[String, InputSpecUpdate]

  def getInitialNumTasksInDefined: Int = initialNumTasksInDefined

  def dagInputExecutionContext: ExecutionContextExecutorService = dag.inputExecutionContext

  def dagId: DAGID = dag.dagId

  def dagName: String = dag.name

  def dagConf: MR3Conf = dag.dagConf

  def getInputVertexEdgeProperties: Map[String, EdgeProperty] =
    inputs.map { case (v, e) => (v.seedName, edgeProperty(e)) }

  def getOutputVertexEdgeProperties: Map[String, EdgeProperty] =
    outputs.map { case (v, e) => (v.seedName, edgeProperty(e)) }

  def registerForVertexStateUpdates(
      vertexName: String, updates: Set[VertexStateUpdate], listener: VertexStateUpdateListener): Unit =
    dag.stateUpdateNotifier.registerForVertexStateUpdates(vertexName, updates, listener)

  /**
   * All four public reconfigure variants funnel into reconfigure, passing empty maps for the parts
   * they do not change.
   */
  def reconfigureVertexWithSourceEdgePropertyInputSpecUpdate(parallelism: Int,
      vertexLocationHint: Option[VertexLocationHint], sourceEdgeProperties: Map[String, EdgeProperty],
      newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit =
    reconfigure(parallelism, vertexLocationHint, sourceEdgeProperties, Map.empty, newInputSpecUpdates)

  def reconfigureVertexWithSourceEdgeProperty(parallelism: Int,
      vertexLocationHint: Option[VertexLocationHint], sourceEdgeProperties: Map[String, EdgeProperty]): Unit =
    reconfigure(parallelism, vertexLocationHint, sourceEdgeProperties, Map.empty, Map.empty)

  def reconfigureVertexWithInputSpecUpdate(parallelism: Int,
      vertexLocationHint: Option[VertexLocationHint], newInputSpecUpdates: Map[String, InputSpecUpdate]): Unit =
    reconfigure(parallelism, vertexLocationHint, Map.empty, Map.empty, newInputSpecUpdates)

  def reconfigureVertexWithSourceEdgeManagerPluginDescriptor(parallelism: Int,
      vertexLocationHint: Option[VertexLocationHint], sourceEdgeManagers: Map[String, EdgeManagerPluginDescriptor],
      newRootInputSpecUpdates: Map[String, InputSpecUpdate]): Unit =
    reconfigure(parallelism, vertexLocationHint, Map.empty, sourceEdgeManagers, newRootInputSpecUpdates)

  /** Called by the VertexManager before the tasks are created; edges take the new number of tasks. */
  private def reconfigure(parallelism: Int, locationHint: Option[VertexLocationHint],
      edgeProperties: Map[String, EdgeProperty], edgeManagers: Map[String, EdgeManagerPluginDescriptor],
      inputSpecUpdates: Map[String, InputSpecUpdate]): Unit = {
    val oldParallelism = numTasks
    // Once tasks exist the parallelism is fixed, so a later call may only repeat the same value.
    assert(!tasksCreated || parallelism == oldParallelism, s"$vertexId $parallelism $oldParallelism")
    LOG.info(s"Reconfiguring $logIdentifier: $oldParallelism -> $parallelism")

    handleLock.write { numTasks = parallelism }
    locationHint.foreach(setVertexLocationHint)
    // Properties and edge managers are keyed by source vertex name and set on the matching input
    // edge.
    edgeProperties.foreach { case (srcName, property) => inputEdge(srcName).setEdgeProperty(property) }
    edgeManagers.foreach { case (srcName, descriptor) => inputEdge(srcName).setEdgeManager(descriptor) }
    handleLock.write { rootInputSpecUpdates ++= inputSpecUpdates }
    // Creates the tasks with the new count, so after this call canReduceParallelism is false.
    ensureTasks()

    // Listeners hear only of real changes, e.g. 10 -> 4 sends (4, 10), while 4 -> 4 sends nothing.
    if (parallelism != oldParallelism) {
      dag.stateUpdateNotifier.handle(VertexStateUpdateParallelismUpdatedEvent(
        seedName, VertexStateUpdateParallelismUpdated, parallelism, oldParallelism))
    }
    // wakes up the handler, which acts on the new number of tasks
    handle(VertexEventScheduleTasks(Nil))
  }

  def scheduleTasksWithLocationHints(taskWithLocationHints: List[TaskWithLocationHint]): Unit =
    handle(VertexEventScheduleTasks(taskWithLocationHints))

  def setVertexLocationHint(vertexLocationHint: VertexLocationHint): Unit =
    handleLock.write { this.vertexLocationHint = Some(vertexLocationHint.taskLocationHints) }

  def sendEventFromVertexManagerToLogicalInput(
      events: Iterable[EventFromVertexManagerToLogicalInput], inputName: String): Unit =
    handle(VertexEventRegisterEventFromVertexManagerToLogicalInput(
      events.map(new Message(_, RootInputMetaData(inputName)))))

  def sendEventToProcessor(events: Iterable[EventToProcessor], taskIndex: Int): Unit =
    handle(VertexEventRegisterEventToProcessor(events, taskIndex))

  /**
   * Synchronized on extraCounters so that concurrent additions do not interleave.
   */
  def addCounters(tezCounters: TezCounters): Unit =
    extraCounters.synchronized { extraCounters.incrAllCounters(tezCounters) }

  /**
   * Matches the assert in reconfigure: the parallelism may change only before the tasks are
   * created.
   */
  def canReduceParallelism: Boolean = !tasksCreated

  def hasOneToOneOutputEdge: Boolean =
    outputs.values.exists(edgeProperty(_).dataMovementType == EdgeMovementOneToOne)

  def containerLocationProvider: ContainerLocationProvider =
    containerGroup.taskScheduler.containerViewGroup.containerViewStack

  //-------------------------------------------------------------------------------------------------
  // Output committers

  private[this] var outputCommitters: Map[String, OutputCommitter] = Map.empty

  def getSharedOutputCommitters(groupName: String, outputNames: List[String]): List[(String, OutputCommitter)] =
    // Outputs without a committer are skipped, and log names take the group prefix, e.g. group g
    // and output o give "g:o".
    outputNames.flatMap(n => outputCommitters.get(n).map((s"$groupName:$n", _)))

  def getUnsharedOutputCommitters: List[(String, OutputCommitter)] =
    outputCommitters.toList.filterNot(c => sharedOutputs.contains(c._1)).map { case (n, c) => (s"$seedName:$n", c) }

  /** @return Committing if commits run asynchronously, Succeeded if there is nothing to commit. */
  private def commitOutputs(): VertexState = {
    // With commitVertexOutputs off or no unshared committers, the vertex succeeds at once.
    // Otherwise all commits run in parallel as Futures on the DAG's execution context. The
    // combined result comes back as an event through handle, so the state change happens in the
    // handler and not on a pool thread. Any commit that throws fails the whole commit.
    val committers = if (commitVertexOutputs) getUnsharedOutputCommitters else Nil
    if (committers.isEmpty) {
      Succeeded
    } else {
      implicit val executionContext: ExecutionContextExecutorService = dag.executionContext
      Future.sequence(committers.map { case (logName, committer) =>
        Future { LOG.info(s"Committing output: $logName"); committer.commitOutput() }
      }).onComplete {
        case Success(_) => handle(VertexEventCommitSucceeded)
        case Failure(th) => handle(VertexEventCommitFailed(th))
      }
      Committing
    }
  }

  /**
   * Each abort failure is logged and swallowed, so the remaining committers are still aborted.
   */
  private def abortOutputs(): Unit = if (commitVertexOutputs) {
    getUnsharedOutputCommitters.foreach { case (logName, committer) =>
      try committer.abortOutput() catch {
        case e: Throwable => LOG.error(s"Failed to abort output $logName", e)
      }
    }
  }

  //-------------------------------------------------------------------------------------------------
  // State machine

  private[this] var rootInputInitializerManager: RootInputInitializerManager = _
  /**
   * Set when no root input initializer exists, or when the initializer manager is stopped.
   */
  private[this] var rootInputsDone = false
  /**
   * Output vertices that have sent VertexEventDefined; setUpOutputEdges serves only these.
   */
  private[this] val definedOutputs = mutable.Set.empty[VertexID]
  private[this] val stableSentOutputs = mutable.Set.empty[VertexID]
  /**
   * Set once in progress and not cleared when a success is undone.
   */
  private[this] var allTasksSucceeded = false
  private[this] val succeededSources = mutable.Set.empty[VertexID]
  private[this] val succeededDests = mutable.Set.empty[VertexID]
  /**
   * Makes sure final-state reporting happens only once.
   */
  private[this] var completed = false

  /**
   * Source attempts that succeeded before Running, prepended per source name; progress reverses
   * them to arrival order for VertexManagerEventOnVertexReady.
   */
  private[this] val completedSourceTasks = mutable.Map.empty[String, List[TaskAttemptID]]
  /**
   * Filled only while New; initialize replays the buffer and then sets it to null.
   */
  private[this] var pendingEventsToVertexManager =
    new mutable.ListBuffer[(Iterable[EventToVertexManager], Option[(String, TaskAttemptID)])]
  private[this] val pendingScheduleTasks = new mutable.ListBuffer[TaskWithLocationHint]
  /**
   * Held until the vertex runs (or is terminating or stopping) and its tasks exist; progress then
   * routes them.
   */
  private[this] val pendingRouteEvents = new mutable.ListBuffer[VertexEventHandleRouteUserCodeEvent]

  /**
   * Used for the average in checkConcurrentRun; an undone success removes its entry.
   */
  private[this] val succeededTaskDurations = mutable.Map.empty[TaskID, Duration]
  /**
   * At most one concurrent-run request per attempt.
   */
  private[this] val concurrentRunRequested = mutable.Set.empty[TaskAttemptID]

  private def isFinal(state: VertexState): Boolean = state == Succeeded || state == Failed || state == Killed

  /**
   * Each branch only records the event; the progress call after the match turns the accumulated
   * facts into transitions.
   */
  override def handle(event: VertexEvent): Unit = {
    val curState = getState
    // BaseVertex asserts that no event reaches a Killed vertex
    if (curState == Killed) {
      return
    }

    event match {
      case VertexEventInitialize(distance) =>
        numInitEvents += 1
        // The deepest input wins: inputs at distances 1 and 3 give 3, and outputs later receive 4.
        distanceFromRoot = math.max(distanceFromRoot, distance)
        // an input sends Initialize once its number of tasks is final, which a unique 1-1 output inherits
        if (numTasks == Vertex.unknownNumTasks && hasUniqueOneToOneInputEdge) {
          // Inherits the sole input's number of tasks.
          handleLock.write { numTasks = inputs.head._1.getNumTasks }
        }

      case VertexEventKillRequest =>
        killRequest(curState)

      case VertexEventDefined(dependentVertexId) =>
        definedOutputs += dependentVertexId

      case VertexEventStable(_) =>
        numStartEvents += 1

      case VertexEventRootInputInitialized(inputName, events) if curState == Initializing =>
        vertexManager.handle(VertexManagerEventRootInputInitialized(
          inputName, rootInputDescriptors(inputName).inputDescriptor, events))
        // Once the manager returns true, it is shut down and rootInputsDone is set, which lets
        // progress move to Inited.
        if (rootInputInitializerManager.acknowledgeRootInputInitialized(inputName)) {
          stopRootInputInitializerManager()
        }

      case VertexEventRootInputFailed(inputName, cause) if curState == Initializing =>
        setDiagnostic(s"Root input $inputName failed in $seedName", Some(cause))
        moveTo(Failed)

      // Root input results outside Initializing are logged and dropped.
      case _: VertexEventRootInputInitialized | _: VertexEventRootInputFailed =>
        LOG.info(s"$logIdentifier ignores $event in $curState")

      case e: VertexEventHandleSourceUserCodeEvent =>
        // Initializer events reach the root input manager only while initializers may still run;
        // the rest go to the VertexManager together with their source.
        val (initializerMessages, vmMessages) = e.messages.partition(_.event.isInstanceOf[EventToInputInitializer])
        if (initializerMessages.nonEmpty && rootInputInitializerManager != null && !rootInputsDone) {
          rootInputInitializerManager.handleInputInitializerMessages(e.srcTaskAttemptId, initializerMessages.toList
            .asInstanceOf[List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]]])
        }
        if (vmMessages.nonEmpty) {
          handleEventToVertexManager(curState, vmMessages.map(_.event.asInstanceOf[EventToVertexManager]),
            Some((e.srcVertexName, e.srcTaskAttemptId)))
        }

      case e: VertexEventHandleEventToVertexManager =>
        handleEventToVertexManager(curState, e.userCodeEvents, None)

      case e: VertexEventHandleRouteUserCodeEvent =>
        if (!isFinal(curState)) pendingRouteEvents += e

      case e: VertexEventSourceTaskSucceeded =>
        // While the vertex runs, completions reach the VertexManager at once; before that they are
        // saved for OnVertexReady, and in a final state they are dropped.
        if (curState == Running || curState == Terminating || curState == Stopping) {
          vertexManager.handle(VertexManagerEventSourceTaskCompleted(e.srcVertexName, e.srcTaskAttemptId))
        } else if (!isFinal(curState)) {
          completedSourceTasks(e.srcVertexName) = e.srcTaskAttemptId :: completedSourceTasks.getOrElse(e.srcVertexName, Nil)
        }

      case VertexEventSourceVertexSucceeded(srcVertexId) =>
        // sent only once: the TaskAttemptQueue asserts it
        if (succeededSources.add(srcVertexId) && succeededSources.size == inputs.size) {
          containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexSourceComplete(vertexId))
        }

      case VertexEventDestVertexSucceeded(destVertexId) =>
        // Sent to the scheduler only when the DAG configuration asks for destination-complete
        // notices.
        if (succeededDests.add(destVertexId) && succeededDests.size == outputs.size &&
            dagConf.getNotifyDestinationVertexComplete) {
          containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexDestComplete(vertexId))
        }

      case VertexEventOutputVertexClosing(outputVertexId) =>
        LOG.debug(s"$logIdentifier: output vertex $outputVertexId closing")

      case VertexEventScheduleTasks(taskWithLocationHints) =>
        // Running schedules now; an earlier state buffers the request until Running; Terminating,
        // Stopping and final states drop it.
        if (curState == Running) {
          scheduleTasks(taskWithLocationHints)
        } else if (!isFinal(curState) && curState != Terminating && curState != Stopping) {
          pendingScheduleTasks ++= taskWithLocationHints
        }

      case VertexEventLaunchedAllTasks(_) =>
        containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexFinishedScheduling(vertexId))

      case VertexEventTaskSucceeded(taskId, taskAttemptId, report, duration) =>
        countTask(report, 1, 0, 0, 1)
        handleLock.write { succeededTaskDurations(taskId) = duration }
        if (curState == Running) {
          // Outputs hear of the success only while this vertex is Running.
          outputs.keys.foreach(_.handle(VertexEventSourceTaskSucceeded(seedName, taskAttemptId)))
        }

      case VertexEventTaskFailed(taskId, report, diag) =>
        countTask(report, 0, 1, 0, 1)
        setDiagnostic(s"Task $taskId failed: ${diag.mkString(", ")}", None)
        if (curState == Running) {
          // transitionToTerminating yields Terminating while tasks are unfinished, or Failed at
          // once.
          moveTo(transitionToTerminating())
        }

      case VertexEventTaskKilled(_, report, _) =>
        countTask(report, 0, 0, 1, 1)

      case VertexEventUndoTaskSucceeded(taskId, prevReport) =>
        // Reverses a prior success with that success's report: a report with 2 succeeded attempts
        // lowers the finished and succeeded task counts by 1 and the succeeded-attempt count by 2.
        countTask(prevReport, -1, 0, 0, -1)
        handleLock.write { succeededTaskDurations -= taskId }

      case VertexEventTaskProgress(taskAttemptId, duration) =>
        if (curState == Running) checkConcurrentRun(taskAttemptId, duration)

      case e: VertexEventInvalidateTaskAttemptOutput =>
        if (!isFinal(curState)) {
          // inputName is the name of the source vertex
          val srcVertex = dag.getVertex(e.inputName)
          val edge = inputs(srcVertex)
          // The edge maps the consumer's task and input index back to the producing task, every
          // task here drops its copy of that output, and the source vertex is asked to rerun the
          // task.
          val srcTaskIndex = edge.getSrcTaskIndex(e.destTaskIndex, e.destInputIndex)
          getTasks.foreach(_.invalidateTaskAttemptOutput(edge, e.inputName, srcTaskIndex, e.version))
          srcVertex.handle(VertexEventTaskRerunRequest(srcTaskIndex, e.version))
        }

      case VertexEventTaskRerunRequest(taskIndex, taskAttemptIdIdToKill) =>
        // Rerun requests are acted on only while Running and after the tasks exist.
        if (curState == Running && tasksCreated) {
          sendToTask(taskIndex, WorkerTaskEventRerunRequest(taskAttemptIdIdToKill))
        }

      case VertexEventCommitSucceeded =>
        moveTo(Succeeded)

      case VertexEventCommitFailed(cause) =>
        setDiagnostic(s"Commit failed on $seedName", Some(cause))
        moveTo(Failed)

      case e: VertexEventRegisterEventFromVertexManagerToLogicalInput =>
        // Tasks are created first, since these events may arrive before any task has been
        // scheduled.
        ensureTasks()
        e.messages.groupBy(_.event.destTaskIndex).foreach { case (taskIndex, messages) =>
          getTask(taskIndex).registerEventFromVertexManagerToLogicalInput(messages)
        }

      case VertexEventRegisterEventToProcessor(events, taskIndex) =>
        ensureTasks()
        getTask(taskIndex).registerEventToProcessor(events.map(new Message(_, ToProcessorMetaData)))

      // User code events outside Running, Terminating or Stopping are dropped; in those states
      // they fall through to BaseVertex.
      case _: VertexEventDispatchUserCodeEvent
          if !(curState == Running || curState == Terminating || curState == Stopping) =>
        LOG.warn(s"$logIdentifier ignores user code events in $curState")

      case _ =>
        super.handle(event)
    }

    // Runs after every event, so a single event can trigger several transitions; the
    // post-processing compares the state from before the event with the state after.
    progress()
    postProcessStateTransition(curState, getState)
  }

  private def handleEventToVertexManager(curState: VertexState,
      userCodeEvents: Iterable[EventToVertexManager], src: Option[(String, TaskAttemptID)]): Unit = {
    // New buffers the events; after initialize, a null manager (initialization failed) or a final
    // state drops them.
    if (curState == New) {
      // delay until vertexManager is created
      pendingEventsToVertexManager += ((userCodeEvents, src))
    } else if (vertexManager != null && !isFinal(curState)) {
      vertexManager.handle(VertexManagerEventUserCodeEventReceived(userCodeEvents, src))
    }
  }

  /**
   * sign is 1 to count a finished task and -1 to undo one; attempt counts are scaled by it.
   */
  private def countTask(report: TaskFinalReport, succeeded: Int, failed: Int, killed: Int, sign: Int): Unit = {
    handleLock.write {
      numFinishedTasks += sign
      numSucceededTasks += succeeded
      numFailedTasks += failed
      numKilledTasks += killed
      numSucceededAttempts += sign * report.numSucceededAttempts
      numFailedTaskAttempts += sign * report.numFailedAttempts
      numKilledTaskAttempts += sign * report.numKilledAttempts
    }
  }

  private def numCreatedTasks: Int = tasksLock.read(if (tasks == null) 0 else tasks.length)

  private def killRequest(curState: VertexState): Unit = curState match {
    // No task runs before Running, so those states go straight to Killed; Running waits in
    // Stopping for its tasks.
    case New | Initializing | Inited | Ready =>
      moveTo(Killed)
    case Running =>
      moveTo(killTasks(Stopping, Killed))
    case _ =>
      // Committing, Terminating, Stopping and final states do not change
  }

  /** Kills the unfinished tasks: returns ifRunning if any task remains unfinished, else ifNone. */
  private def killTasks(ifRunning: VertexState, ifNone: VertexState): VertexState = {
    // Compares finished with created tasks, so with no tasks created (0 == 0) it returns ifNone at
    // once; otherwise it sends a kill request to every created task.
    if (numFinishedTasks == numCreatedTasks) {
      ifNone
    } else {
      getTasks.foreach(taskEventDispatcher.dispatch(_, WorkerTaskEventKillRequest))
      ifRunning
    }
  }

  override protected def transitionToTerminating(): VertexState = {
    assert(getState == Running, s"$vertexId $getState")
    killTasks(Terminating, Failed)
  }

  private def checkConcurrentRun(taskAttemptId: TaskAttemptID, duration: Duration): Unit = {
    // the cheap tests first: this runs on every progress report of a running attempt
    if (!concurrentRunRequested.contains(taskAttemptId) && duration > dag.taskConcurrentRunMinThreshold) {
      val durations = handleLock.read(succeededTaskDurations.values.toList)
      // Lazy so that reduce, which throws on an empty list, runs only after the nonEmpty test
      // passes.
      lazy val average = durations.reduce(_ + _) / durations.size
      // Needs enough succeeded tasks and a slow enough attempt: with 20 tasks and 50 percent, 10
      // successes are needed; with an average of 60s and a multiplier of 2, only an attempt
      // running longer than 120s gets the request.
      if (durations.nonEmpty && durations.size * 100 >= dag.taskConcurrentRunThresholdPercent * numTasks &&
          duration > average * dag.taskConcurrentRunMultiplier) {
        LOG.info(s"Requesting a concurrent run for $taskAttemptId: $duration, average = $average")
        concurrentRunRequested += taskAttemptId
        sendToTask(taskAttemptId.taskId.id, WorkerTaskEventConcurrentRunRequest)
      }
    }
  }

  /**
   * Allowed moves; moveTo asserts every transition against these.
   */
  private[this] val stateRules: Seq[Vertex.stateTransition.StateRule] = Seq(
    New -> Seq(Initializing, Killed),
    Initializing -> Seq(Inited, Failed, Killed),
    Inited -> Seq(Ready, Failed, Killed),
    Ready -> Seq(Running, Failed, Killed),
    Running -> Seq(Committing, Succeeded, Terminating, Stopping, Failed, Killed),
    Committing -> Seq(Succeeded, Failed),
    Terminating -> Seq(Failed),
    Stopping -> Seq(Killed))

  private def moveTo(newState: VertexState): Unit = {
    val curState = getState
    assert(Vertex.stateTransition.transition(curState, newState)(stateRules), s"$vertexId $curState $newState")
    setState(curState, newState)
    if (curState != newState) {
      LOG.info(s"Vertex $seedName transitions from $curState to $newState, numTasks = $numTasks")
    }
  }

  private def notifyStateUpdate(update: VertexStateUpdate): Unit =
    dag.stateUpdateNotifier.handle(VertexStateUpdateTransitionEvent(seedName, update))

  /** Takes every step that the events received so far allow. */
  private def progress(): Unit = {
    // Defined goes to the inputs once: after an Initialize, with numTasks known, and when every
    // input edge accepts that count.
    if (initialNumTasksInDefined == Vertex.unknownNumTasks && numInitEvents > 0 &&
        numTasks != Vertex.unknownNumTasks && inputs.values.forall(_.canSendDefinedToRequisite(numTasks))) {
      initialNumTasksInDefined = numTasks
      inputs.keys.foreach(_.handle(VertexEventDefined(vertexId)))
    }

    // A root has no inputs and so needs one Initialize: max(0, 1) = 1.
    if (getState == New && numInitEvents == math.max(inputs.size, 1)) {
      moveTo(Initializing)
      notifyStateUpdate(VertexStateUpdateInitializing)
      initialize()
    }

    // With no root initializers and numTasks already known, one progress call can go New ->
    // Initializing -> Inited, since initialize sets rootInputsDone.
    if (getState == Initializing && rootInputsDone && numTasks != Vertex.unknownNumTasks) {
      moveTo(Inited)
      sendDagHistoryEvent(Inited, appContext.clock.getTime, None)
      notifyStateUpdate(VertexStateUpdateConfigured)
      outputs.keys.foreach(_.handle(VertexEventInitialize(distanceFromRoot + 1)))
    }

    if (getState == Inited || getState == Ready || getState == Running) {
      // Repeated on every pass, because Defined from output vertices may arrive after Inited.
      setUpOutputEdges()
    }

    // Ready and Running happen in one step; buffered schedule requests run only after the
    // VertexManager has seen OnVertexReady.
    if (getState == Inited && numStartEvents == inputs.size && stableSentOutputs.size == outputs.size) {
      moveTo(Ready)
      startTime = appContext.clock.getTime
      sendDagHistoryEvent(Ready, startTime, None)
      moveTo(Running)
      vertexManager.handle(VertexManagerEventOnVertexReady(
        inputs.keys.map(v => (v.seedName, completedSourceTasks.getOrElse(v.seedName, Nil).reverse)).toMap))
      notifyStateUpdate(VertexStateUpdateRunning)
      if (pendingScheduleTasks.nonEmpty) {
        scheduleTasks(pendingScheduleTasks.toList)
        pendingScheduleTasks.clear()
      }
    }

    // Each buffered event goes to the input edge of its source vertex, keyed by the source task
    // index.
    if (Seq(Running, Terminating, Stopping).contains(getState) && pendingRouteEvents.nonEmpty && tasksCreated) {
      pendingRouteEvents.foreach { e =>
        inputs(dag.getVertexWithId(e.srcTaskAttemptId.vertexId))
          .sendEventToLogicalInput(e.srcTaskAttemptId.taskId.id, e.messages)
      }
      pendingRouteEvents.clear()
    }

    // The first time all tasks succeed, the scheduler and the outputs are told. Commit waits until
    // every output vertex has succeeded, so a consumer can still ask for reruns; a vertex with no
    // outputs commits at once (0 == 0).
    if (getState == Running && handleLock.read(numSucceededTasks == numTasks)) {
      if (!allTasksSucceeded) {
        allTasksSucceeded = true
        containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexFinished(vertexId, isFinal = false))
        outputs.keys.foreach(_.handle(VertexEventSourceVertexSucceeded(vertexId)))
      }
      if (succeededDests.size == outputs.size) {
        moveTo(commitOutputs())
      }
    } else if ((getState == Terminating || getState == Stopping) && numFinishedTasks == numCreatedTasks) {
      moveTo(if (getState == Terminating) Failed else Killed)
    }
  }

  /** Builds the edge to every output vertex that has sent VertexEventDefined, then sends it Stable. */
  private def setUpOutputEdges(): Unit = {
    try {
      // Each output gets Stable once: only after it sent Defined and only if not yet sent.
      for ((dest, edge) <- outputs if definedOutputs.contains(dest.vertexId) && !stableSentOutputs.contains(dest.vertexId)) {
        // the destination may have set the edge already when reconfiguring itself
        if (!edge.isInitialized) edge.setEdgeProperty(edge.initEdgeProperty)
        stableSentOutputs += dest.vertexId
        dest.handle(VertexEventStable(vertexId))
      }
    } catch {
      case e: Throwable =>
        setDiagnostic(s"Failed to set up output edges of $seedName", Some(e))
        // A failure while Running goes through transitionToTerminating so that running tasks are
        // killed; in any other state the vertex fails directly.
        moveTo(if (getState == Running) transitionToTerminating() else Failed)
    }
  }

  /** Creates the VertexManager, the output committers and the root input initializers. */
  private def initialize(): Unit = {
    // The identity check runs only with debug logging on, because the assert short-circuits
    // otherwise.
    assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)
    try {
      vertexManager = createInitializeWorkerVertexManager()
      vertexManager.startHandler()
      // Replay must follow startHandler and precede the null assignment; the state is already
      // Initializing, so no new event lands in the buffer.
      for ((userCodeEvents, src) <- pendingEventsToVertexManager) {
        vertexManager.handle(VertexManagerEventUserCodeEventReceived(userCodeEvents, src))
      }
      pendingEventsToVertexManager = null

      // Only leaf outputs with a committer descriptor get a committer, and each is set up before
      // any task runs.
      outputCommitters = leafOutputDescriptors.values.filter(_.committerDescriptor.isDefined).map { output =>
        (output.name, MR3Runtime.env.getOutputCommitter(this, output, dag.dagAppContext))
      }.toMap
      outputCommitters.values.foreach(_.setupOutput())

      // Without any initializer, the root inputs count as done at once.
      if (rootInputDescriptors.values.exists(_.initializerDescriptor.isDefined)) {
        rootInputInitializerManager = new RootInputInitializerManager(this, appContext)
        rootInputInitializerManager.runInputInitializers()
      } else {
        rootInputsDone = true
      }
    } catch {
      // Any failure, including a wrapped VertexManager error, fails the vertex with a diagnostic.
      case e: Throwable =>
        setDiagnostic(s"Failed to initialize $seedName", Some(e))
        moveTo(Failed)
    }
  }

  @throws[AMVertexManagerException]
  private def createInitializeWorkerVertexManager(): VertexManager[WorkerVertexManagerEvent] = {
    // Every failure in creating or initializing the manager is rethrown as
    // AMVertexManagerException naming the vertex.
    try {
      val pluginDescriptor = seed.vertexManagerPluginDescriptor
      LOG.info(s"Creating WorkerVertexManager using ${pluginDescriptor.className} on $logIdentifier")
      val vertexManager = MR3Runtime.env.getWorkerVertexManager(this, dag.dagAppContext, pluginDescriptor)
      vertexManager.initialize()
      vertexManager
    } catch {
      case e: Throwable =>
        throw new AMVertexManagerException(s"WorkerVertex.createInitializeWorkerVertexManager() $seedName", e)
    }
  }

  /**
   * Shuts the manager down only while initializers may still run; the flag is always set, so a
   * second call does nothing more.
   */
  private def stopRootInputInitializerManager(): Unit = {
    if (rootInputInitializerManager != null && !rootInputsDone) {
      rootInputInitializerManager.shutdown()
    }
    rootInputsDone = true
  }

  /**
   * Lazy, so it is built at the first scheduling, when numTasks is final; its encoded form is then
   * reused for every task.
   */
  private[this] lazy val vertexCommonTaskSpec: VertexCommonTaskSpec =
    VertexCommonTaskSpec(dagName, seedName, numTasks, processorDescriptor, groupInputSpecs)
  private[this] lazy val vertexCommonTaskSpecProto = VertexCommonTaskSpec.encode(vertexCommonTaskSpec)

  private def taskLocationHint(taskIndex: Int): TaskLocationHint = {
    // Order of preference: the VertexManager hint if the index is in range, then the seed hint,
    // then unknown. With 3 VertexManager hints, index 5 falls back to the seed.
    handleLock.read(vertexLocationHint).filter(taskIndex < _.length).map(_(taskIndex)).getOrElse {
      if (taskIndex < seedTaskLocationHints.length) seedTaskLocationHints(taskIndex) else TaskLocationHint.unknown
    }
  }

  private def scheduleTasks(taskWithLocationHints: List[TaskWithLocationHint]): Unit = {
    if (taskWithLocationHints.nonEmpty) {
      ensureTasks()
      val taskIndexes = taskWithLocationHints.map(_.taskIndex)
      // Edge specs are computed once for the whole batch and indexed by task index below.
      val edgeInputSpecs = inputs.values.toList.map(_.getInputSpecsForDestVertex(taskIndexes))
      val edgeOutputSpecs = outputs.values.toList.map(_.getOutputSpecsForSrcVertex(taskIndexes))
      val specUpdates = handleLock.read(rootInputSpecUpdates.toMap)

      val launchRequests = taskWithLocationHints.flatMap { case TaskWithLocationHint(i, hint) =>
        // Root inputs take their physical-input count from the latest spec update, or from the
        // default update.
        val inputSpecs = edgeInputSpecs.map(_(i)) ++ rootInputDescriptors.values.map { rootInput =>
          rootInput.getInputSpec(specUpdates.getOrElse(rootInput.name, InputSpecUpdate.defaultInputSpecUpdate)
            .getNumPhysicalInputsForTask(i))
        }
        val outputSpecs = edgeOutputSpecs.map(_(i)) ++ leafOutputDescriptors.values.map { leafOutput =>
          OutputSpec(leafOutput.name, leafOutput.outputDescriptor, 1)
        }
        val taskSpec = (TaskSpec(vertexCommonTaskSpec, inputSpecs, outputSpecs),
          TaskSpec.encode(vertexCommonTaskSpecProto, inputSpecs, outputSpecs))
        // An explicit hint overrides the computed one; tasks that yield no launch request are
        // skipped by flatMap.
        getTask(i).tryLaunchTask(taskSpec, hint.getOrElse(taskLocationHint(i)))
      }

      if (launchRequests.nonEmpty) {
        // numScheduledTasks counts only requests actually sent; postProcessStateTransition relies
        // on it.
        handleLock.write { numScheduledTasks += launchRequests.size }
        containerGroup.taskScheduler.handle(TaskSchedulerEventTaskAttemptLaunchRequest(launchRequests))
      }
    }
  }

  private def postProcessStateTransition(oldState: VertexState, newState: VertexState): Unit = {
    // completed makes this run once, on the first final state.
    if (isFinal(newState) && !completed) {
      completed = true
      updateFinished(newState)
      val finishTime = appContext.clock.getTime
      sendDagHistoryEvent(newState, finishTime, Some(startTime))
      // A vertex that never reached Ready has startTime 0 and reports a duration of 0.
      val duration = (if (startTime > 0) finishTime - startTime else 0L).millis
      // before the DAG hears of it: the DAG may finish the ContainerGroup, which clears the TaskScheduler's queue;
      // the queue knows only a vertex that has sent launch requests
      if (numScheduledTasks > 0) {
        containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexFinished(vertexId, isFinal = true))
      }

      // newState is final here, so one of the three cases always applies.
      newState match {
        case Succeeded =>
          dag.handle(DAGEventVertexSucceeded(vertexId, numTasks, duration))
          // Inputs count these notices to learn when all their destinations have succeeded.
          inputs.keys.foreach(_.handle(VertexEventDestVertexSucceeded(vertexId)))
          notifyStateUpdate(VertexStateUpdateSucceeded)
        case Failed =>
          // Outputs are aborted before the DAG hears of the failure.
          abortOutputs()
          dag.handle(DAGEventVertexFailed(vertexId, diagnostic, numTasks, duration))
          notifyStateUpdate(VertexStateUpdateFailed)
        case Killed =>
          abortOutputs()
          dag.handle(DAGEventVertexKilled(vertexId))
          notifyStateUpdate(VertexStateUpdateKilled)
      }

      // Both managers are stopped after the final state has been reported.
      tryStopVertexManager()
      stopRootInputInitializerManager()
      LOG.info(s"Vertex $seedName finished in $newState from $oldState, numTasks = $numTasks")
    }
  }
}
