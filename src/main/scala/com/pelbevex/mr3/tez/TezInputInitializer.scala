/*
 * Adapts a Tez InputInitializer for one root input of a vertex. getInputInitializer builds a
 * context that answers the initializer's queries from the vertex, the root input, the DAG app
 * context and the root-input manager. It then creates the initializer class named in the input's
 * initializer descriptor by reflection and wraps it. The wrapper converts events at the boundary:
 * Tez events returned by initialize are wrapped, and incoming wrapped events are unwrapped back to
 * Tez InputInitializerEvents.
 */
package com.pelbevex.mr3.tez

import java.util

import com.pelbevex.mr3.api.{DAGAppContext, EventFromInputInitializerToVertexManager, EventToInputInitializer,
  RootInputInitializerManagerRuntime, WorkerVertexRuntime}
import com.pelbevex.mr3.api.dag.{InputInitializer, RootInput, VertexStateUpdateEvent}
import com.pelbevex.mr3.common.ReflectionUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.yarn.api.records.{ApplicationId, Resource}
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.dag.api.event.VertexState
import org.apache.tez.runtime.api.InputInitializerContext
import org.apache.tez.runtime.{api => tez}

import scala.collection.JavaConverters._

private[tez] class TezInputInitializerContext(
    vertex: WorkerVertexRuntime,
    input: RootInput,
    runContext: DAGAppContext,
    rootInputInitializerManager: RootInputInitializerManagerRuntime) extends InputInitializerContext {

  override def getApplicationId(): ApplicationId = vertex.dagId.applicationId

  override def getDAGName(): String = vertex.dagName

  override def getVertexConfiguration(): Configuration = vertex.dagConf.toHadoopConf

  override def getInputName(): String = input.name

  override def getInputUserPayload(): UserPayload = Convert.toTez(input.inputDescriptor.userPayload)

  /**
   * Throws if the input has no initializer descriptor, and getInputInitializer needs one as well.
   */
  override def getUserPayload(): UserPayload = Convert.toTez(input.initializerDescriptor.get.userPayload)

  override def getNumTasks(): Int = vertex.getNumTasks

  override def getVertexTaskResource(): Resource = vertex.taskResource.toResource

  override def getVertexId(): Int = vertex.vertexId.id

  override def getTotalAvailableResource(): Resource = runContext.clusterTotalResource

  override def getNumClusterNodes(): Int = runContext.numClusterNodes

  override def getDAGAttemptNumber(): Int = runContext.appAttemptId.getAttemptId

  override def getVertexNumTasks(vertexName: String): Int = runContext.getVertexNumTasks(vertexName)

  override def registerForVertexStateUpdates(vertexName: String, stateSet: util.Set[VertexState]): Unit = {
    // Registers under this input's name with the states converted from Tez. Duplicate states
    // collapse into a single entry.
    rootInputInitializerManager.registerForVertexStateUpdates(
      input.name, vertexName, stateSet.asScala.map(s => Convert.fromTez(s)).toSet)
  }

  override def addCounters(tezCounters: TezCounters): Unit = vertex.addCounters(tezCounters)
}

private[tez] class TezInputInitializer(initializer: tez.InputInitializer) extends InputInitializer {

  override def initialize(): List[EventFromInputInitializerToVertexManager] = {
    // A null result from the Tez initializer becomes Nil. InputDataInformationEvents are wrapped
    // as InputDataInformationUserCodeEvent, and every other event as
    // InputInitializerToVertexManagerEvent.
    Option(initializer.initialize()).map(_.asScala.toList.map(TezEvents.fromInputInitializer)).getOrElse(Nil)
  }

  override def handleInputInitializerEvent(events: List[EventToInputInitializer]): Unit = {
    // Every event must be an InputInitializerUserCodeEvent; any other kind throws
    // ClassCastException.
    initializer.handleInputInitializerEvent(
      events.map(_.asInstanceOf[InputInitializerUserCodeEvent].event).asJava)
  }

  override def onVertexStateUpdated(event: VertexStateUpdateEvent): Unit = {
    initializer.onVertexStateUpdated(Convert.toTez(event))
  }
}

object TezInputInitializer {

  def getInputInitializer(
      vertex: WorkerVertexRuntime,
      input: RootInput,
      runContext: DAGAppContext,
      rootInputInitializerManager: RootInputInitializerManagerRuntime): InputInitializer = {
    val context = new TezInputInitializerContext(vertex, input, runContext, rootInputInitializerManager)
    // The class must accept an InputInitializerContext as its single constructor argument and be a
    // Tez InputInitializer.
    val initializer = ReflectionUtils.createClazzInstance(
      input.initializerDescriptor.get.className,
      Array(classOf[InputInitializerContext]),
      Array(context)).asInstanceOf[tez.InputInitializer]
    new TezInputInitializer(initializer)
  }
}
