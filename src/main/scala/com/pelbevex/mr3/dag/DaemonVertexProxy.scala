/*
 * Tracks, for one daemon vertex name, the DaemonVertex of each joined DAG, keyed by vertex ID.
 * Joining adds that DAG's vertex, leaving removes the vertices whose IDs belong to the leaving
 * DAG, and events are broadcast to every vertex still registered.
 */
package com.pelbevex.mr3.dag

import java.util.concurrent.ConcurrentHashMap

import com.pelbevex.mr3.api.{DAGID, VertexID}

import scala.collection.JavaConverters.{collectionAsScalaIterableConverter, enumerationAsScalaIteratorConverter}

private[dag] class DaemonVertexProxy(daemonVertexName: String) {

  /** (vertex ID) -> (daemon vertex) */
  private[this] val daemonVertices = new ConcurrentHashMap[VertexID, DaemonVertex]

  def notifyDagJoining(daemonVertexMap: Map[String, DaemonVertex]): Unit = {
    // Every joining DAG must define a vertex with this proxy's name.
    assert(daemonVertexMap.isDefinedAt(daemonVertexName), s"$daemonVertexName $daemonVertexMap")

    val daemonVertex = daemonVertexMap(daemonVertexName)
    daemonVertices.put(daemonVertex.vertexId, daemonVertex)
  }

  def notifyDagLeaving(dagId: DAGID): Unit = {
    // Removing entries while iterating is allowed, because ConcurrentHashMap iterators are weakly
    // consistent.
    daemonVertices.keys.asScala.foreach { vertexId =>
      if (vertexId.dagId == dagId) daemonVertices.remove(vertexId)
    }
  }

  def dispatchToVertex(event: VertexEventDispatchUserCodeEvent): Unit = {
    // An event reaches each joined DAG's vertex; with no DAG joined, it goes nowhere.
    daemonVertices.values().asScala.foreach(_.handle(event))
  }
}
