// scalastyle:off line.size.limit

package com.pelbevex.mr3.dag

import java.net.URL

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.collection.{immutable, mutable}
import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.concurrent.duration._

import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.util.StringInterner
import org.apache.hadoop.yarn.api.records.{LocalResource, Resource}
import org.apache.tez.common.counters.{DAGCounter, TezCounters}

import com.pelbevex.mr3.{AppContext, DAGAPI}
import com.pelbevex.mr3.api.{DAGID, VertexID}
import com.pelbevex.mr3.api.client.{DAGState, DAGStatus, Progress, VertexStatus}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants, MR3Exception}
import com.pelbevex.mr3.api.dag.{EdgeProperty, OutputCommitter, StateUpdateEvent}
import com.pelbevex.mr3.api.security.ACLManager
import com.pelbevex.mr3.api.worker.GroupInputSpec
import com.pelbevex.mr3.common.{AsyncHandling, Utils}
import com.pelbevex.mr3.communicator.LocalResourceMetaData
import com.pelbevex.mr3.history.DAGStateEvent
import com.pelbevex.mr3.master.DAGAppMasterEventDAGFinished
import com.pelbevex.mr3.scheduler.{RunPriority, TaskSchedulerEventWorkerVertexFinishedScheduling, TaskSchedulerEventWorkerVertexJoining}

// scalastyle:on line.size.limit

private[mr3] abstract class DAGImpl(
  val dagId: DAGID,
  val name: String,
  val dagConf: MR3Conf,
  val userName: String,
  val dagUgi: UserGroupInformation,
  val localResources: immutable.Map[String, LocalResource],
  val localResourceMetaDatas: immutable.Map[String, LocalResourceMetaData],
  val dagClassLoader: DAGClassLoader,
  private[this] val appContext: AppContext) extends DAG {
  import DAG._
  import stateTransition.stateRuleToSeq

  /**
   * handleLock guards diagnostics, dagCounters and finalCounters. Status and history calls read
   * these while events are being handled. stateLock, on the next line, covers only the state
   * field, which is read through getState and written through setState.
   */
  private[this] val handleLock = new Object // for methods that access the DAG state atomically
  private[this] val stateLock = new Object // for modifying the DAG state
  /**
   * notifyFinishedLock is the monitor shared by waitUntilFinished and notifyAllFinished. Once
   * notifyFinished becomes true, nothing in this class resets it, so a caller that starts waiting
   * after the notification returns at once.
   */
  private[this] val notifyFinishedLock = new Object
  private[this] var notifyFinished: Boolean = false

  /**
   * This loader is passed to both thread pools created here: executionContext below and
   * inputExecutionContext in transitionToInited. The DAG's own loader is used only when custom
   * user classes are permitted; otherwise the system loader is used.
   */
  private[this] val internalClassLoader =
    if (dagConf.getAmPermitCustomUserClass) dagClassLoader else ClassLoader.getSystemClassLoader

  /**
   * This pool runs as dagUgi and is named after the DAG id. startOutputCommitter submits output
   * commits to it, and terminate shuts it down with shutdownNow.
   */
  override val executionContext: ExecutionContextExecutorService =
    Utils.newCachedThreadPool(
      s"DAG-${dagId.id}",
      rethrow = false,
      ugi = Some(dagUgi),
      keepAliveTimeMs = 60L,
      isDaemon = false,
      classLoader = Some(internalClassLoader))

  /**
   * asyncExecutionContext is the DAG's own pool unless a subclass overrides it.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = executionContext

  override val aclManager = new ACLManager(appContext.aclManager, userName, dagConf)

  /**
   * The notifier's handler is started in transitionToInited and stopped in finishedWorkerVertices.
   * A DAG that never reaches Inited therefore never starts it.
   */
  override val stateUpdateNotifier: StateUpdateNotifier =
    new StateUpdateNotifier(this) with AsyncHandling[StateUpdateEvent]

  /**
   * When this is true, getFinalOutputCommitters adds the unshared committers of every WorkerVertex
   * to the DAG-level commit. createWorkerVertex passes the negated value to each WorkerVertex.
   */
  private[this] val commitAllOutputsOnSuccess: Boolean = dagConf.getCommitAllOutputsOnDagSuccess

  val minClusterResource: Resource = Resource.newInstance(
    dagConf.getAmMinClusterResourceMemoryMb,
    dagConf.getAmMinClusterResourceCpuCores)

  override val dagAppContext =
    new DAGAppContext(minClusterResource, appContext, this)

  /**
   * The require rejects any scheme not listed in MR3_DAG_PRIORITY_SCHEMES, so the default case
   * below only sees known non-FIFO schemes. Under FIFO the priority is the numeric DAG id, so DAG
   * 7 gets priority 7 and later DAGs get larger numbers. Every other scheme shares
   * RunPriority.dagPriorityNormal.
   */
  override val priority: Int = {
    val dagPriorityScheme = dagConf.getDagPriorityScheme
    LOG.info(s"DAG priority schemes for $dagId: $dagPriorityScheme")
    require(MR3Constants.MR3_DAG_PRIORITY_SCHEMES.contains(dagPriorityScheme),
      s"Unknown DAG priority scheme: $dagPriorityScheme by ${MR3Conf.MR3_DAG_PRIORITY_SCHEME}")

    val priority = dagPriorityScheme match {
      case MR3Constants.MR3_DAG_PRIORITY_SCHEME_FIFO => dagId.id
      case _ => RunPriority.dagPriorityNormal
    }
    priority
  }

  /**
   * These three settings are checked while the object is constructed. An out-of-range value makes
   * the constructor throw IllegalArgumentException, and the message names the configuration key.
   */
  override val taskConcurrentRunThresholdPercent: Int =
    dagConf.getTaskConcurrentRunThresholdPercent
  // The range is inclusive, so 1 and 100 are accepted and 0 or 101 are rejected.
  require(1 <= taskConcurrentRunThresholdPercent && taskConcurrentRunThresholdPercent <= 100,
    s"Concurrent run threshold percent out of range: $taskConcurrentRunThresholdPercent"
      + s" by ${MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT}")

  /**
   * The configured milliseconds are turned into a Duration. A value of 0 fails the positivity
   * check below.
   */
  override val taskConcurrentRunMinThreshold: Duration =
    dagConf.getTaskConcurrentRunMinThreshold.millis
  require(taskConcurrentRunMinThreshold > 0.millis,
    s"Concurrent run min threshold should be positive: $taskConcurrentRunMinThreshold"
      + s" by ${MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS}")

  override val taskConcurrentRunMultiplier: Double =
    dagConf.getTaskConcurrentRunMultiplier
  require(taskConcurrentRunMultiplier > 0.0,
    s"Concurrent run multiplier should be positive: $taskConcurrentRunMultiplier"
      + s" by ${MR3Conf.MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER}")

  /**
   * dagProto stays null until initDag stores it. The history event sent during construction
   * therefore carries a null proto.
   */
  private[this] var dagProto: DAGAPI.DAGProto = _
  /**
   * numVertices counts WorkerVertices only; DaemonVertices are not included. A DAG can finish only
   * once numCompletedVertices reaches this number.
   */
  private[this] var numVertices: Int = 0
  /**
   * vertexGroups stays null until createVertexEdge fills it. createWorkerVertexEdge and
   * createWorkerVertex assert that this has already happened.
   */
  private[this] var vertexGroups: Map[String, VertexGroup] = null
  var containerGroups: immutable.Map[String, ContainerGroup] = Map.empty
  /**
   * This is the smaller of the DAG setting and the ContainerGroup limit, as computed in initDag.
   */
  var maxFailedTaskAttempts = 0 // set in initDag()

  /**
   * vertices is keyed by VertexID and vertexMap by seedName; both hold the same WorkerVertex
   * objects. The daemon maps mirror this for DaemonVertices. daemonVertexGroups lists each
   * ContainerGroup's DaemonVertices by group ID for getDaemonVertices.
   */
  private[this] var vertices: immutable.Map[VertexID, WorkerVertex] = Map.empty
  private[this] var vertexMap: immutable.Map[String, WorkerVertex] = Map.empty
  private[this] var edges: immutable.Map[String, Edge] = Map.empty
  private[this] var daemonVertices: immutable.Map[VertexID, DaemonVertex] = Map.empty
  private[this] var daemonVertexMap: immutable.Map[String, DaemonVertex] = Map.empty
  private[this] var daemonVertexGroups: immutable.Map[ContainerGroup.ID, Seq[DaemonVertex]] = Map.empty

  /**
   * inputExecutionContext stays null until transitionToInited creates it. finishedWorkerVertices
   * checks for null before shutting it down, because a fatal failure can arrive earlier.
   */
  var inputExecutionContext: ExecutionContextExecutorService = null

  // transitioned to DAGState.Inited or not
  private[this] var transitionedToInited: Boolean = false

  // set when transitioned to DAGState.Running
  private[this] var startTime: Long = 0L

  /**
   * These counters are changed only by vertexSucceeded, vertexFailed and vertexKilled.
   * numCompletedVertices is always the sum of the other three.
   */
  private[this] var numCompletedVertices: Int = 0
  private[this] var numSucceededVertices: Int = 0
  private[this] var numFailedVertices: Int = 0
  private[this] var numKilledVertices: Int = 0

  /**
   * numStartedDaemonVertices is set once in startDag and stays 0 if the DAG never runs.
   * checkFinishedDaemonVertices compares the kill count against it. With 0 started, the first
   * finished state reports completion immediately.
   */
  private[this] var numStartedDaemonVertices: Int = 0
  private[this] var numFailedDaemonVertices: Int = 0
  private[this] var numKilledDaemonVertices: Int = 0

  /**
   * This is set only after DAGAppMasterEventDAGFinished has been dispatched. handle uses it so the
   * final history event is sent exactly once.
   */
  private[this] var sentDagFinished: Boolean = false

  // key = name of ContainerGroup
  // value = (IDs of live WorkerVertices, IDs of live DaemonVertices) in the ContainerGroup
  private[this] val containerGroupProgressMap = mutable.Map.empty[String, (Set[VertexID], Set[VertexID])]

  /**
   * The state only moves forward through the transitions asserted in this class, starting from
   * New.
   */
  private[this] var state: DAGState.DAGState = DAGState.New

  // read/write should be protected by handleLock
  private[this] var finalCounters: Option[TezCounters] = None
  /**
   * DAG-level counters accumulate here by increments from DAGEventCounterUpdate. Vertex counters
   * are kept by each vertex and added in only by getCurrentCounters.
   */
  private[this] val dagCounters = new TezCounters()

  // read/write should be protected by handleLock
  private[this] var diagnostics = List.empty[String]

  // At this point vertices is still empty and the state is New. The event therefore carries no
  // name map and no counters.
  sendDagHistoryEvent(DAGState.New, appContext.clock.getTime, None)

  LOG.info(s"DAG created: $name $dagId $priority")
  LOG.debug(s"MR3Conf for DAG $name: ${dagConf.keyValues}")

  /**
   * The read goes through stateLock so that status queries from other threads see the latest
   * write.
   */
  private def getState: DAGState.DAGState = {
    stateLock.synchronized {
      return state
    }
  }

  /**
   * Each finished state is mapped back to the state that precedes it: Succeeded to Committing,
   * Failed to Terminating, Killed to Stopping. A status requested with beforeFinished never shows
   * a final state, and every other state passes through unchanged.
   */
  private def getStateBeforeFinished: DAGState.DAGState = {
    stateLock.synchronized {
      state match {
        case DAGState.Succeeded => DAGState.Committing
        case DAGState.Failed => DAGState.Terminating
        case DAGState.Killed => DAGState.Stopping
        case _ => state
      }
    }
  }

  /**
   * This form asserts that the state actually changes. It is used where no current state was
   * captured beforehand: commit results, initialize and failWithoutStart.
   */
  private def setState(newState: DAGState.DAGState): Unit = {
    assert(getState != newState, s"$dagId $newState")
    stateLock.synchronized {
      state = newState
    }
  }

  /**
   * This form asserts that the current state is curState and writes only on a real change.
   * Handlers can therefore record "no change" without tripping the one-argument assert.
   */
  private def setState(curState: DAGState.DAGState, newState: DAGState.DAGState): Unit = {
    assert(getState == curState, s"$dagId $curState")
    if (curState != newState) {
      stateLock.synchronized {
        state = newState
      }
    }
  }

  // canXXX() methods are to be invoked before a transition occurs
  // checkXXX() methods are to be invoked after a transition occurs

  override def waitUntilFinished(timeoutMillis: Long): Unit = {
    // This waits at most once, for timeoutMillis, and does not loop. A timeout or spurious wakeup
    // returns with the flag still false, which is only logged. By Object.wait rules, a timeout of
    // 0 waits until notified.
    val lastNotifyFinished = notifyFinishedLock.synchronized {
      if (!notifyFinished) {
        notifyFinishedLock.wait(timeoutMillis)
      }
      notifyFinished
    }
    LOG.info(s"waitUntilFinished() returns with notifyFinished = $lastNotifyFinished")
  }

  /**
   * This asserts that the DAG has finished, then sets the flag before waking every waiter, so
   * waiters that wake see true.
   */
  override def notifyAllFinished(): Unit = {
    notifyFinishedLock.synchronized {
      assert(DAGState.isFinished(state), s"$dagId $state")
      notifyFinished = true
      notifyFinishedLock.notifyAll()
    }
  }

  /**
   * This is true when the DAG is Running or Terminating and every WorkerVertex has completed. With
   * numVertices = 3 it becomes true on the third completion, whatever the outcome of each vertex.
   */
  private def canFinishRunningTerminating(curState: DAGState.DAGState): Boolean = {
    (curState == DAGState.Running || curState == DAGState.Terminating) &&
        numCompletedVertices == numVertices
  }

  /**
   * This is the Stopping counterpart; when it holds, the DAG ends as Killed.
   */
  private def canFinishStopping(curState: DAGState.DAGState): Boolean = {
    curState == DAGState.Stopping && numCompletedVertices == numVertices
  }

  /**
   * Each vertex answers the kill request later with its own vertex event. That event raises
   * numCompletedVertices until one of the canFinish checks holds.
   */
  private def sendKillRequestToWorkerVertices(): Unit = {
    vertices.values.foreach(_.handle(VertexEventKillRequest))
  }

  /**
   * This is called after a vertex completes and decides whether the DAG finishes. For example, in
   * Stopping with 2 of 3 vertices complete the state stays Stopping. The third kill makes
   * canFinishStopping true and yields Killed.
   */
  private def checkFromCanFinishRunningTerminatingStopping(
    curState: DAGState.DAGState): DAGState.DAGState = {
    assert(Seq(DAGState.Running, DAGState.Terminating, DAGState.Stopping).contains(getState),
      s"$dagId $getState")
    assert(curState == getState, s"$dagId $curState")
    val newState = if (canFinishRunningTerminating(curState)) {
      transitionToCommittingSucceededFailed()
    } else if (canFinishStopping(curState)) {
      DAGState.Killed
    } else {
      curState
    }
    assert(stateTransition.transition(getState, newState)(
      (DAGState.Running, Seq(DAGState.Running, DAGState.Committing, DAGState.Succeeded)),
      (DAGState.Terminating, Seq(DAGState.Terminating, DAGState.Failed)),
      (DAGState.Stopping, Seq(DAGState.Stopping, DAGState.Killed))))
    newState
  }

  /**
   * Any failed or killed vertex moves Running to Terminating before this can run. Therefore "all
   * succeeded" can only hold in Running. With 3 vertices, 3 successes lead to commitOutput, while
   * 2 successes and 1 kill, seen in Terminating, lead to Failed.
   */
  private def transitionToCommittingSucceededFailed(): DAGState.DAGState = {
    assert(Seq(DAGState.Running, DAGState.Terminating).contains(getState), s"$dagId $getState")
    assert(canFinishRunningTerminating(getState), s"$dagId $getState")

    val newState = if (numSucceededVertices == numVertices) {
      // all Vertices have succeeded
      assert(getState == DAGState.Running)
      // commitOutput returns Succeeded when there is nothing to commit, and Committing when
      // commits were started asynchronously.
      commitOutput()
    } else {
      // there is at least one failed Vertex
      assert(getState == DAGState.Terminating)
      DAGState.Failed
    }
    assert(stateTransition.transition(getState, newState)(
      (DAGState.Running, Seq(DAGState.Committing, DAGState.Succeeded)),
      (DAGState.Terminating, Seq(DAGState.Failed))))
    newState
  }

  /**
   * This is allowed only from Running. Every WorkerVertex is asked to stop, and the triggering
   * event is recorded in diagnostics.
   */
  private def transitionToTerminating(event: DAGEvent): DAGState.DAGState = {
    assert(Seq(DAGState.Running).contains(getState), s"$dagId $getState")
    LOG.info(s"Terminating: " +
      s"sending VertexEventKillRequest to Vertexes in $name")
    sendKillRequestToWorkerVertices()

    val newState = DAGState.Terminating
    assert(stateTransition.transition(getState, newState)(
      (DAGState.Running, Seq(DAGState.Terminating))))
    addToDiagnostics(s"Terminating unsuccessfully: ${event.toString}")
    newState
  }

  override def initialize(
    dagProto: DAGAPI.DAGProto,
    openContainerGroups: mutable.Map[String, ContainerGroup],
    sessionMode: Boolean): Unit = {
    // The user check runs only when debug logging is on, because of the short-circuit.
    assert(Seq(DAGState.New).contains(getState), s"$dagId $getState")
    assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    val curState = getState
    // initDag returns only Inited or Succeeded, and the match below handles exactly those two
    // values.
    val newState = initDag(dagProto, openContainerGroups, sessionMode)
    setState(newState)
    assert(stateTransition.transition(curState, getState)(
      (DAGState.New, Seq(DAGState.Inited, DAGState.Succeeded))))
    val initTime = appContext.clock.getTime
    newState match {
      case DAGState.Inited =>
        sendDagHistoryEvent(DAGState.Inited, initTime, None)
      case DAGState.Succeeded =>
        // A DAG with no vertices never runs, so its init time also serves as both start and finish
        // time in the history event.
        sendDagHistoryEvent(DAGState.Succeeded, initTime, Some(initTime))
    }
    // Even a DAG that succeeds here has not dispatched DAGAppMasterEventDAGFinished yet. That
    // happens when handle processes DAGEventStartDAG in Succeeded and checkFinishedDaemonVertices
    // finds 0 of 0 daemon vertices killed.
    assert(!sentDagFinished)
    LOG.info(s"DAG $name/$dagId initializes from $curState to $newState")
  }

  /**
   * @return DAGState.Inited if numVertices > 0,
   *         DAGState.Succeeded if numVertices == 0
   */
  private def initDag(
    dagProto: DAGAPI.DAGProto,
    openContainerGroups: mutable.Map[String, ContainerGroup],
    sessionMode: Boolean): DAGState.DAGState = {
    // The order matters. Vertices, edges and groups are built first, then priorities are fixed and
    // checked. Next, ContainerGroups are joined and the retry limit is set. The progress map is
    // filled before group handlers start, and only then are schedulers told which vertices join.
    this.dagProto = dagProto
    this.numVertices = dagProto.getVerticesCount

    // set up VertexGroup and ContainerGroup
    val localContainerGroups = createVertexEdge(dagProto, openContainerGroups, sessionMode)

    // Priorities are recomputed before the check below, so only the scheme's result has to satisfy
    // it. Under the intact scheme the priorities from the proto must already satisfy it. For an
    // edge A to B with both at priority 3 the require fails, and its message lists that edge name.
    updateWorkerVertexPriorityIfNecessary()

    require(edges.values.forall { edge => edge.srcVertex.priority < edge.destVertex.priority },
      { "Vertex priority should be strictly greater than all producer vertex priorities: " +
          edges.filter { case (_, edge) => edge.srcVertex.priority >= edge.destVertex.priority }
            .map { case (edgeName, _) => edgeName }.mkString(",") })

    // set up ContainerGroups
    containerGroups = localContainerGroups.map { case (name, tuple) => (name, tuple._1) }
    // Each ContainerGroup learns about this DAG and its DaemonVertices, by name, before any of its
    // handlers are started.
    containerGroups.values.foreach(_.notifyDagJoining(dagId, daemonVertexMap))

    // calculate maxFailedTaskAttempts
    val dagMaxFailedTaskAttempts: Int = dagConf.getTaskMaxFailedAttempts
    // The group limit is the smallest setting among the ContainerGroups, floored at 1. For
    // example, a DAG setting of 4 with groups set to 3 and 5 gives 3 and logs a warning. With no
    // ContainerGroups the limit is 1, so any DAG setting above 1 is lowered to 1.
    require(dagMaxFailedTaskAttempts > 0,
      "Max attempts for each Task should be greater than zero: " + dagMaxFailedTaskAttempts)
    val containerGroupsMaxFailedTaskAttempts = if (containerGroups.isEmpty) {
      1
    } else {
      math.max(containerGroups.values.map(_.containerGroupConf.getTaskMaxFailedAttempts).min, 1)
    }
    maxFailedTaskAttempts =
      if (dagMaxFailedTaskAttempts <= containerGroupsMaxFailedTaskAttempts) {
        LOG.info(s"Max attempts for each Task set to $dagMaxFailedTaskAttempts")
        dagMaxFailedTaskAttempts
      } else {
        LOG.warn(s"Max attempts for each Task $dagMaxFailedTaskAttempts " +
          s"exceeds the limit $containerGroupsMaxFailedTaskAttempts")
        containerGroupsMaxFailedTaskAttempts
      }
    assert(maxFailedTaskAttempts >= 1)

    // containerGroupProgressMap is initialized before starting ContainerGroups
    updateContainerGroupProgressMap()

    // Handlers start only after containerGroupProgressMap has an entry for every group. Otherwise
    // the lookups in workerVertexFinished could find nothing.
    containerGroups.values.foreach(_.tryStartHandler())

    // This runs after the groups of this DAG are known, so the shared open map reflects what this
    // DAG created or reused.
    updateOpenContainerGroups(openContainerGroups, localContainerGroups)

    containerGroups.foreach { case (containerGroupName, containerGroup) =>
      // Every group has an entry here, because updateContainerGroupProgressMap iterates over the
      // same containerGroups keys. A group with no WorkerVertex of this DAG is sent an empty set.
      val (workerVertexIds, _) = containerGroupProgressMap(containerGroupName)
      containerGroup.taskScheduler.handle(TaskSchedulerEventWorkerVertexJoining(workerVertexIds))
    }

    // With no vertices, every group is told at once that the DAG is leaving. transitionToInited is
    // skipped, so no handler or input pool is started and transitionedToInited stays false.
    if (numVertices == 0) {
      LOG.info("DAG succeeds with no vertexes: " + dagId)
      containerGroups.values.foreach(_.notifyDagLeaving(dagId))
      DAGState.Succeeded
    } else {
      transitionToInited()
      DAGState.Inited
    }
  }

  private def transitionToInited(): Unit = {
    // The notifier starts before the vertex handlers, so state updates emitted while those
    // handlers start are already handled.
    stateUpdateNotifier.startHandler()

    inputExecutionContext = Utils.newCachedThreadPool(
      s"DAG${dagId.id}-Input",
      rethrow = false,
      ugi = Some(dagUgi),
      classLoader = Some(internalClassLoader))

    // start handlers of WorkerVertices and DaemonVertices
    vertices.values.foreach(_.startHandlers())
    daemonVertexMap.values.foreach(_.startHandlers())

    // finishedWorkerVertices and terminate read this flag to decide whether the handlers and pools
    // started here must be stopped.
    transitionedToInited = true
  }

  override def handle(event: DAGEvent): Unit = {
    val curState = getState
    // Once the DAG is Killed, Succeeded or Failed, only start, counter and daemon-vertex events
    // are processed, and every other event is dropped silently. Late daemon kills must still
    // arrive so that checkFinishedDaemonVertices can eventually report completion.
    val ignored = (curState == DAGState.Killed ||
      curState == DAGState.Succeeded ||
      curState == DAGState.Failed) && !(
        event match {
          case DAGEventStartDAG(_) => true
          case DAGEventCounterUpdate(_) => true
          case DAGEventDaemonVertexFailed(_) => true
          case DAGEventDaemonVertexKilled(_) => true
          case _ => false
        })
    if (!ignored) {
      val newState = event match {
        case DAGEventStartDAG(urlsToClassLoader) =>
          // startDag moves Inited to Running, and leaves Succeeded unchanged for a DAG without
          // vertices.
          val newState = startDag(curState, urlsToClassLoader)
          setState(curState, newState)
          newState
        case vertexEvent: DAGEventVertexSucceeded =>
          val vertexId = vertexEvent.vertexId
          vertexSucceeded(vertexId, vertexEvent.numTasks, vertexEvent.duration)
          val newState = checkFromCanFinishRunningTerminatingStopping(curState)
          setState(curState, newState)
          newState
        case vertexEvent: DAGEventVertexFailed =>
          val vertexId = vertexEvent.vertexId
          vertexFailed(vertexId, vertexEvent.diagnostic, vertexEvent.numTasks, vertexEvent.duration)
          // A failure seen in Running switches to Terminating and kills the remaining vertices. In
          // Terminating or Stopping the state is left as it is.
          val newState1 = if (curState == DAGState.Running) {
            transitionToTerminating(event)
          }  else {
            curState
          }
          // we need intermediate state because of checkFromCanFinishRunningTerminatingStopping()
          setState(curState, newState1)
          // The completion check is then run from the intermediate state. For a DAG with one
          // vertex that fails in Running, the single event moves the state Running to Terminating
          // to Failed.
          val newState = checkFromCanFinishRunningTerminatingStopping(newState1)
          setState(newState1, newState)

          assert(stateTransition.transition(curState, getState)(
            (DAGState.Running, Seq(DAGState.Terminating, DAGState.Failed)),
            (DAGState.Terminating, Seq(DAGState.Terminating, DAGState.Failed)),
            (DAGState.Stopping, Seq(DAGState.Stopping, DAGState.Killed))))
          newState
        case vertexEvent: DAGEventVertexKilled =>
          val vertexId = vertexEvent.vertexId
          vertexKilled(vertexId)
          // A kill is handled exactly like a failure, except that it adds no diagnostics line of
          // its own.
          val newState1 = if (curState == DAGState.Running) {
            transitionToTerminating(event)
          } else {
            curState
          }

          // we need intermediate state because of checkFromCanFinishRunningTerminatingStopping()
          setState(curState, newState1)
          val newState = checkFromCanFinishRunningTerminatingStopping(newState1)
          setState(newState1, newState)

          assert(stateTransition.transition(curState, getState)(
            (DAGState.Running, Seq(DAGState.Terminating, DAGState.Failed)),
            (DAGState.Terminating, Seq(DAGState.Terminating, DAGState.Failed)),
            (DAGState.Stopping, Seq(DAGState.Stopping, DAGState.Killed))))
          newState
        case DAGEventCommitSucceeded =>
          // Commit results are posted from Future callbacks on appContext.executionContext. The
          // one-argument setState is used because these branches do not rely on the curState read
          // at entry.
          val newState = commitSucceeded()
          setState(newState)
          newState
        case DAGEventCommitFailed(th) =>
          val newState = commitFailed(th)
          setState(newState)
          newState
        case DAGEventKillDAG =>
          // killDag moves the DAG toward Killed or Stopping, or leaves it unchanged in Committing,
          // Stopping or a finished state.
          val newState = killDag(curState)
          setState(curState, newState)
          newState
        case DAGEventCounterUpdate(updates) =>
          // Counter updates never change the state, and they are accepted after the DAG finishes
          // so that late counts are still added.
          counterUpdate(updates)
          curState
        case DAGEventDaemonVertexFailed(vertexId) =>
          // A daemon failure in Running triggers Terminating and kills the WorkerVertices. It
          // never finishes the DAG by itself; completion is still driven by WorkerVertex events.
          daemonVertexFailed(vertexId)
          val newState1 = if (curState == DAGState.Running) {
            transitionToTerminating(event)
          }  else {
            curState
          }
          setState(curState, newState1)
          assert(stateTransition.transition(curState, getState)(
            (DAGState.Running, Seq(DAGState.Terminating)),
            stateTransition.noStateChange(DAGState.Terminating, DAGState.Stopping, DAGState.Killed,
              DAGState.Committing, DAGState.Succeeded, DAGState.Failed)))
          newState1
        case DAGEventDaemonVertexKilled(vertexId) =>
          // A daemon kill changes only the bookkeeping. It may, however, complete the final report
          // checked below.
          daemonVertexKilled(vertexId)
          curState
      }
      assert(getState == newState)

      // Side effects run only on a real change. Entering Running records the start time. Going
      // from Inited straight to Killed closes everything that was set up. Any other finished state
      // stops the notifier and the input pool.
      if (curState != newState) {
        if (newState == DAGState.Running) {
          startTime = appContext.clock.getTime
          sendDagHistoryEvent(DAGState.Running, startTime, None)
        } else if (curState == DAGState.Inited && newState == DAGState.Killed) {
          closeWithoutStart(isFatal = false)
        } else if (DAGState.isFinished(newState)) {
          finishedWorkerVertices(isFatal = false)
        }
        LOG.info(s"DAG ($event) $name transitions from $curState to $newState")
      } else {
        LOG.debug(s"DAG ($event) $name stays in $newState")
      }

      // The report is retried on every event after finishing until all started DaemonVertices are
      // killed. With 2 daemons started, the first DAGEventDaemonVertexKilled finds 1 of 2 and does
      // nothing; the second dispatches DAGFinished and the final history event.
      if (DAGState.isFinished(newState) && !sentDagFinished) {
        checkFinishedDaemonVertices(newState) // notify ContainerGroups if all DaemonVertices are killed
        if (sentDagFinished) {
          // startTime is still 0 if the DAG never reached Running.
          sendDagHistoryEvent(newState, appContext.clock.getTime, Some(startTime))
        }
      }

      // These bounds must hold after every handled event.
      assert(numCompletedVertices <= vertices.size)
      assert(numKilledDaemonVertices <= numStartedDaemonVertices)
    }
  }

  private def createVertexEdge(
    dagProto: DAGAPI.DAGProto,
    openContainerGroups: mutable.Map[String, ContainerGroup],
    sessionMode: Boolean): immutable.Map[String, (ContainerGroup, Boolean)] = {
    // Vertex groups are built first because createWorkerVertex reads their merged input
    // descriptors.
    val vertexGroupProtos = dagProto.getVertexGroupsList.asScala
    // Duplicate group names are rejected before any group is built. For example, two groups named
    // "u" fail this check.
    require(vertexGroupProtos.map(_.getGroupName).distinct.size == vertexGroupProtos.size,
      "All VertexGroup names must be distinct: " + vertexGroupProtos.map(_.getGroupName).toString)
    vertexGroups = vertexGroupProtos.map { vertexGroupProto =>
      val vertexGroup = new VertexGroup(vertexGroupProto)
      vertexGroup.groupName -> vertexGroup
    }.toMap

    // Every ContainerGroup offered for reuse must still be open both before and after this DAG
    // claims groups.
    assert(openContainerGroups.values.forall(_.isOpenForCrossDagReuse), s"$dagId $openContainerGroups")
    val localContainerGroups: immutable.Map[String, (ContainerGroup, Boolean)] =
      getLocalContainerGroups(dagProto, openContainerGroups, sessionMode)

    createWorkerVertexEdge(dagProto, localContainerGroups)

    // now that inputVertices and outputVertices of all Vertex objects have been initialized,
    // we can check VertexGroups
    vertexGroups.values.withFilter(_.outputs.nonEmpty).foreach { vertexGroup =>
      vertexGroup.groupMembers.foreach { member =>
        assert(vertexMap.isDefinedAt(member), s"$dagId $member")
      }
    }

    assert(numVertices == vertices.size)
    // DaemonVertex indexes start right after the WorkerVertex indexes 0 to numVertices - 1. With 3
    // WorkerVertices, the first group's DaemonVertices start at 3.
    createDaemonVertex(numVertices, localContainerGroups)

    // A name may not be used by both a WorkerVertex and a DaemonVertex, since lookups by name go
    // to separate maps.
    val empty: Boolean = vertexMap.keySet.intersect(daemonVertexMap.keySet).isEmpty
    require(empty, "All Vertex names must be distinct: " +
      vertexMap.keySet.toString + " " + daemonVertexMap.keySet.toString)

    localContainerGroups
  }

  private def updateContainerGroupProgressMap(): Unit = {
    // For each ContainerGroup this collects the WorkerVertex and DaemonVertex IDs that run in it.
    // A group used by none of them gets two empty sets.
    containerGroups.keys.foreach { containerGroupName =>
      val workerVertexIds = vertices.values
        .filter(_.containerGroup.name == containerGroupName).map(_.vertexId).toSet
      val daemonVertexIds = daemonVertices.values
        .filter(_.containerGroup.name == containerGroupName).map(_.vertexId).toSet
      containerGroupProgressMap += containerGroupName -> ((workerVertexIds, daemonVertexIds))
    }
  }

  private def createWorkerVertexEdge(
    dagProto: DAGAPI.DAGProto,
    localContainerGroups: immutable.Map[String, (ContainerGroup, Boolean)]): Unit = {
    assert(vertexGroups != null)

    val vertexProtos = dagProto.getVerticesList.asScala
    // Duplicate names are rejected before any vertex is created, because vertexMap is keyed by
    // name and would otherwise lose vertices.
    require(vertexProtos.map(_.getName).distinct.size == vertexProtos.size,
      "All WorkerVertex names must be distinct: " + vertexProtos.map(_.getName).toString)

    // Every proto is validated before the first vertex is built, so one bad vertex leaves vertices
    // empty.
    vertexProtos.foreach(checkWorkerVertexProto(localContainerGroups, _))

    // zipWithIndex makes each vertex's position in the proto list the number in its VertexID.
    vertices = vertexProtos.zipWithIndex.map { vertexProtoIndex =>
      createWorkerVertex(localContainerGroups, vertexProtoIndex)
    }.toMap

    assert(vertices.values.toSeq.map(_.seedName).distinct.size == vertices.size)

    vertexMap = vertices.map { case (_, vertex) => (vertex.seedName, vertex) }

    // All edges must exist before vertices are connected, because the pair builders below look
    // edges up by id. An unknown id throws NoSuchElementException.
    edges = dagProto.getEdgesList.asScala.map(createEdge).toMap

    val edgeProtos: immutable.Map[String, DAGAPI.EdgeProto] =
      dagProto.getEdgesList.asScala.map(edgeProto => (edgeProto.getId, edgeProto)).toMap

    // connect each WorkerVertex to its input and output WorkerVertices
    vertexProtos.foreach { vertexProto =>
      val vertex = vertexMap(vertexProto.getName)
      vertex.setInputVertices(inputVertexEdgePairs(edgeProtos, vertexProto).toMap)
      vertex.setOutputVertices(outputVertexEdgePairs(edgeProtos, vertexProto).toMap)
    }
  }

  /** openContainerGroups is updated based on localContainerGroups **/
  private def updateOpenContainerGroups(
    openContainerGroups: mutable.Map[String, ContainerGroup],
    localContainerGroups: immutable.Map[String, (ContainerGroup, Boolean)]): Unit = {
    // The Boolean from getLocalContainerGroups decides the outcome. When it is true, the group is
    // taken out of the open map if it is there and its cross-DAG reuse is stopped. When it is
    // false and the group is not yet open, it is added. A false group that is already open stays
    // as it is.
    assert(openContainerGroups.values.forall(_.isOpenForCrossDagReuse), s"$dagId $openContainerGroups")

    localContainerGroups.values.foreach { case (containerGroup, reusable) =>
      if (reusable) {
        if (openContainerGroups.isDefinedAt(containerGroup.name)) {
          assert(containerGroup == openContainerGroups(containerGroup.name))
          LOG.info(s"ContainerGroup ${containerGroup.name}/${containerGroup.id} no longer reuse across DAGs")
          openContainerGroups -= containerGroup.name
        } else {
          LOG.info(s"ContainerGroup ${containerGroup.name}/${containerGroup.id} not for reuse across DAGs")
        }
        containerGroup.stopCrossDagReuse()
      } else if (!openContainerGroups.isDefinedAt(containerGroup.name)) {
        LOG.info(s"ContainerGroup ${containerGroup.name}/${containerGroup.id} added for reuse across DAGs")
        assert(containerGroup.isOpenForCrossDagReuse)
        openContainerGroups += (containerGroup.name -> containerGroup)
      }
    }

    assert(openContainerGroups.values.forall(_.isOpenForCrossDagReuse))
  }

  /** return name => (ContainerGroup, Boolean) */
  private def getLocalContainerGroups(
    dagProto: DAGAPI.DAGProto,
    openContainerGroups: mutable.Map[String, ContainerGroup],
    sessionMode: Boolean): immutable.Map[String, (ContainerGroup, Boolean)] = {
    // The result maps each ContainerGroup name to the pair returned by
    // ContainerGroup.getOrCreateContainerGroup.
    val containerGroupProtos = dagProto.getContainerGroupsList.asScala
    require(containerGroupProtos.map(_.getName).distinct.size == containerGroupProtos.size,
      "All ContainerGroup names must be distinct: " + containerGroupProtos.map(_.getName).toString)

    // DaemonVertex seed numbers start after all WorkerVertices and all DaemonVertices of this DAG.
    val numDaemonVertices: Int = containerGroupProtos.map(_.getDaemonVerticesCount).sum

    // assign seed numbers to DaemonVertices
    var daemonVertexSeedStartIndex = numVertices + numDaemonVertices
    // map over the buffer runs in order, so the var below advances between groups as intended. For
    // example, with 3 WorkerVertices and groups holding 2 and 1 daemons the start is 6. If the
    // first group is newly created with 2 seeds, the second group gets 8.
    containerGroupProtos.map { containerGroupProto =>
      val localContainerGroup =
        ContainerGroup.getOrCreateContainerGroup(this,
          daemonVertexSeedStartIndex, openContainerGroups, containerGroupProto,
          sessionMode, appContext)

      // A group created by another DAG already has its seeds, so the index is not advanced for it.
      if (localContainerGroup._1.creatorDagId == dagId) {
        // if a ContainerGroup is created, increment daemonVertexSeedStartIndex by the number of DaemonVertices
        // in the ContainerGroup, so that a seed number is assigned at most once to each DaemonVertex
        daemonVertexSeedStartIndex += localContainerGroup._1.daemonVertexSeeds.size
      }

      localContainerGroup._1.name -> localContainerGroup
    }.toMap
  }

  /**
   * The fold passes each ContainerGroup its start index and advances it by the number of
   * DaemonVertices created. From start 3, groups with 2 and 1 daemons get 3 and 5. Which group
   * comes first follows the iteration order of the map.
   */
  private def createDaemonVertex(
    startIndex: Int,
    localContainerGroups: immutable.Map[String, (ContainerGroup, Boolean)]): Unit = {
    val daemons = localContainerGroups.values.map(_._1)
      .foldLeft((startIndex, Seq.empty[DaemonVertex])) { case ((index, vertices), containerGroup) =>
        val newDaemonVertices = containerGroup.createDaemonVertices(appContext, this, index)
        daemonVertexGroups += (containerGroup.id -> newDaemonVertices)
        (index + newDaemonVertices.size, vertices ++ newDaemonVertices)
      }._2

    require(daemons.map(_.seedName).distinct.size == daemons.size,
      "All DaemonVertex names must be distinct: " + daemons.map(_.seedName).toString)

    daemonVertices = daemons.map(v => (v.vertexId, v)).toMap
    daemonVertexMap = daemons.map(v => (v.seedName, v)).toMap

    // The total must equal the sum of seeds over all groups, so duplicate seedNames collapsing in
    // the map would be caught.
    assert(daemonVertexMap.size ==
      localContainerGroups.values.map(_._1.daemonVertexSeeds.size).sum)
  }

  private def inputVertexEdgePairs(
    edgeProtos: immutable.Map[String, DAGAPI.EdgeProto],
    vertexProto: DAGAPI.VertexProto): Seq[(WorkerVertex, Edge)] = {
    // Each in-edge id is mapped to its producer WorkerVertex and Edge. The producer name comes
    // from the edge proto, not from the vertex.
    vertexProto.getInEdgeIdsList.asScala.toSeq map { inEdgeId =>
      val inEdgeProto = edgeProtos(inEdgeId)
      val inEdge = edges(inEdgeId)
      val inVertex = vertexMap(inEdgeProto.getInputVertexName)
      (inVertex, inEdge)
    }
  }

  private def outputVertexEdgePairs(
    edgeProtos: immutable.Map[String, DAGAPI.EdgeProto],
    vertexProto: DAGAPI.VertexProto): Seq[(WorkerVertex, Edge)] = {
    // In parallel to inputVertexEdgePairs()
    vertexProto.getOutEdgeIdsList.asScala.toSeq map { outEdgeId =>
      val outEdgeProto = edgeProtos(outEdgeId)
      val outEdge = edges(outEdgeId)
      val outVertex = vertexMap(outEdgeProto.getOutputVertexName)
      (outVertex, outEdge)
    }
  }

  private def checkWorkerVertexProto(
    localContainerGroups: immutable.Map[String, (ContainerGroup, Boolean)],
    vertexProto: DAGAPI.VertexProto): Unit = {
    // taskResource is a def, so it is evaluated again for the failure message only when the
    // require fails.
    def taskResource: Utils.MR3Resource = Utils.toMr3Resource(vertexProto.getResource)

    val containerGroupName = StringInterner.weakIntern(vertexProto.getContainerGroupName)
    require(localContainerGroups.isDefinedAt(containerGroupName),
      "ContainerGroup must be defined: " + containerGroupName)

    val containerGroup = localContainerGroups(containerGroupName)._1
    // A task shares its container with the group's DaemonVertex, so both resources together must
    // fit within the ContainerGroup resource.
    require(containerGroup.daemonVertexResource + taskResource <= containerGroup.containerResource,
      s"DaemonVertex resource + WorkerVertex (${vertexProto.getName}) resource exceeds ContainerGroup resource" +
        s" ($containerGroupName): " +
        s"DaemonVertex resource = ${containerGroup.daemonVertexResource}, WorkerVertex resource = $taskResource, ContainerGroup resource = ${containerGroup.containerResource}")
  }

  private def createWorkerVertex(
    localContainerGroups: immutable.Map[String, (ContainerGroup, Boolean)],
    vertexProtoIndex: (DAGAPI.VertexProto, Int)): (VertexID, WorkerVertex) = {
    assert(vertexGroups != null)

    // The index from zipWithIndex becomes the vertex number inside this DAG's id space.
    val vertexId = com.pelbevex.mr3.common.VertexID.newInstance(dagId, vertexProtoIndex._2)
    val vertexProto = vertexProtoIndex._1

    val name = vertexProto.getName
    val groupInputSpecs: List[GroupInputSpec] =
      // One GroupInputSpec is produced per vertex group that holds a merged input descriptor for
      // this vertex name. A vertex that consumes no group gets an empty list.
      vertexGroups.values.toList.flatMap { vertexGroup =>
        vertexGroup.mergedInputDescriptors.get(name).map { mergedInputDescriptor =>
          new GroupInputSpec(vertexGroup.groupName, vertexGroup.groupMembers, mergedInputDescriptor)
        }.toList
      }

    val containerGroupName = StringInterner.weakIntern(vertexProto.getContainerGroupName)
    val containerGroup = localContainerGroups(containerGroupName)._1

    val vertex: WorkerVertex =
      WorkerVertex(
        vertexId,
        vertexProto,
        appContext,
        this,
        containerGroup,
        !commitAllOutputsOnSuccess,
        groupInputSpecs)

    (vertexId, vertex)
  }

  private def createEdge(edgeProto: DAGAPI.EdgeProto): (String, Edge) = {
    val edgeProperty = EdgeProperty.decode(edgeProto)
    val edgeName = StringInterner.weakIntern(edgeProto.getId)
    // Every edge is created as a PullEdge. Its name is interned so that equal ids share one
    // string.
    val edge = Edge(this, PullEdge, edgeProperty, edgeName)
    (edgeName, edge)
  }

  private def startDag(
    curState: DAGState.DAGState,
    urlsToClassLoader: List[URL]): DAGState.DAGState = {
    assert(Seq(DAGState.Inited, DAGState.Succeeded).contains(getState), s"$dagId $getState")
    assert(curState == getState, s"$dagId $curState")

    val newState = if (curState == DAGState.Inited) {
      // URLs are added before anything starts, so DaemonVertex and WorkerVertex code can load
      // classes from them.
      if (urlsToClassLoader.nonEmpty) {
        dagClassLoader.addUrls(urlsToClassLoader)
      }

      // start DaemonVertices before WorkerVertices
      daemonVertexMap.values.foreach(_.initializeThenStart())
      daemonVertexMap.values.foreach(_.startVertexManager())
      // Every DaemonVertex of this DAG counts as started. checkFinishedDaemonVertices waits for
      // this many kills.
      numStartedDaemonVertices = daemonVertexMap.size

      for (vertex <- vertices.values if vertex.inputVerticesCount == 0) {
        vertex.handle(new VertexEventInitialize(0))
      }
      LOG.info("DAG " + name + " started running")
      DAGState.Running
    } else {
      curState
    }

    assert(stateTransition.transition(getState, newState)(
      (DAGState.Inited, Seq(DAGState.Running)),
      stateTransition.noStateChange(DAGState.Succeeded)))
    newState
  }

  private def commitOutput(): DAGState.DAGState = {
    // When nothing needs committing, the DAG succeeds immediately with no asynchronous step.
    val finalOutputCommitters = getFinalOutputCommitters

    val newState = if (finalOutputCommitters.isEmpty) {
      DAGState.Succeeded
    } else {
      // the commit process is executed asynchronously
      implicit val executionContext: ExecutionContextExecutorService = appContext.executionContext
      // The commits themselves run on the DAG pool in startOutputCommitter. The result callbacks
      // run on appContext.executionContext, the implicit context here, and post the result back
      // through handle. Future.sequence fails as soon as any commit fails.
      try {
        val committers: Future[immutable.Seq[Unit]] =
          Future.sequence(finalOutputCommitters.map { case (logName, outputCommitter) =>
            startOutputCommitter(logName, outputCommitter)
          })
        committers foreach { _ =>
          handle(DAGEventCommitSucceeded)
        }
        committers.failed.foreach { th =>
          handle(DAGEventCommitFailed(th))
        }
      } catch {
        case error: OutOfMemoryError =>
          LOG.error("DAG.commitOutput() failed: " + name, error)
          handle(DAGEventCommitFailed(error))
      }
      // Committing is returned at once. The state moves on only when DAGEventCommitSucceeded or
      // DAGEventCommitFailed is handled.
      DAGState.Committing
    }

    assert(stateTransition.transition(getState, newState)(
      (DAGState.Running, Seq(DAGState.Committing, DAGState.Succeeded))))
    newState
  }

  private def getFinalOutputCommitters: List[(String, OutputCommitter)] = {
    val sharedOutputCommitters: List[(String, OutputCommitter)] =
      // Each vertex group with outputs contributes shared committers, obtained through its first
      // member vertex.
      vertexGroups.values.withFilter(_.outputs.nonEmpty).flatMap { groupInfo =>
        val vertex = vertexMap(groupInfo.groupMembers.head)
        vertex.getSharedOutputCommitters(groupInfo.groupName, groupInfo.outputs)
      }.toList

    // Unshared committers of every WorkerVertex are added only when all outputs are committed on
    // DAG success.
    if (commitAllOutputsOnSuccess) {
      sharedOutputCommitters ++
        vertices.values.flatMap(_.getUnsharedOutputCommitters).toList
    } else {
      sharedOutputCommitters
    }
  }

  @UncheckedExceptions
  private def startOutputCommitter(
    logName: String,
    outputCommitter: OutputCommitter): Future[Unit] = {
    // An exception from commitOutput fails this Future, and through it the sequence built in
    // commitOutput.
    Future {
      LOG.info(s"Committing output: $logName")
      outputCommitter.commitOutput()
    }(executionContext)
  }

  private def vertexSucceeded(vertexId: VertexID, numTasks: Int, duration: Duration): Unit = {
    assert(Seq(DAGState.Running, DAGState.Terminating, DAGState.Stopping).contains(getState),
      s"$dagId $getState")

    // The DAG can finish only through these counts, checked afterwards in
    // checkFromCanFinishRunningTerminatingStopping.
    numCompletedVertices += 1
    numSucceededVertices += 1

    val vertexName = vertices(vertexId).seedName
    LOG.info(s"WorkerVertex $vertexName succeeded in DAG $name with $numTasks tasks in $duration," +
      s" numVertices = $numVertices, numSucceededVertices = $numSucceededVertices")

    // Counts of 0 and 1 both print as "1 task". The name and the count are each padded to 16
    // characters in the diagnostics line.
    val numTasksStr = if (numTasks > 1) s"$numTasks tasks" else "1 task"
    addToDiagnostics("%-16s %-16s %s".format(vertexName, numTasksStr, duration))

    workerVertexFinished(vertexId)
  }

  private def vertexFailed(
    vertexId: VertexID,
    diagnosticVertex: Option[String],
    numTasks: Int,
    duration: Duration): Unit = {
    assert(Seq(DAGState.Running, DAGState.Terminating, DAGState.Stopping).contains(getState),
      s"$dagId $getState")

    numCompletedVertices += 1
    numFailedVertices += 1

    val vertexName = vertices(vertexId).seedName
    LOG.info(s"WorkerVertex $vertexName failed in DAG $name with $numTasks tasks in $duration")

    val numTasksStr = if (numTasks > 1) s"$numTasks tasks" else "1 task"
    // diagnosticVertex is an Option and is formatted with %s, so the text reads Some(...) or None.
    addToDiagnostics("%-16s %-16s %s: Failed, %s".format(vertexName, numTasksStr, duration, diagnosticVertex))

    workerVertexFinished(vertexId)
  }

  private def vertexKilled(vertexId: VertexID): Unit = {
    assert(Seq(DAGState.Running, DAGState.Terminating, DAGState.Stopping).contains(getState),
      s"$dagId $getState")

    // A kill adds no diagnostics line here. transitionToTerminating records the event when the DAG
    // was Running.
    numCompletedVertices += 1
    numKilledVertices += 1

    LOG.info(s"WorkerVertex $vertexId killed in DAG $name")

    workerVertexFinished(vertexId)
  }

  private def commitSucceeded(): DAGState.DAGState = {
    // This is reached only after commitOutput returned Committing.
    assert(Seq(DAGState.Committing).contains(getState), s"$dagId $getState")

    LOG.info(s"DAG $dagId successfully committed")

    val newState = DAGState.Succeeded

    assert(stateTransition.transition(getState, newState)(
      (DAGState.Committing, Seq(DAGState.Succeeded))))
    newState
  }

  private def commitFailed(cause: Throwable): DAGState.DAGState = {
    assert(Seq(DAGState.Committing).contains(getState), s"$dagId $getState")

    LOG.error(s"Commit failed on DAG $name")

    // The committer list is rebuilt the same way as for the commit. It cannot be empty, because an
    // empty list leads straight to Succeeded instead of Committing.
    val finalOutputCommitters = getFinalOutputCommitters
    assert(finalOutputCommitters.nonEmpty)

    assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == dagUgi)

    // Each abort is attempted separately, and its exception is only logged, so one failing abort
    // does not stop the rest.
    finalOutputCommitters.foreach { case (logName, outputCommitter) =>
      try {
        outputCommitter.abortOutput()
      } catch {
        case e: Throwable =>
          // ignore the failure
          LOG.error(s"Failed to abort output $logName", e)
      }
    }

    val newState = DAGState.Failed

    assert(stateTransition.transition(getState, newState)(
      (DAGState.Committing, Seq(DAGState.Failed))))

    // If cause.getMessage is null, the text "null" is appended.
    addToDiagnostics("Commit failed on DAG " + name + ": " + cause.getMessage)
    newState
  }

  private def killDag(curState: DAGState.DAGState): DAGState.DAGState = {
    assert(Seq(DAGState.New, DAGState.Inited, DAGState.Running, DAGState.Terminating,
      DAGState.Committing, DAGState.Stopping).contains(getState), s"$dagId $getState")

    // A DAG that is New or Inited is killed at once. A Running DAG sends kill requests and waits
    // in Stopping. A Terminating DAG switches to Stopping, so it ends as Killed rather than
    // Failed. Committing is not interrupted, and its commit result decides the outcome.
    val newState = if (DAGState.New == curState) {
      DAGState.Killed
    } else if (DAGState.Inited == curState) {
      DAGState.Killed
    } else if (DAGState.Running == curState) {
      LOG.info("KillDAG: sending VertexEventKillRequest to Vertexes in " + name)
      sendKillRequestToWorkerVertices()
      DAGState.Stopping
    } else if (DAGState.Terminating == curState) {
      DAGState.Stopping
    } else {
      curState
    }

    assert(stateTransition.transition(getState, newState)(
      (DAGState.New, Seq(DAGState.Killed)),
      (DAGState.Inited, Seq(DAGState.Killed)),
      (DAGState.Running, Seq(DAGState.Stopping)),
      (DAGState.Terminating, Seq(DAGState.Stopping)),
      stateTransition.noStateChange(DAGState.Committing, DAGState.Succeeded, DAGState.Failed,
        DAGState.Stopping)))

    if (curState != newState) {
      addToDiagnostics("DAGEventKillDAG received in " + curState)
    }
    newState
  }

  // read/write to dagCounters should be put inside handleLock
  private def counterUpdate(updates: immutable.Map[DAGCounter, Long]): Unit = {
    // Values are added to the counter, not assigned. Two updates of 2 to NUM_SUCCEEDED_TASKS leave
    // it at 4.
    assert(Seq(DAGState.Running, DAGState.Terminating, DAGState.Stopping,
      DAGState.Committing, DAGState.Succeeded, DAGState.Failed, DAGState.Killed)
        .contains(getState), s"$dagId $getState")
    this.handleLock.synchronized {
      updates.foreach { case (counter, value) => dagCounters.findCounter(counter).increment(value) }
    }
  }

  private def daemonVertexFailed(vertexId: VertexID): Unit = {
    assert(Seq(DAGState.Running, DAGState.Terminating, DAGState.Stopping,
      DAGState.Killed, DAGState.Committing, DAGState.Succeeded, DAGState.Failed).contains(getState),
      s"$dagId $getState")

    // A failure only increases the count. The progress map is left unchanged, so only a kill
    // releases a DaemonVertex from its ContainerGroup.
    numFailedDaemonVertices += 1
    LOG.info(s"DaemonVertex $vertexId failed in DAG $name")
  }

  private def daemonVertexKilled(vertexId: VertexID): Unit = {
    assert(Seq(DAGState.Running, DAGState.Terminating, DAGState.Stopping,
      DAGState.Killed, DAGState.Committing, DAGState.Succeeded, DAGState.Failed).contains(getState),
      s"$dagId $getState")

    // This counter is what checkFinishedDaemonVertices compares against numStartedDaemonVertices.
    numKilledDaemonVertices += 1
    LOG.info(s"DaemonVertex $vertexId killed in DAG $name")

    daemonVertexFinished(vertexId)
  }

  /** update containerGroupProgressMap */
  private def workerVertexFinished(vertexId: VertexID): Unit = {
    // When the last WorkerVertex of a ContainerGroup finishes, that group's DaemonVertices are
    // asked to stop. For example, with workers {v1, v2} and daemon {d1}, finishing v1 does
    // nothing. Finishing v2 sends d1 a kill request, and d1's kill later empties the daemons and
    // notifies the group.
    val vertex: WorkerVertex = vertices(vertexId)

    val containerGroupName = vertex.containerGroup.name
    val (workers, daemons) = containerGroupProgressMap(containerGroupName)
    assert(workers.contains(vertexId), s"$dagId $vertexId")
    val newWorkers = workers - vertexId
    containerGroupProgressMap += containerGroupName -> ((newWorkers, daemons))

    if (newWorkers.isEmpty) {
      LOG.info(s"WorkerVertexes in ContainerGroup finished: $containerGroupName")

      // send VertexEventKillRequest ==> handle(DAGEventDaemonVertexKilled) ==> daemonVertexFinished()
      daemons.foreach(daemonVertices(_).handle(VertexEventKillRequest))

      // If the group has no DaemonVertices, it is told right away that the DAG is leaving.
      checkNotifyDagLeaving(containerGroupName, daemons)
    }
  }

  private def daemonVertexFinished(vertexId: VertexID): Unit = {
    val vertex: DaemonVertex = daemonVertices(vertexId)

    val containerGroupName = vertex.containerGroup.name
    val (workers, daemons) = containerGroupProgressMap(containerGroupName)
    // DaemonVertices are expected to end only after every WorkerVertex in their group has
    // finished.
    assert(workers.isEmpty, s"$dagId $workers")
    assert(daemons.contains(vertexId), s"$dagId $vertexId")
    val newDaemons = daemons - vertexId
    containerGroupProgressMap += containerGroupName -> ((workers, newDaemons))

    // The group is notified once its last live DaemonVertex is gone.
    checkNotifyDagLeaving(containerGroupName, newDaemons)
  }

  private def checkNotifyDagLeaving(
    containerGroupName: String, liveDaemonVertices: Set[VertexID]): Unit = {
    if (liveDaemonVertices.isEmpty) {
      containerGroups(containerGroupName).notifyDagLeaving(dagId)
    }
  }

  // calls to methods of ContainerGroup are delayed until all DaemonVertices terminate
  private def checkFinishedDaemonVertices(finalState: DAGState.DAGState): Unit = {
    // Only kills count toward this check; failed DaemonVertices are not included. Counters are
    // frozen into finalCounters here, so later status and history calls report fixed values. Each
    // ContainerGroup is then awaited in turn; an interrupt is only logged and the next group is
    // awaited.
    if (numKilledDaemonVertices == numStartedDaemonVertices) {

      val counters = this.handleLock.synchronized {
        val counters = getCurrentCounters
        finalCounters = Some(counters)
        counters
      }

      LOG.info(s"DAG $name sending DAGAppMasterEventDAGFinished: $counters")

      for (containerGroup <- containerGroups.values) {
        LOG.info("Waiting for ContainerGroup to finish: " + containerGroup.name)
        try {
          containerGroup.waitUntilCompleteForDag(dagId)
        } catch {
          case e: InterruptedException =>
            LOG.warn("ContainerGroup interrupted: " + containerGroup.name + "}", e)
        }
      }

      // The master is notified only after every ContainerGroup has finished with this DAG.
      appContext.dispatchToDagAppMaster(
        new DAGAppMasterEventDAGFinished(dagId, userName, dagUgi.getCredentials))

      sentDagFinished = true
    }
  }

  /**
   * These lookups use Map.apply, so an unknown name or id throws NoSuchElementException.
   */
  override def getVertex(vertexName: String): WorkerVertex = vertexMap(vertexName)

  override def getVertexWithId(vertexId: VertexID): WorkerVertex = vertices(vertexId)

  override def getDaemonVertex(vertexName: String): DaemonVertex = daemonVertexMap(vertexName)

  override def getDaemonVertices(containerGroupId: ContainerGroup.ID): Seq[DaemonVertex] = {
    // Entries exist only for ContainerGroups of this DAG, and they are registered in
    // createDaemonVertex.
    assert(daemonVertexGroups.isDefinedAt(containerGroupId), s"$dagId $daemonVertexGroups $containerGroupId")
    daemonVertexGroups(containerGroupId)
  }

  private def addToDiagnostics(message: String): Unit = {
    this.handleLock.synchronized {
      // Messages are prepended, so the list reads newest first.
      diagnostics = message :: diagnostics
    }
  }

  /**
   * the body of the method must be executed atomically
   * @param beforeFinished whether the DAG is finished or not
   * @param includeCounters whether counters will be included in the returned DAGStatus or not
   */
  override def getDagStatus(beforeFinished: Boolean, includeCounters: Boolean): DAGStatus = {
    // Asking for the final state without counters is not allowed. Vertex statuses and progress are
    // gathered before handleLock is taken, and counters and diagnostics are read under it.
    assert(beforeFinished || includeCounters, s"$dagId $beforeFinished $includeCounters")

    def findDagCounter(counterName: DAGCounter): Long = dagCounters.findCounter(counterName).getValue

    val vertexStatusMap = vertexMap.map { case (name, vertex) =>
      (name, vertex.getVertexStatus(includeCounters))
    }

    val progress = vertexStatusMap.values.foldLeft(Progress.default)(_ + _.progress)
    val curState = if (beforeFinished) getStateBeforeFinished else getState

    this.handleLock.synchronized {
      val counters = if (includeCounters) {
        // Before checkFinishedDaemonVertices freezes the counters, a live sum is built on each
        // call.
        Some(finalCounters.getOrElse(getCurrentCounters))
      } else {
        None
      }

      val numSucceedTaskAttempts = dagCounters.findCounter(DAGCounter.NUM_SUCCEEDED_TASKS).getValue
      val numFailedTaskAttempts = dagCounters.findCounter(DAGCounter.NUM_FAILED_TASKS).getValue
      val numKilledTaskAttempts = dagCounters.findCounter(DAGCounter.NUM_KILLED_TASKS).getValue
      val numLaunchedTaskAttempts = findDagCounter(DAGCounter.TOTAL_LAUNCHED_TASKS)
      val numHostLocalTaskAttempts = findDagCounter(DAGCounter.DATA_LOCAL_TASKS)
      val numRackLocalTaskAttempts = findDagCounter(DAGCounter.RACK_LOCAL_TASKS)
      // Attempts that are neither data-local nor rack-local count as any-host. For example, 10
      // launched with 6 data-local and 3 rack-local gives 1.
      val numHostAnyTaskAttempts =
        numLaunchedTaskAttempts - numHostLocalTaskAttempts - numRackLocalTaskAttempts

      DAGStatus(
        curState,
        progress,
        counters,
        vertexStatusMap,
        numSucceedTaskAttempts,
        numFailedTaskAttempts,
        numKilledTaskAttempts,
        numLaunchedTaskAttempts,
        numHostLocalTaskAttempts,
        numRackLocalTaskAttempts,
        numHostAnyTaskAttempts,
        diagnostics)
    }
  }

  private def getFinalCurrentCounters: TezCounters = {
    // Callers hold handleLock, because finalCounters is written under it.
    finalCounters.getOrElse(getCurrentCounters)
  }

  /**
   * This returns a fresh object each time. It adds the DAG-level counters to every WorkerVertex's
   * counters; DaemonVertex counters are not included.
   */
  private def getCurrentCounters: TezCounters = {
    val counters: TezCounters = new TezCounters()
    counters.incrAllCounters(dagCounters)
    vertices.values.foreach(v => counters.incrAllCounters(v.getCounters))
    counters
  }

  override def getVertexStatus(vertexName: String, includeCounters: Boolean): VertexStatus = {
    try {
      vertexMap(vertexName).getVertexStatus(includeCounters)
    } catch {
      // An unknown vertex name is reported to the caller as an MR3Exception instead of the Map
      // error.
      case _: NoSuchElementException =>
        throw new MR3Exception("Invalid vertex name " + vertexName)
    }
  }

  override def getSummary: DAGSummary = {
    // beforeFinished is false, so the summary carries the real state, including a finished one.
    val finalDagStatus = getDagStatus(beforeFinished = false, includeCounters = true)
    DAGSummary(aclManager, finalDagStatus)
  }

  override def getProgressPercentage: Float = {
    getState match {
      case DAGState.New | DAGState.Inited => 0.0f

      case DAGState.Running | DAGState.Terminating =>
        // Running is unreachable with zero vertices, because startDag leaves such a DAG in
        // Succeeded.
        assert(numVertices > 0, s"$dagId $numVertices")
        // This is the plain average of the per-vertex values. Two vertices at 0.5 and 1.0 give
        // 0.75. Stopping, Committing and the finished states all report 1.0.
        vertices.values.map(_.getProgressPercentage).reduce(_ + _) / numVertices

      case _ =>
        1.0f
    }
  }

  private def sendDagHistoryEvent(
    newState: DAGState.DAGState,
    timestamp: Long,
    startTime: Option[Long]): Unit = {

    val vertexNameIdMap =
      // The map from vertex name to id is sent only with Inited, once vertices exist.
      if (newState == DAGState.Inited) vertices.map { case (id, v) => (v.seedName, id.toString) } else null

    // Counters are attached only to finished states. They use finalCounters when it is set and a
    // live sum otherwise.
    val counters = if (DAGState.isFinished(newState))
      Some(
        this.handleLock.synchronized {
          getFinalCurrentCounters
        })
    else None

    appContext.sendDagHistoryEvent(
      DAGStateEvent(
        dagId,
        newState,
        timestamp,
        startTime,
        appContext.appAttemptId,
        userName,
        name,
        dagProto,
        vertexNameIdMap,
        counters))
  }

  /**
   * terminate ContainerGroups not in openContainerGroups only if isFatal == true
   */
  override def failWithoutStart(
      isFatal: Boolean, message: String, openContainerGroups: Seq[ContainerGroup]): Unit = {

    // This bypasses handle and works only from New or Inited. It does not dispatch
    // DAGAppMasterEventDAGFinished or a history event itself.
    LOG.error(s"DAG $name failed without starting: isFatal = $isFatal, " +
      s"openContainerGroups = ${openContainerGroups.map(_.name)}")

    val curState = getState
    val newState = DAGState.Failed

    setState(newState)

    assert(stateTransition.transition(curState, newState)(
      (DAGState.New, Seq(DAGState.Failed)),
      (DAGState.Inited, Seq(DAGState.Failed))))

    // Cleanup happens before terminate, so schedulers and groups are notified while the vertices
    // still exist.
    closeWithoutStart(isFatal)

    if (isFatal) {
      terminateContainerGroupsNotAddedToOpen(openContainerGroups)
    }

    terminate(isFatal)

    addToDiagnostics(message)
  }

  private def closeWithoutStart(isFatal: Boolean): Unit = {
    // The TaskScheduler of each vertex is told that the vertex has finished scheduling, and every
    // group is told the DAG is leaving. This is used for Inited going to Killed and by
    // failWithoutStart.
    finishedWorkerVertices(isFatal)

    // notify TaskSchedulers
    vertices.values foreach { vertex =>
      vertex.containerGroup.taskScheduler
          .handle(TaskSchedulerEventWorkerVertexFinishedScheduling(vertex.vertexId))
    }

    containerGroups.values.foreach(_.notifyDagLeaving(dagId))
  }

  private def terminateContainerGroupsNotAddedToOpen(openContainerGroups: Seq[ContainerGroup]): Unit = {
    containerGroups.values.foreach { containerGroup =>
      // Membership is tested with contains, so only groups equal to one in the open list survive.
      if (!openContainerGroups.contains(containerGroup)) {
        containerGroup.forceTerminate()
      }
    }
  }

  private def finishedWorkerVertices(isFatal: Boolean): Unit = {
    // The notifier and the input pool exist only after transitionToInited. isFatal forces the stop
    // anyway, and the input pool may still be null then.
    if (isFatal || transitionedToInited) {
      stateUpdateNotifier.stopHandler()
      if (inputExecutionContext != null) {
        inputExecutionContext.shutdownNow()
      }
    }
  }

  override def terminate(isFatal: Boolean): Unit = {
    // Vertices are terminated under the same guard as above. The DAG pool is always shut down with
    // shutdownNow, which interrupts running tasks such as output commits.
    if (isFatal || transitionedToInited) {
      vertices.values.foreach(_.terminate())
      daemonVertexMap.values.foreach(_.terminate())
    }
    stopHandler()
    executionContext.shutdownNow()
  }

  override def updateWorkerVertexPriorityIfNecessary(): Unit = {
    val vertexPriorityScheme = dagConf.getVertexPriorityScheme
    LOG.info(s"Vertex priority scheme for $dagId: $vertexPriorityScheme")
    // Unknown schemes are rejected before the match, so the match always has a case. The intact
    // scheme keeps the priorities from the proto.
    require(MR3Constants.VERTEX_PRIORITY_SCHEMES.contains(vertexPriorityScheme),
      s"Unknown Vertex priority scheme: $vertexPriorityScheme by ${MR3Conf.MR3_VERTEX_PRIORITY_SCHEME}")

    vertexPriorityScheme match {
      case MR3Constants.VERTEX_PRIORITY_SCHEME_INTACT =>
      case MR3Constants.VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_ROOTS =>
        assignLongestDistanceFromRoots()
      case MR3Constants.VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_LEAVES =>
        assignInverseLongestDistanceFromLeaves()
      case MR3Constants.VERTEX_PRIORITY_SCHEME_POSTORDER =>
        assignPostorderTraversal()
      case MR3Constants.VERTEX_PRIORITY_SCHEME_NORMALIZE =>
        normalizeVertexPriorities()
    }

    // The final priorities are logged in ascending order for every WorkerVertex.
    vertices.values.toSeq.sortBy(_.priority).foreach { vertex =>
      LOG.info(s"Vertex priority: ${vertex.seedName} -> ${vertex.priority}")
    }
  }

  private def assignLongestDistanceFromRoots(): Unit = {
    // Topological order guarantees that each vertex's inputs already have their final distance
    // when it is computed. Roots keep the default 0. For A to B, A to C and B to C this gives A 0,
    // B 1, and C max(0, 1) + 1 = 2.
    val verticesSorted = topologicalOrder(None)
    val longestDistanceFromRoots = mutable.Map.empty[WorkerVertex, Int].withDefaultValue(0)
    verticesSorted.filter(_.inputVertices.nonEmpty).foreach { vertex =>
      longestDistanceFromRoots(vertex) = vertex.inputVertices.keys.map(longestDistanceFromRoots).max + 1
    }
    vertices.values.foreach { vertex =>
      vertex.updatePriority(longestDistanceFromRoots(vertex))
    }
  }

  /**
   * Worked example: for the chain A→B→C, the distances from the leaves are C 0, B 1, A 2, and max
   * 2 gives A 0, B 1, C 2. With no vertices, maxDistance is 0.
   */
  private def assignInverseLongestDistanceFromLeaves(): Unit = {
    // Reversing the topological order puts every consumer before its producers, so each map lookup
    // finds a final value. Leaves keep the default 0.
    val verticesSorted = topologicalOrder(None).reverse
    val longestDistanceFromLeaves = mutable.Map.empty[WorkerVertex, Int].withDefaultValue(0)
    verticesSorted.filter(_.outputVertices.nonEmpty).foreach { vertex =>
      longestDistanceFromLeaves(vertex) = vertex.outputVertices.keys.map(longestDistanceFromLeaves).max + 1
    }
    val maxDistance = if (vertices.isEmpty) 0 else vertices.values.map(longestDistanceFromLeaves).max
    vertices.values.foreach { vertex =>
      vertex.updatePriority(maxDistance - longestDistanceFromLeaves(vertex))
    }
  }

  /**
   * The priority is the vertex's position in a topological order. At each vertex, inputs with more
   * ancestors are visited first. If C has inputs A, with no ancestors, and B, whose ancestor is X,
   * then X gets 0, B 1, A 2 and C 3.
   */
  private def assignPostorderTraversal(): Unit = {
    // input vertices with more ancestors are visited first
    val orderingOfInputVertices = Ordering.by[WorkerVertex, Int](_.allAncestorVertexIds.size).reverse
    val verticesWithPostorder = topologicalOrder(Some(orderingOfInputVertices)).zipWithIndex
    verticesWithPostorder.foreach { case (vertex, index) =>
      vertex.updatePriority(index)
    }
  }

  private def normalizeVertexPriorities(): Unit = {
    // Priorities are rescaled linearly onto 0 to maxPriority, keeping their order. For priorities
    // 2, 5 and 8 the difference is 6, which gives 0, 6126120 and 12252240. When all priorities are
    // equal, every vertex gets 0.
    val maxPriority = 12252240L
    val highestPriority = if (vertices.isEmpty) 0 else vertices.values.map(_.priority).max
    val lowestPriority = if (vertices.isEmpty) 0 else vertices.values.map(_.priority).min
    val diff = highestPriority - lowestPriority
    require(maxPriority > diff,
      s"distribution $diff of Vertex priorities should be smaller than $maxPriority")

    if (diff == 0) {
      val newPriority = 0
      vertices.values.foreach(_.updatePriority(newPriority))
    } else {
      vertices.values.foreach { vertex =>
        // The product is computed as a Long before dividing. Because the result never exceeds
        // maxPriority, toInt keeps the value.
        val newPriority = (maxPriority * (vertex.priority - lowestPriority) / diff).toInt
        vertex.updatePriority(newPriority)
      }
    }
  }

  /** every WorkerVertex comes after all its input WorkerVertices */
  private def topologicalOrder(orderingOfInputVertices: Option[Ordering[WorkerVertex]]): List[WorkerVertex] = {
    // This is a depth-first walk backwards over input edges, starting from the leaves sorted by
    // name so that the result is deterministic. A vertex is appended only after all of its inputs.
    // With no vertices the result is empty.
    val visited = mutable.Set.empty[WorkerVertex]
    val sortedVertices = ListBuffer.empty[WorkerVertex]

    def inputVerticesSorted(vertex: WorkerVertex): Iterable[WorkerVertex] = orderingOfInputVertices match {
      case Some(ordering) => vertex.inputVertices.keys.toSeq.sorted(ordering)
      case None => vertex.inputVertices.keys
    }

    def traverseReversePostorder(vertex: WorkerVertex): Unit = {
      if (!visited(vertex)) {
        visited += vertex
        inputVerticesSorted(vertex).foreach(traverseReversePostorder)
        sortedVertices += vertex
      }
    }

    // Every vertex reaches some leaf by following its outputs, so starting from all leaves visits
    // every vertex. The size assert below checks this.
    val leaves = vertices.values.filter(_.outputVertices.isEmpty).toSeq.sortBy(_.seedName)
    leaves.foreach(traverseReversePostorder)
    assert(sortedVertices.size == vertices.size)
    // Every edge must go from an earlier to a later position in the order. The ranking schemes
    // above rely on this.
    assert(edges.values.forall { edge =>
      sortedVertices.indexOf(edge.srcVertex) < sortedVertices.indexOf(edge.destVertex)
    })
    sortedVertices.toList
  }
}
