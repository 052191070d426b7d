/*
 * Builds and runs a vertex that owns one long-lived daemon task inside a container group. A seed,
 * decoded from a proto entry, creates the vertex proxy and the DaemonTask; DaemonVertex.apply then
 * wraps the implementation with AsyncHandling. The implementation drives its own lifecycle.
 * initializeThenStart moves the vertex from New straight to Running, and startVertexManager then
 * creates the plugin-backed manager and replays user-code events that were buffered while the
 * vertex was New. handle deals with kill requests and user-code events itself, delegates other
 * events to BaseVertex, and reports Failed or Killed transitions to the DAG and to history.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.{AppContext, MR3Runtime}
import com.pelbevex.mr3.DAGAPI.DaemonVertexProto
import com.pelbevex.mr3.api.{DAGID, DaemonVertexRuntime, EventToVertexManager, TaskAttemptID, UserCodeEvent, VertexID => RuntimeVertexID}
import com.pelbevex.mr3.api.client.VertexState
import com.pelbevex.mr3.api.client.VertexState.VertexState
import com.pelbevex.mr3.api.common.{AMVertexManagerException, MR3Exception, RuntimeTaskSourceMetaData}
import com.pelbevex.mr3.api.dag.{DaemonVertexManagerEvent, VertexManager, VertexManagerEventUserCodeEventReceived, VertexManagerPluginDescriptor}
import com.pelbevex.mr3.api.worker.ProcessorDescriptor
import com.pelbevex.mr3.common.{AsyncHandling, Message, TaskID, Utils, VertexID}

import scala.collection.mutable.ListBuffer

private[dag] object DaemonVertexSeed {
  /**
   * The Int in protoIndex is the proto's position, and startIndex offsets it to give the vertex
   * index in the container group. For example, position 2 with startIndex 5 gives index 7, which
   * createDaemonTask later uses to build the VertexID.
   */
  def createDaemonVertexSeed(protoIndex: (DaemonVertexProto, Int),
    creatorDagId: DAGID,
    startIndex: Int): DaemonVertexSeed = {

    new DaemonVertexSeed(
      protoIndex._1.getName,
      ProcessorDescriptor.decode(protoIndex._1.getProcessor),
      VertexManagerPluginDescriptor.decode(protoIndex._1.getVertexManagerPlugin),
      Utils.toMr3Resource(protoIndex._1.getResource),
      creatorDagId,
      protoIndex._2 + startIndex)
  }
}

private[dag] class DaemonVertexSeed(
  override val vertexName: String,
  override val processorDescriptor: ProcessorDescriptor,
  override val vertexManagerPluginDescriptor: VertexManagerPluginDescriptor,
  override val taskResource: Utils.MR3Resource,
  creatorDagId: DAGID,
  vertexIndexInContainerGroup: Int)
  extends VertexSeed {

  /**
   * This reports Vertex.unknownNumTasks instead of a count, even though DaemonVertexImpl exposes
   * exactly one task.
   */
  override def numTasks: Int = Vertex.unknownNumTasks  // unknown number of tasks

  /**
   * Returns the proxy paired with its vertex name so callers can collect proxies by name.
   */
  def createDaemonVertexProxy: (String, DaemonVertexProxy) = {
    (vertexName, new DaemonVertexProxy(vertexName))
  }

  def createDaemonTask(daemonVertexProxy: DaemonVertexProxy, containerGroup: ContainerGroup)
    : (String, DaemonTask) = {

    // The vertex id combines the creator DAG id with the index in the container group. The task
    // index is fixed at 0, matching the assertion in DaemonVertexImpl.getTask.
    val vertexId = VertexID.newInstance(creatorDagId, vertexIndexInContainerGroup)
    val daemonTaskId = TaskID.newInstance(vertexId, 0)
    val daemonTask = DaemonTask(this, daemonVertexProxy, daemonTaskId, containerGroup)
    (vertexName, daemonTask)
  }
}

/**
 * Callers run initializeThenStart first, because startVertexManager asserts that the vertex is
 * already Running.
 */
private[mr3] trait DaemonVertex extends Vertex with DaemonVertexRuntime {
  def initializeThenStart(): Unit

  def startVertexManager(): Unit
}

private[dag] object DaemonVertex {
  def apply(
    vertexId: RuntimeVertexID,
    daemonVertexSeed: DaemonVertexSeed,
    appContext: AppContext,
    dag: DAG,
    containerGroup: ContainerGroup): DaemonVertex = {

    // Mixes AsyncHandling[VertexEvent] into the abstract implementation at construction.
    new DaemonVertexImpl(vertexId, daemonVertexSeed, appContext, dag, containerGroup)
      with AsyncHandling[VertexEvent]
  }
}

private[dag] abstract class DaemonVertexImpl(
  vertexId: RuntimeVertexID,
  daemonVertexSeed: DaemonVertexSeed,
  appContext: AppContext,
  dag: DAG,
  containerGroup: ContainerGroup)
  extends BaseVertex[DaemonVertexManagerEvent](
    vertexId, daemonVertexSeed, appContext, dag, containerGroup, false, List.empty)
  with DaemonVertex {

  import Vertex.LOG

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //                                                                                                         //
  //   Tasks                                                                                                 //
  //                                                                                                         //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private[this] val daemonTask = containerGroup.getDaemonTask(daemonVertexSeed.vertexName)

  /**
   * The single daemon task is looked up from the container group by vertex name when the vertex is
   * constructed. It is the only element returned here.
   */
  override protected def getTasks: Iterable[DaemonTask] = Iterable(daemonTask)

  /**
   * Only index 0 exists; any other index fails the assertion.
   */
  override def getTask(taskIndex: Int): DaemonTask = {
    assert (taskIndex == 0)
    daemonTask
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //                                                                                                         //
  //   Implements EventHandler[VertexEvent]                                                                  //
  //                                                                                                         //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private[this] var pendingEventsToVertexManager
    = new ListBuffer[(Iterable[EventToVertexManager], Option[(String, TaskAttemptID)])]()

  /**
   * Initialize, schedule and task success or failure events are asserted never to arrive, since
   * init and start go through initializeThenStart instead. TaskKilled and RouteUserCodeEvent also
   * fail their assertions.
   */
  override def handle(event: VertexEvent): Unit = {
    val curState = getState
    // Once Killed, every event is dropped without post-processing, so finished cannot run twice
    // for a killed vertex.
    if (curState == VertexState.Killed) {
      return
    }

    assert(!event.isInstanceOf[VertexEventInitialize] &&
      !event.isInstanceOf[VertexEventScheduleTasks] &&
      !event.isInstanceOf[VertexEventTaskSucceeded] &&
      !event.isInstanceOf[VertexEventTaskFailed])

    event match {
      case VertexEventKillRequest =>
        killRequest()

      case e: VertexEventHandleSourceUserCodeEvent =>
        handleSourceUserCodeEventFromSrcVertex(curState, e.srcVertexName, e.srcTaskAttemptId, e.messages)

      case e: VertexEventHandleEventToVertexManager =>
        handleEventToVertexManager(curState, e.userCodeEvents, None)

      case _: VertexEventTaskKilled =>
        assert(false)

      case _: VertexEventHandleRouteUserCodeEvent =>
        assert(false)

      case _ =>
        super.handle(event)
    }

    // Compares the state before and after the event, so a move into Failed or Killed caused by
    // this event triggers finished and a history event.
    postProcessStateTransition(curState, getState)
  }

  private def killRequest(): Unit = {
    // A kill is allowed from Running or Failed. Killing a Failed vertex still moves it to Killed,
    // and post-processing then calls finished(Killed).
    assert(Seq(VertexState.Running, VertexState.Failed).contains(getState), s"$vertexId $getState")

    val newState = VertexState.Killed
    setState(newState)
  }

  private def handleSourceUserCodeEventFromSrcVertex(
    curState: VertexState,
    srcVertexName: String,
    srcTaskAttemptId: TaskAttemptID,
    messages: Iterable[Message[UserCodeEvent, RuntimeTaskSourceMetaData]]): Unit = {

    assert(VertexState.values.contains(curState))
    // Every message must carry an EventToVertexManager. If the collection is empty, nothing is
    // forwarded.
    assert(messages.forall(_.event.isInstanceOf[EventToVertexManager]))

    val vmUserCodeEvents = messages.map(_.event.asInstanceOf[EventToVertexManager])
    if (vmUserCodeEvents.nonEmpty) {
      handleEventToVertexManager(curState, vmUserCodeEvents, Some((srcVertexName, srcTaskAttemptId)))
    }
  }

  private def handleEventToVertexManager(
    curState: VertexState,
    userCodeEvents: Iterable[EventToVertexManager],
    srcTaskAttemptId: Option[(String, TaskAttemptID)]): Unit = {

    // While the vertex is New there is no manager yet, so events are queued with their source.
    // startVertexManager later replays them in arrival order.
    if (curState == VertexState.New) {
      // delay until we have initialized vertexManager
      LOG.info(s"Adding $userCodeEvents/$srcTaskAttemptId to pendingEventsToVertexManager")
      pendingEventsToVertexManager += ((userCodeEvents, srcTaskAttemptId))
    } else {
      LOG.debug(s"Sending $userCodeEvents/$srcTaskAttemptId to VertexManager in $curState")
      // The source is None for events delivered directly and Some(vertex name, attempt) for events
      // from a source vertex.
      vertexManager.handle(VertexManagerEventUserCodeEventReceived(userCodeEvents, srcTaskAttemptId))
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //                                                                                                         //
  //   Handling VertexEventTaskSucceeded, VertexEventTaskFailed                                              //
  //                                                                                                         //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////

  override protected def transitionToTerminating(): VertexState = {
    // Terminating is allowed only from Running and goes straight to Failed, with no intermediate
    // terminating state.
    assert(Seq(VertexState.Running).contains(getState), s"$vertexId $getState")

    VertexState.Failed
  }

  /**
   * Only a change into Failed or Killed calls finished and records a history event with the start
   * time. Staying in the same state only logs at debug level.
   */
  private def postProcessStateTransition(oldState: VertexState, newState: VertexState): Unit = {
    if (oldState == newState) {
      LOG.debug(s"Vertex $seedName stays in $newState, numTasks = $numTasks")
    } else {
      if (newState == VertexState.Failed || newState == VertexState.Killed) {
        finished(newState)
        val finishTime = appContext.clock.getTime
        sendDagHistoryEvent(newState, finishTime, Some(startTime))
      }
      LOG.info(s"Vertex $seedName transitions from $oldState to $newState, numTasks = $numTasks")
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //                                                                                                         //
  //   Lifecycle                                                                                             //
  //                                                                                                         //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private def finished(finalState: VertexState): Unit = {
    // This is reached only from postProcessStateTransition with Failed or Killed. Only Killed
    // calls updateFinished before notifying the DAG. Both paths then try to stop the vertex
    // manager.
    finalState match {
      case VertexState.Failed =>
        dag.handle(DAGEventDaemonVertexFailed(vertexId))

      case VertexState.Killed =>
        updateFinished(finalState)
        dag.handle(DAGEventDaemonVertexKilled(vertexId))
    }

    tryStopVertexManager()
  }

  def initializeThenStart(): Unit = {
    // The counters below assert that init and start each happen once; a second call fails the
    // New-state assertion first.
    assert(Seq(VertexState.New).contains(getState), s"$vertexId $getState")

    // INIT
    numInitEvents += 1
    assert(numInitEvents == 1)
    // The daemon vertex is placed at distance 0, as a root.
    distanceFromRoot = 0

    // The states New, Initializing, Inited, Ready and Running are passed through synchronously in
    // one call, with history events for Inited and Ready.
    setState(VertexState.Initializing)
    setState(VertexState.Inited)

    val initedTime = appContext.clock.getTime
    sendDagHistoryEvent(VertexState.Inited, initedTime, None)

    // START
    numStartEvents += 1
    assert(numStartEvents == 1)

    setState(VertexState.Ready)

    sendDagHistoryEvent(VertexState.Ready, appContext.clock.getTime, None)

    // This only increments numScheduledTasks under the write lock; no launch call appears here.
    createLaunchDaemonTask()

    setState(VertexState.Running)
    // startTime is set here and later passed to the Failed or Killed history event.
    startTime = appContext.clock.getTime

    // Reported as one New to Running transition, so it produces a single info log and no finished
    // call.
    postProcessStateTransition(VertexState.New, VertexState.Running)
  }

  private def createLaunchDaemonTask(): Unit = {
    handleLock.write {
      numScheduledTasks += 1
    }
  }

  def startVertexManager(): Unit = {
    assert(Seq(VertexState.Running).contains(getState), s"$vertexId $getState")
    // The user check runs only when debug logging is on.
    if (LOG.isDebugEnabled) { assert(Utils.getCurrentUser() == dagUgi) }

    // An MR3Exception raised while creating, starting or replaying turns the outcome into Failed
    // instead of propagating.
    val newState = try {
      vertexManager = createInitializeDaemonVertexManager()

      vertexManager.startHandler()

      if (pendingEventsToVertexManager.nonEmpty) {
        LOG.info(s"pendingEventsToVertexManager $seedName: $pendingEventsToVertexManager")
        for ((userCodeEvents, srcTaskAttemptId) <- pendingEventsToVertexManager) {
          vertexManager.handle(VertexManagerEventUserCodeEventReceived(userCodeEvents, srcTaskAttemptId))
        }
      }
      VertexState.Running
    } catch {
      case e: MR3Exception =>
        LOG.error(s"Failed to create VertexManager for $seedName", e)
        VertexState.Failed
    }

    // The buffer is cleared whether or not the manager started, so events queued while New are
    // replayed at most once.
    setState(VertexState.Running, newState)
    pendingEventsToVertexManager = null

    // A change from Running to Failed here calls finished(Failed), which notifies the DAG and
    // tries to stop the manager.
    postProcessStateTransition(VertexState.Running, newState)
  }

  @throws[AMVertexManagerException]
  private def createInitializeDaemonVertexManager(): VertexManager[DaemonVertexManagerEvent] = {
    // Any Throwable, including one from initialize, is rethrown as AMVertexManagerException
    // carrying the seed name.
    try {
      val pluginDescriptor = daemonVertexSeed.vertexManagerPluginDescriptor
      LOG.info(s"Creating DaemonVertexManager using ${pluginDescriptor.className} on $logIdentifier")

      val dagAppContext: DAGAppContext = dag.dagAppContext
      val vertexManager =
        MR3Runtime.env.getDaemonVertexManager(this, dagAppContext, pluginDescriptor)

      LOG.info(s"Created DaemonVertexManager on $logIdentifier")

      vertexManager.initialize()
      LOG.info(s"Initialized DaemonVertexManager on $logIdentifier")

      vertexManager
    } catch {
      case e: Throwable =>
        throw new AMVertexManagerException(s"DaemonVertex.createInitializeWorkerVertexManager() $seedName", e)
    }
  }
}
