/*
 * Turns MR3 lifecycle events for applications, app attempts, containers, DAGs, vertices, tasks and
 * task attempts into YARN Timeline entities. Each case class picks an entity type and id. Its
 * toTimelineEntity first calls setupTimelineEntity to set the id, the type, one timeline event
 * and, on a start event, the start time, then adds primary filters, related entities and other
 * info that depend on the state. App-level events store their ids with the "mr3_" prefix and
 * DAG-level events store raw ids, so links to applications and app attempts add the prefix by
 * hand. EntityType and EntityKey hold the shared strings, and DAGHistoryEvent turns Tez counters
 * and the DAG proto into nested Java maps and lists.
 */
package com.pelbevex.mr3.history

import java.util

import scala.collection.JavaConverters._
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId
import org.apache.hadoop.yarn.api.records.timeline.{TimelineEntity, TimelineEvent}
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.hadoop.yarn.api.records.NodeId
import org.apache.tez.common.counters.{CounterGroup, TezCounters}

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.client.DAGState.DAGState
import com.pelbevex.mr3.api.client.{DAGState, Progress, VertexState}
import com.pelbevex.mr3.api.{DAGID, TaskAttemptID, TaskID, VertexID}
import com.pelbevex.mr3.api.client.VertexState.VertexState
import com.pelbevex.mr3.container.{AMContainerState, ContainerID}
import com.pelbevex.mr3.container.AMContainerState.AMContainerState
import com.pelbevex.mr3.dag.{TaskAttemptState, TaskState}
import com.pelbevex.mr3.dag.TaskAttemptState.TaskAttemptState
import com.pelbevex.mr3.dag.TaskState.TaskState
import com.pelbevex.mr3.master.DAGAppMasterState
import com.pelbevex.mr3.master.DAGAppMasterState.DAGAppMasterState

/**
 * Entity type names, each "MR3_" followed by the level. Vertex, task and attempt events also use
 * them as primary filter keys whose values are their parents' ids.
 */
private[history] object EntityType {

  private[this] val prefix: String = "MR3_"

  val MR3_APPLICATION = prefix + "APPLICATION"

  val MR3_APP_ATTEMPT = prefix + "APP_ATTEMPT"

  val MR3_CONTAINER = prefix + "CONTAINER"

  val MR3_DAG = prefix + "DAG"

  val MR3_VERTEX = prefix + "VERTEX"

  val MR3_TASK = prefix + "TASK"

  val MR3_TASK_ATTEMPT = prefix + "TASK_ATTEMPT"
}

/**
 * Keys for primary filters, other info fields and the nested counter and task graph maps. Some
 * values repeat: processorClass and tgProcessorClass share one string, and the root input and leaf
 * output name and class keys share "name" and "class". They never collide because each is written
 * into a different map.
 */
private[history] object EntityKey {

  val appId = "applicationId"

  val appAttemptId = "appAttemptId"

  val containerId = "containerId"

  val nodeId = "nodeId"

  val user = "user"

  val dagName = "dagName"

  val dagProto = "dagProto"

  val vertexNameIdMap = "vertexNameIdMap"

  val vertexName = "vertexName"

  val processorClass = "processorClass"

  val status = "status"

  val initTime = "initTime"

  val startTime = "startTime"

  val endTime = "endTime"

  val elapsedTime = "elapsedTime"

  val numTasks = "numTasks"

  val numSucceededTasks = "numSucceededTasks"

  val numFailedTasks = "numFailedTasks"

  val numKilledTasks = "numKilledTasks"

  val numFailedTaskAttempts = "numFailedTaskAttempts"

  val numKilledTaskAttempts = "numKilledTaskAttempts"

  val containerGroupName = "containerGroupName"

  val counters: String = "counters"

  val counterGroups: String = "counterGroups"

  val counterGroupName: String = "counterGroupName"

  val counterName: String = "counterName"

  val counterValue: String = "counterValue"

  //
  // taskGraph in TimelineServer
  //

  val tgVertices = "vertices"

  /**
   * Holds the daemon vertices of every container group, flattened into one list by
   * getDaemonVertexEntityMaps.
   */
  val tgDaemonVertices = "daemonVertices"

  val tgEdges = "edges"

  val tgVertexGroups = "vertexGroups"

  val tgProcessorClass = "processorClass"

  // Used for vertex

  val tgInEdgeIds = "inEdgeIds"

  val tgOutEdgeIds = "outEdgeIds"

  /**
   * The string written is "additionalInputs", not the val's name. Likewise tgLeafOutputs writes
   * "additionalOutputs", and the edge class keys write "edgeSourceClass" and
   * "edgeDestinationClass".
   */
  val tgRootInputs = "additionalInputs"

  val tgLeafOutputs = "additionalOutputs"

  // Used for edge

  val tgEdgeId = "edgeId"

  val tgInputVertexName = "inputVertexName"

  val tgOutputVertexName = "outputVertexName"

  val tgDataMovementType = "dataMovementType"

  val tgSrcLogicalOutputClass = "edgeSourceClass"

  val tgDestLogicalInputClass = "edgeDestinationClass"

  // Used for rootInput

  val tgRootInputName = "name"

  val tgRootInputClass = "class"

  val tgInputInitializer = "initializer"

  // used for leafOutput

  val tgLeafOutputName = "name"

  val tgLeafOutputClass = "class"

  // used for vertex group in vertexGroups

  val tgVertexGroupName = "groupName"

  val tgVertexGroupMembers = "groupMembers"

  val tgVertexGroupOutputs = "outputs"

  // used for vertex group in edges

  val tgMergedInputEdgeDestVertexName = "destinationVertexName"
}

/**
 * The prefix goes on the ids of app-level entities and on related-entity ids that point at them.
 */
private[mr3] object HistoryEvent {

  val mr3EntityIdPrefix = "mr3_"
}

/** History event that will be logged to the Timeline server.
  */
private[mr3] sealed trait HistoryEvent {

  /**
   * Becomes the timeline event's time and, for start events, the entity's start time. End events
   * subtract startTimestamp from it to get elapsedTime.
   */
  def timestamp: Long

  /**
   * Set as the type of the single TimelineEvent each entity carries.
   */
  def eventType: String

  /** True if we have to add a prefix to entityId.
    */
  def needEntityIdPrefix: Boolean

  /**
   * The raw id. setupTimelineEntity decides whether to prefix it.
   */
  def entityId: String

  def entityType: String

  /**
   * When true, setupTimelineEntity copies timestamp into the entity's start time. Each subclass
   * names the one state that counts as a start.
   */
  def isStartEvent: Boolean

  /**
   * Subclasses also call this to build related-entity ids, so a link matches the prefixed id the
   * target is stored under. For example, an attempt id string s becomes "mr3_" + s.
   */
  protected def addEntityIdPrefix(s: String): String = HistoryEvent.mr3EntityIdPrefix + s

  /**
   * Every toTimelineEntity calls this first on a fresh entity. It sets the id, prefixed when
   * needEntityIdPrefix holds, the type and exactly one event, and it sets the start time only for
   * start events.
   */
  def setupTimelineEntity(entity: TimelineEntity): Unit = {
    entity.setEntityId(if (needEntityIdPrefix) addEntityIdPrefix(entityId) else entityId)
    entity.setEntityType(this.entityType)

    entity.addEvent(timelineEvent)

    if (isStartEvent) {
      entity.setStartTime(timestamp)
    }
  }

  /**
   * Builds a new event on each call, carrying only the timestamp and type and no event info.
   */
  private def timelineEvent: TimelineEvent = {
    val event = new TimelineEvent
    event.setTimestamp(timestamp)
    event.setEventType(this.eventType)
    event
  }

  /**
   * Returns a new entity on each call. Subclasses fill it according to their state.
   */
  def toTimelineEntity: TimelineEntity
}

/**
 * Application, app attempt and container events, whose ids are stored with the "mr3_" prefix.
 */
private[mr3] sealed trait AppHistoryEvent extends HistoryEvent {

  override def needEntityIdPrefix: Boolean = true
}

/** History event for a dag, or for a vertex, a task or a task attempt of a dag.
  */
private[mr3] sealed trait DAGHistoryEvent extends HistoryEvent {

  /**
   * DAG, vertex, task and attempt ids stay raw, so the parent filters and links written by these
   * events use unprefixed ids.
   */
  override def needEntityIdPrefix: Boolean = false

  type EntityKey = String
  type EntityValue = Object

  /**
   * keyValue is by-name, so the pair and any getter inside it run only when cond holds. A false
   * cond gives None, and the following ++ then adds no key.
   */
  protected def entityKeyValue(cond: Boolean, keyValue: => (EntityKey, EntityValue)): Option[(EntityKey, EntityValue)] = {
    (if (cond) Some(keyValue) else None)
  }

  /**
   * Identity overload for entries that are always present, so they read like the conditional ones
   * in a :: chain.
   */
  protected def entityKeyValue(keyValue: (EntityKey, EntityValue)): (EntityKey, EntityValue) = keyValue

  /**
   * Returns {counterGroups -> list of group maps}, or an empty Java map when no counter is
   * nonzero. Example: group A with x=0 and y=5 plus group B with z=0 gives {counterGroups:
   * [{counterGroupName: A, counters: [{counterName: y, counterValue: "5"}]}]}, and B is dropped.
   */
  protected def convertCountersToTimelineMap(counters: TezCounters): util.Map[String, util.List[util.Map[EntityKey, EntityValue]]] = {
    // counters with value 0 and counter groups without any counter are omitted
    val counterGroupEntities = getCounterGroupEntityFromCounters(counters)
    // Holds because getCounterGroupEntityFromCounters filters out empty lists before turning them
    // into maps.
    assert(counterGroupEntities.forall(l => !l.isEmpty))
    if (counterGroupEntities.nonEmpty) {
      Map(EntityKey.counterGroups -> counterGroupEntities.asJava).asJava
    } else {
      Map.empty[String, util.List[util.Map[EntityKey, EntityValue]]].asJava
    }
  }

  /**
   * Each group yields a two-entry list, or an empty one when it has no nonzero counter. Empty
   * lists are filtered out and the rest become Java maps, in TezCounters iteration order.
   */
  private def getCounterGroupEntityFromCounters(counters: TezCounters): List[util.Map[EntityKey, EntityValue]] = {
    counters.asScala.map { group =>
      val counterEntities = getCounterEntityFromCounterGroup(group)
      // Holds because getCounterEntityFromCounterGroup removes empty lists before mapping.
      assert(counterEntities.forall(l => !l.isEmpty))
      if (counterEntities.nonEmpty) {
        List(
          entityKeyValue(EntityKey.counterGroupName -> group.getName),
          entityKeyValue(EntityKey.counters -> counterEntities.asJava))
      } else {
        List.empty
      }
    }.filter(_.nonEmpty).map(_.toMap.asJava).toList
  }

  /**
   * Skips counters equal to 0. Values are stored as decimal strings, so 42L becomes "42".
   */
  private def getCounterEntityFromCounterGroup(group: CounterGroup): List[util.Map[EntityKey, EntityValue]] = {
    group.asScala.map { counter =>
      if (counter.getValue != 0L) {
        List(
          entityKeyValue(EntityKey.counterName -> counter.getName),
          entityKeyValue(EntityKey.counterValue -> counter.getValue.toString))
      } else {
        List.empty
      }
    }.filter(_.nonEmpty).map(_.toMap.asJava).toList
  }
}

/**
 * The only value is Launched. toHistoryEventType and AppStateEvent's match list just that case, so
 * any other value would throw MatchError there.
 */
private[mr3] object AppState extends Enumeration {

  type AppState = Value

  val Launched = Value

  def toHistoryEventType(state: AppState): String = state match {
    case Launched => "APP_LAUNCHED"
  }
}

import AppState.AppState

/**
 * Launched is the only state, so every AppStateEvent is a start event. The user goes in both as a
 * primary filter and as other info, alongside the app id.
 */
case class AppStateEvent(appId: ApplicationId,
                         state: AppState,
                         timestamp: Long,
                         user: String) extends AppHistoryEvent {

  override def eventType: String = AppState.toHistoryEventType(state)

  override def entityId: String = appId.toString

  override def entityType: String = EntityType.MR3_APPLICATION

  override def isStartEvent: Boolean = (state == AppState.Launched)

  override def toTimelineEntity: TimelineEntity = {
    val entity = new TimelineEntity

    setupTimelineEntity(entity)

    state match {
      case AppState.Launched =>
        entity.addPrimaryFilter(EntityKey.user, user)
        entity.addOtherInfo(EntityKey.appId, appId.toString)
        entity.addOtherInfo(EntityKey.user, user)
    }

    entity
  }
}

/**
 * New is the start event and adds nothing beyond setup. Running adds the app id and user filters
 * and the attempt id. Any other DAGAppMasterState throws MatchError in toTimelineEntity.
 */
case class AppAttemptStateEvent(appAttemptId: ApplicationAttemptId,
                                state: DAGAppMasterState,
                                timestamp: Long,
                                user: String) extends AppHistoryEvent {

  override def eventType: String = DAGAppMasterState.toHistoryEventType(state)

  override def entityId: String = appAttemptId.toString

  override def entityType: String = EntityType.MR3_APP_ATTEMPT

  override def isStartEvent: Boolean = (state == DAGAppMasterState.New)

  override def toTimelineEntity: TimelineEntity = {
    val entity = new TimelineEntity

    // Read only by the Running branch.
    val appIdStr = appAttemptId.getApplicationId.toString

    setupTimelineEntity(entity)

    state match {
      case DAGAppMasterState.New =>

      case DAGAppMasterState.Running =>
        entity.addPrimaryFilter(EntityKey.appId, appIdStr)
        entity.addPrimaryFilter(EntityKey.user, user)
        entity.addOtherInfo(EntityKey.appAttemptId, appAttemptId.toString)
    }

    entity
  }
}

/**
 * Running is the start event and adds the container id. Completed adds endTime. Any other
 * AMContainerState throws MatchError in toTimelineEntity.
 */
case class ContainerStateEvent(containerId: ContainerID,
                               state: AMContainerState,
                               timestamp: Long,
                               appAttemptId: ApplicationAttemptId) extends AppHistoryEvent {

  override def eventType: String = AMContainerState.toHistoryEventType(state)

  override def entityId: String = containerId.toString

  override def entityType: String = EntityType.MR3_CONTAINER

  override def isStartEvent: Boolean = (state == AMContainerState.Running)

  override def toTimelineEntity: TimelineEntity = {
    val entity = new TimelineEntity

    setupTimelineEntity(entity)

    // Added for every state. The prefix is needed because app attempt entities are stored under
    // prefixed ids.
    entity.addRelatedEntity(EntityType.MR3_APP_ATTEMPT, addEntityIdPrefix(appAttemptId.toString))

    state match {
      case AMContainerState.Running =>
        entity.addOtherInfo(EntityKey.containerId, containerId.toString)

      case AMContainerState.Completed =>
        entity.addOtherInfo(EntityKey.endTime, timestamp)
    }

    entity
  }
}

/**
 * One event per DAG state change. Finished states need startTimestamp, and Inited needs dagProto
 * and vertexNameIdMap. Other states never read those two fields.
 */
private[mr3] case class DAGStateEvent(dagId: DAGID,
                                      state: DAGState,
                                      timestamp: Long,
                                      startTimestamp: Option[Long],
                                      appAttemptId: ApplicationAttemptId,
                                      dagUser: String,
                                      dagName: String,
                                      dagProto: DAGAPI.DAGProto,
                                      vertexNameIdMap: Map[String, String],
                                      counters: Option[TezCounters]) extends DAGHistoryEvent {

  import DAGState._

  // Construction fails for any state outside these six, so toTimelineEntity only meets these.
  assert(Seq(New, Inited, Running, Succeeded, Failed, Killed).contains(state), s"$dagId $state")

  // A finished DAG must carry its start time, because elapsedTime is derived from it.
  assert(!(DAGState.isFinished(state) && startTimestamp.isEmpty), s"$dagId")

  // The Inited branch converts both values, so neither may be null in that state.
  assert(!(state == Inited && (dagProto == null || vertexNameIdMap == null)), s"$dagId")

  override def eventType: String = DAGState.toHistoryEventType(state)

  override def entityId: String = dagId.toString

  override def entityType: String = EntityType.MR3_DAG

  /**
   * The entity's start time therefore comes from the New event's timestamp.
   */
  override def isStartEvent: Boolean = (state == New)

  override def toTimelineEntity: TimelineEntity = {
    val entity = new TimelineEntity
    val appIdStr = appAttemptId.getApplicationId.toString

    setupTimelineEntity(entity)

    // Written on every DAG event whatever the state, so each stored event of the DAG carries the
    // same app id, user and name filters.
    entity.addPrimaryFilter(EntityKey.appId, appIdStr)
    entity.addPrimaryFilter(EntityKey.user, dagUser)
    entity.addPrimaryFilter(EntityKey.dagName, dagName)

    state match {
      case DAGState.New =>
        // Prefixed because application and app attempt entities are stored under prefixed ids.
        entity.addRelatedEntity(EntityType.MR3_APPLICATION, addEntityIdPrefix(appIdStr))
        entity.addRelatedEntity(EntityType.MR3_APP_ATTEMPT, addEntityIdPrefix(appAttemptId.toString))

        entity.addOtherInfo(EntityKey.appId, appIdStr)
        entity.addOtherInfo(EntityKey.appAttemptId, appAttemptId.toString)
        entity.addOtherInfo(EntityKey.user, dagUser)

      case Inited =>
        entity.addOtherInfo(EntityKey.initTime, timestamp)
        // Stored as the nested map built by convertDagProtoToTimelineMap.
        entity.addOtherInfo(EntityKey.dagProto, convertDagProtoToTimelineMap(dagProto))
        entity.addOtherInfo(EntityKey.vertexNameIdMap, vertexNameIdMap.asJava)

      case Running =>
        entity.addOtherInfo(EntityKey.startTime, timestamp)
        entity.addOtherInfo(EntityKey.status, state.toString.toUpperCase)

      case s if DAGState.isFinished(s) =>
        // The primary filter keeps the state's own toString, while the other info status is
        // upper-cased, so the two can differ in case.
        entity.addPrimaryFilter(EntityKey.status, state.toString)

        entity.addOtherInfo(EntityKey.status, state.toString.toUpperCase)
        // Example: st = 1000 and timestamp = 4500 give elapsedTime 3500. startTime is also written
        // here, so the finished event carries it.
        startTimestamp foreach { st =>
          entity.addOtherInfo(EntityKey.startTime, st)
          entity.addOtherInfo(EntityKey.elapsedTime, timestamp - st)
        }
        entity.addOtherInfo(EntityKey.endTime, timestamp)
        counters foreach { c =>
          entity.addOtherInfo(EntityKey.counters, convertCountersToTimelineMap(c))
        }
    }

    entity
  }

  /** Convert DAGProto to a map that will be added to the other info field of TimelineEntity.
    */
  private def convertDagProtoToTimelineMap(dagProto: DAGAPI.DAGProto): util.Map[EntityKey, EntityValue] = {
    val vertexEntityMaps = getVertexEntityMaps(dagProto)
    val edgeEntityMaps = getEdgesEntityMaps(dagProto)
    val daemonVertexEntityMaps = getDaemonVertexEntityMaps(dagProto)
    val vertexGroupEntityMap = getVertexGroupEntityMaps(dagProto)

    val dagEntityMap =
      // Since ++ binds tighter than ::, the first Option needs toList so the ++ chain yields a
      // List for :: to prepend to. A None later in the chain adds no key.
      entityKeyValue(EntityKey.dagName -> dagProto.getName) ::
        entityKeyValue(!vertexEntityMaps.isEmpty, EntityKey.tgVertices -> vertexEntityMaps).toList ++
        entityKeyValue(!edgeEntityMaps.isEmpty, EntityKey.tgEdges -> edgeEntityMaps) ++
        entityKeyValue(!daemonVertexEntityMaps.isEmpty, EntityKey.tgDaemonVertices -> daemonVertexEntityMaps) ++
        entityKeyValue(!vertexGroupEntityMap.isEmpty, EntityKey.tgVertexGroups -> vertexGroupEntityMap)

    dagEntityMap.toMap.asJava
  }

  /**
   * One map per vertex, in proto order. vertexName is always present. processorClass is added only
   * if hasProcessor, and edge ids, root inputs and leaf outputs only when nonempty. The proto's
   * edge id lists are stored as they are.
   */
  private def getVertexEntityMaps(dagProto: DAGAPI.DAGProto): util.List[util.Map[EntityKey, EntityValue]] = {
    dagProto.getVerticesList.asScala.map { vertexProto =>
      val rootInputs = getRootInputEntityMaps(vertexProto)
      val leafOutputs = getLeafOutputEntityMaps(vertexProto)
      val vertexEntityMap =
        entityKeyValue(EntityKey.vertexName -> vertexProto.getName) ::
          entityKeyValue(vertexProto.hasProcessor, EntityKey.tgProcessorClass -> vertexProto.getProcessor.getClassName).toList ++
          entityKeyValue(!vertexProto.getInEdgeIdsList.isEmpty, EntityKey.tgInEdgeIds -> vertexProto.getInEdgeIdsList) ++
          entityKeyValue(!vertexProto.getOutEdgeIdsList.isEmpty, EntityKey.tgOutEdgeIds -> vertexProto.getOutEdgeIdsList) ++
          entityKeyValue(!rootInputs.isEmpty, EntityKey.tgRootInputs -> rootInputs) ++
          entityKeyValue(!leafOutputs.isEmpty, EntityKey.tgLeafOutputs -> leafOutputs)
      vertexEntityMap.toMap.asJava
    }.toList.asJava
  }

  /**
   * Daemon vertices of all container groups are merged into one list, and which group each came
   * from is not recorded.
   */
  private def getDaemonVertexEntityMaps(dagProto: DAGAPI.DAGProto): util.List[util.Map[EntityKey, EntityValue]] = {
    dagProto.getContainerGroupsList.asScala.flatMap { containerGroup =>
      containerGroup.getDaemonVerticesList.asScala.map { daemonVertexProto =>
        val daemonVertexEntityMap =
          entityKeyValue(EntityKey.vertexName -> daemonVertexProto.getName) ::
            entityKeyValue(daemonVertexProto.hasProcessor, EntityKey.tgProcessorClass -> daemonVertexProto.getProcessor.getClassName).toList
        daemonVertexEntityMap.toMap.asJava
      }
    }.toList.asJava
  }

  /**
   * Name and logical input class are always present. The initializer class is added only when
   * hasInputInitializer holds.
   */
  private def getRootInputEntityMaps(vertexProto: DAGAPI.VertexProto): util.List[util.Map[EntityKey, EntityValue]] = {
    vertexProto.getRootInputsList.asScala.map { input =>
      val inputEntityMap =
        entityKeyValue(EntityKey.tgRootInputName -> input.getName) ::
          entityKeyValue(EntityKey.tgRootInputClass -> input.getLogicalInput.getClassName) ::
          entityKeyValue(input.hasInputInitializer, EntityKey.tgInputInitializer -> input.getInputInitializer.getClassName).toList
      inputEntityMap.toMap.asJava
    }.toList.asJava
  }

  /**
   * Each leaf output becomes a map with exactly two keys: name and logical output class.
   */
  private def getLeafOutputEntityMaps(vertexProto: DAGAPI.VertexProto): util.List[util.Map[EntityKey, EntityValue]] = {
    vertexProto.getLeafOutputsList.asScala.map { output =>
      val outputEntityMap =
        List(
          entityKeyValue(EntityKey.tgLeafOutputName -> output.getName),
          entityKeyValue(EntityKey.tgLeafOutputClass -> output.getLogicalOutput.getClassName)
        )
      outputEntityMap.toMap.asJava
    }.toList.asJava
  }

  /**
   * All six fields are always written. The data movement type is stored as its enum name string.
   */
  private def getEdgesEntityMaps(dagProto: DAGAPI.DAGProto): util.List[util.Map[EntityKey, EntityValue]] = {
    dagProto.getEdgesList().asScala.map { edgeProto =>
      val edgeEntityMap =
        List(
          entityKeyValue((EntityKey.tgEdgeId -> edgeProto.getId())),
          entityKeyValue((EntityKey.tgInputVertexName -> edgeProto.getInputVertexName())),
          entityKeyValue((EntityKey.tgOutputVertexName -> edgeProto.getOutputVertexName())),
          entityKeyValue((EntityKey.tgDataMovementType -> edgeProto.getDataMovementType().name())),
          entityKeyValue((EntityKey.tgSrcLogicalOutputClass -> edgeProto.getSrcLogicalOutput().getClassName())),
          entityKeyValue((EntityKey.tgDestLogicalInputClass -> edgeProto.getDestLogicalInput().getClassName()))
        )
      edgeEntityMap.toMap.asJava
    }.toList.asJava
  }

  /**
   * The group name is always present. Members and outputs are added only when their counts exceed
   * 0.
   */
  private def getVertexGroupEntityMaps(dagProto: DAGAPI.DAGProto): util.List[util.Map[EntityKey, EntityValue]] = {
    dagProto.getVertexGroupsList().asScala.map { vertexGroupProto =>
      val vertexGroupEntityMap =
        entityKeyValue(EntityKey.tgVertexGroupName -> vertexGroupProto.getGroupName) ::
          entityKeyValue(vertexGroupProto.getGroupMembersCount > 0, EntityKey.tgVertexGroupMembers -> vertexGroupProto.getGroupMembersList).toList ++
          entityKeyValue(vertexGroupProto.getOutputsCount > 0, EntityKey.tgVertexGroupOutputs -> vertexGroupProto.getOutputsList)
      vertexGroupEntityMap.toMap.asJava
    }.toList.asJava
  }

  /**
   * Leaves out dagProto, vertexNameIdMap, counters and dagUser.
   */
  override def toString = s"DAGStateEvent($dagId, $state, $timestamp, $startTimestamp, $appAttemptId, $dagName)"
}

/**
 * Inited is the start event. vertexName is written on every event, and final events add the
 * status, times, task counts and counters.
 */
private[mr3] case class VertexStateEvent(vertexId: VertexID,
                                         state: VertexState,
                                         timestamp: Long,
                                         startTimestamp: Option[Long],
                                         vertexName: String,
                                         processorDescriptorName: String,
                                         progress: Progress,
                                         counters: Option[TezCounters],
                                         containerGroupName: String) extends DAGHistoryEvent {

  import VertexState._

  // Construction fails for any other state.
  assert(Seq(Inited, Ready, Succeeded, Failed, Killed).contains(state), s"$vertexId $state")

  override def eventType: String = VertexState.toHistoryEventType(state)

  override def entityId: String = vertexId.toString

  override def entityType: String = EntityType.MR3_VERTEX

  override def isStartEvent: Boolean = (state == Inited)

  override def toTimelineEntity: TimelineEntity = {
    val entity = new TimelineEntity

    setupTimelineEntity(entity)

    entity.addPrimaryFilter(EntityKey.appId, vertexId.dagId.appIdStr)
    // The filter keyed by MR3_DAG holds the raw DAG id, matching the DAG entity's unprefixed id.
    entity.addPrimaryFilter(EntityType.MR3_DAG, vertexId.dagId.toString)

    entity.addOtherInfo(EntityKey.vertexName, vertexName)

    state match {
      case Inited =>
        entity.addOtherInfo(EntityKey.initTime, timestamp)

      case Ready =>
        // The link to the DAG is added only in the Ready state.
        entity.addRelatedEntity(EntityType.MR3_DAG, vertexId.dagId.toString)

        entity.addOtherInfo(EntityKey.startTime, timestamp)
        entity.addOtherInfo(EntityKey.processorClass, processorDescriptorName)  // do not add prefix
        entity.addOtherInfo(EntityKey.containerGroupName, containerGroupName)

      case Succeeded | Failed | Killed =>
        entity.addPrimaryFilter(EntityKey.status, state.toString)

        entity.addOtherInfo(EntityKey.status, state.toString.toUpperCase)
        entity.addOtherInfo(EntityKey.endTime, timestamp)
        // Only elapsedTime is written here, not startTime. For example, st = 200 and timestamp =
        // 900 give 700.
        startTimestamp foreach { st =>
          entity.addOtherInfo(EntityKey.elapsedTime, timestamp - st)
        }

        // Counts are copied from progress as it stands when the final event is built.
        entity.addOtherInfo(EntityKey.numTasks, progress.numTasks)
        entity.addOtherInfo(EntityKey.numSucceededTasks, progress.numSucceededTasks)
        entity.addOtherInfo(EntityKey.numFailedTasks, progress.numFailedTasks)
        entity.addOtherInfo(EntityKey.numFailedTaskAttempts, progress.numFailedTaskAttempts)
        entity.addOtherInfo(EntityKey.numKilledTaskAttempts, progress.numKilledTaskAttempts)
        counters foreach { c =>
          entity.addOtherInfo(EntityKey.counters, convertCountersToTimelineMap(c))
        }
    }

    entity
  }

  override def toString = s"VertexStateEvent($vertexId, $state, $timestamp, $startTimestamp, $vertexName)"
}

/**
 * Groups task and task attempt events and adds no members.
 */
private[mr3] sealed trait TaskHistoryEvent extends DAGHistoryEvent

/**
 * Running is the start event. The upper-cased status is written in every state, and final states
 * add the status filter, times and counters.
 */
private[mr3] case class TaskStateEvent(taskId: TaskID,
                                       state: TaskState,
                                       timestamp: Long,
                                       startTimestamp: Option[Long],
                                       counters: Option[TezCounters]) extends TaskHistoryEvent {

  import TaskState._

  assert(Seq(Running, Succeeded, Failed, Killed).contains(state), s"$taskId $state")

  override def eventType: String = TaskState.toHistoryEventType(state)

  override def entityId: String = taskId.toString

  override def entityType: String = EntityType.MR3_TASK

  override def isStartEvent: Boolean = (state == Running)

  override def toTimelineEntity: TimelineEntity = {
    val entity = new TimelineEntity

    setupTimelineEntity(entity)

    // The app, DAG and vertex filters use raw ids, matching how those entities are stored.
    entity.addPrimaryFilter(EntityKey.appId, taskId.dagId.appIdStr)
    entity.addPrimaryFilter(EntityType.MR3_DAG, taskId.dagId.toString)
    entity.addPrimaryFilter(EntityType.MR3_VERTEX, taskId.vertexId.toString)

    entity.addOtherInfo(EntityKey.status, state.toString.toUpperCase)

    state match {
      case Running =>
        // The link to the vertex is added only in the Running state.
        entity.addRelatedEntity(EntityType.MR3_VERTEX, taskId.vertexId.toString)
        entity.addOtherInfo(EntityKey.startTime, timestamp)

      case Succeeded | Failed | Killed =>
        entity.addPrimaryFilter(EntityKey.status, state.toString)

        entity.addOtherInfo(EntityKey.endTime, timestamp)
        startTimestamp foreach { st =>
          entity.addOtherInfo(EntityKey.elapsedTime, timestamp - st)
        }
        counters foreach { c =>
          entity.addOtherInfo(EntityKey.counters, convertCountersToTimelineMap(c))
        }
    }

    entity
  }

  override def toString = s"TaskStateEvent($taskId, $state, $timestamp, $startTimestamp)"
}

/**
 * Running is the start event. nodeId and containerId are optional, and successInCompleted is read
 * only by toString.
 */
private[mr3] case class TaskAttemptStateEvent(taskAttemptId: TaskAttemptID,
                                              state: TaskAttemptState,
                                              timestamp: Long,
                                              startTimestamp: Option[Long],
                                              successInCompleted: Boolean,
                                              nodeId: Option[NodeId],
                                              containerId: Option[ContainerID],
                                              counters: Option[TezCounters]) extends TaskHistoryEvent {

  import TaskAttemptState._

  assert(Seq(Running, Succeeded, Failed, Killed).contains(state), s"$taskAttemptId $state")

  override def eventType: String = TaskAttemptState.toHistoryEventType(state)

  override def entityId: String = taskAttemptId.toString

  override def entityType: String = EntityType.MR3_TASK_ATTEMPT

  override def isStartEvent: Boolean = (state == Running)

  override def toTimelineEntity: TimelineEntity = {
    val entity = new TimelineEntity

    // Succeeded maps to "Success", Failed to "Failed", and any other state to its toString. Other
    // info gets this upper-cased ("SUCCESS"), while the status filter gets it unchanged.
    def stateEventType: String = state match {
      case Succeeded => "Success"
      case Failed => "Failed"
      case s => s.toString
    }

    setupTimelineEntity(entity)

    entity.addPrimaryFilter(EntityKey.appId, taskAttemptId.dagId.appIdStr)
    entity.addPrimaryFilter(EntityType.MR3_DAG, taskAttemptId.dagId.toString)
    entity.addPrimaryFilter(EntityType.MR3_VERTEX, taskAttemptId.vertexId.toString)
    entity.addPrimaryFilter(EntityType.MR3_TASK, taskAttemptId.taskId.toString)

    // Written whenever present, in any state.
    nodeId foreach { id => entity.addOtherInfo(EntityKey.nodeId, id.toString) }
    containerId foreach { id => entity.addOtherInfo(EntityKey.containerId, id.toString) }
    entity.addOtherInfo(EntityKey.status, stateEventType.toUpperCase)

    state match {
      case Running =>
        entity.addRelatedEntity(EntityType.MR3_TASK, taskAttemptId.taskId.toString)
        entity.addOtherInfo(EntityKey.startTime, timestamp)

      case Succeeded | Failed | Killed =>
        entity.addPrimaryFilter(EntityKey.status, stateEventType)

        // The final event records both startTime and elapsedTime. For example, st = 50 and
        // timestamp = 80 give 30.
        startTimestamp foreach { st =>
          entity.addOtherInfo(EntityKey.startTime, st)
          entity.addOtherInfo(EntityKey.elapsedTime, timestamp - st)
        }
        entity.addOtherInfo(EntityKey.endTime, timestamp)
        counters foreach { c =>
          entity.addOtherInfo(EntityKey.counters, convertCountersToTimelineMap(c))
        }
    }

    entity
  }

  override def toString = s"TaskAttemptStateEvent($taskAttemptId, $state, $timestamp, $startTimestamp, $successInCompleted)"
}
