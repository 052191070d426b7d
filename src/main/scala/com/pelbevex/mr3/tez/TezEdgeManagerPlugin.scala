/*
 * Adapts a Tez edge manager plugin to the runtime's EdgeManagerPlugin interface. getPlugin builds
 * a context that answers the plugin's questions from the EdgeRuntime and descriptor, creates the
 * plugin class named in the descriptor by reflection with that context, and wraps it. The
 * wrapper's initialize must run before any routing call. Routing then goes through one of two
 * paths: the routing-table API for every plugin, or the per-destination metadata API, which works
 * only when supportOnDemand is true.
 */
package com.pelbevex.mr3.tez

import java.nio.ByteBuffer
import java.util

import com.pelbevex.mr3.api.EdgeRuntime
import com.pelbevex.mr3.api.dag.{EdgeManagerPlugin, EdgeManagerPluginDescriptor}
import com.pelbevex.mr3.common.ReflectionUtils
import org.apache.tez.dag.api.{EdgeManagerPluginContext, EdgeManagerPluginOnDemand, UserPayload}
import org.apache.tez.dag.api.{EdgeManagerPlugin => TezPlugin}
import org.apache.tez.runtime.api.events.{DataMovementEvent, InputReadErrorEvent}

import scala.collection.JavaConverters._

private[tez] class TezEdgeManagerPluginContext(
    edge: EdgeRuntime,
    descriptor: EdgeManagerPluginDescriptor) extends EdgeManagerPluginContext {

  override def getUserPayload(): UserPayload = Convert.toTez(descriptor.userPayload)

  override def getSourceVertexName(): String = edge.srcVertexName

  override def getDestinationVertexName(): String = edge.destVertexName

  override def getSourceVertexNumTasks(): Int = edge.srcVertexNumTasks

  override def getDestinationVertexNumTasks(): Int = edge.destVertexNumTasks

  /** The group of the destination vertex that the source vertex belongs to, or null. */
  override def getVertexGroupName(): String = {
    // Returns the group of the first input spec whose vertex names include the source vertex, or
    // null if there is none.
    edge.destVertexGroupInputSpecs.find(_.vertexNames.contains(edge.srcVertexName)).map(_.groupName).orNull
  }
}

private[tez] class TezEdgeManagerPlugin(plugin: TezPlugin) extends EdgeManagerPlugin {

  override def initialize(): Unit = {
    plugin.initialize()
    plugin match {
      // On-demand plugins are prepared right after their own initialize, so that later
      // route-metadata calls can be answered.
      case onDemand: EdgeManagerPluginOnDemand => onDemand.prepareForRouting()
      case _ =>
    }
  }

  override def getNumDestTaskPhysicalInputs(destTaskIndex: Int): Int =
    plugin.getNumDestinationTaskPhysicalInputs(destTaskIndex)

  override def getNumSrcTaskPhysicalOutputs(srcTaskIndex: Int): Int =
    plugin.getNumSourceTaskPhysicalOutputs(srcTaskIndex)

  /**
   * The routed event is still encoded, so the plugin sees a stand-in carrying only the source
   * output index.
   */
  override def getRoutingTableForEventToLogicalInput(srcTaskIndex: Int, srcOutputIndex: Int)
    : Iterable[(Int, Iterable[Int])] = {
    val routingTable = new util.HashMap[Integer, util.List[Integer]]()
    // The plugin only fills routingTable, keyed by destination task index. For example, an entry 3
    // -> [0, 1] becomes (3, [0, 1]) in the result.
    val event = DataMovementEvent.create(srcOutputIndex, ByteBuffer.allocate(0))
    plugin.routeDataMovementEventToDestination(event, srcTaskIndex, srcOutputIndex, routingTable)
    routingTable.asScala.map { case (destTaskIndex, destInputIndices) =>
      (destTaskIndex.intValue, destInputIndices.asScala.map(_.intValue))
    }
  }

  /**
   * getRouteMetaDataForEventToLogicalInput casts without checking, so callers must call it only
   * when this is true.
   */
  override def supportOnDemand: Boolean = plugin.isInstanceOf[EdgeManagerPluginOnDemand]

  /** (number of events, destination input indices), or no event if the plugin routes none. */
  override def getRouteMetaDataForEventToLogicalInput(srcTaskIndex: Int,
      srcOutputIndex: Int,
      destTaskIndex: Int): (Int, Array[Int]) = {
    // The plugin returns null when no event goes to destTaskIndex, and that null maps to (0,
    // empty).
    Option(plugin.asInstanceOf[EdgeManagerPluginOnDemand].routeDataMovementEventToDestination(
      srcTaskIndex, srcOutputIndex, destTaskIndex)) match {
      case Some(metaData) => (metaData.getNumEvents, metaData.getTargetIndices)
      case None => (0, Array.empty[Int])
    }
  }

  override def getSrcTaskIndexForInputReadFailure(destTaskIndex: Int, destInputIndex: Int): Int = {
    plugin match {
      case onDemand: EdgeManagerPluginOnDemand =>
        onDemand.routeInputErrorEventToSource(destTaskIndex, destInputIndex)
      // Plugins that are not on demand take an InputReadErrorEvent, so one is built from
      // destInputIndex with empty diagnostics and version 0.
      case _ =>
        plugin.routeInputErrorEventToSource(
          InputReadErrorEvent.create("", destInputIndex, 0), destTaskIndex, destInputIndex)
    }
  }
}

object TezEdgeManagerPlugin {

  def getPlugin(edge: EdgeRuntime, descriptor: EdgeManagerPluginDescriptor): EdgeManagerPlugin = {
    val context = new TezEdgeManagerPluginContext(edge, descriptor)
    // The named class gets the context as its single constructor argument and must be a Tez
    // EdgeManagerPlugin, or the cast fails.
    val plugin = ReflectionUtils.createClazzInstance(
      descriptor.className,
      Array(classOf[EdgeManagerPluginContext]),
      Array(context)).asInstanceOf[TezPlugin]
    new TezEdgeManagerPlugin(plugin)
  }
}
