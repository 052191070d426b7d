/*
 * Defines what a DAG vertex whose tasks run on workers must offer, and a factory that builds the
 * concrete vertex from its serialized description. The factory wraps the proto in a seed that
 * decodes fields on demand, then mixes event handling for VertexEvent into the implementation.
 * Neighbour vertices are not passed at construction; they are attached afterwards through the
 * setters.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.{AppContext, DAGAPI}
import com.pelbevex.mr3.api.{VertexID, WorkerVertexRuntime}
import com.pelbevex.mr3.api.dag.{OutputCommitter, RootInput}
import com.pelbevex.mr3.api.worker.GroupInputSpec
import com.pelbevex.mr3.common.AsyncHandling

import scala.collection.immutable

private[mr3] trait WorkerVertex extends Vertex with WorkerVertexRuntime {

  def rootInputDescriptors: immutable.Map[String, RootInput]

  def taskEventDispatcher: TaskEventDispatcher

  /**
   * Keys each upstream vertex to the edge joining it to this vertex; filled in through
   * setInputVertices rather than at construction.
   */
  private[dag] def inputVertices: immutable.Map[WorkerVertex, Edge]

  /**
   * Same shape as inputVertices, but for downstream vertices, and filled in through
   * setOutputVertices.
   */
  private[dag] def outputVertices: immutable.Map[WorkerVertex, Edge]

  def setInputVertices(inputVertices: Map[WorkerVertex, Edge]): Unit

  def setOutputVertices(outputVertices: Map[WorkerVertex, Edge]): Unit

  def addSharedOutputs(outputs: List[String]): Unit

  def inputVerticesCount: Int

  def getTaskWithoutLock(taskIndex: Int): WorkerTask

  def getSharedOutputCommitters(groupName: String, outputNames: List[String]): List[(String, OutputCommitter)]

  def getUnsharedOutputCommitters: List[(String, OutputCommitter)]

  def getTask(taskIndex: Int): WorkerTask

  def defaultContainerContext: ContainerContext

  def priority: Int

  private[dag] def updatePriority(newPriority: Int): Unit

  /**
    * @return true if this vertex has a unique 1-1 input
    */
  private[dag] def hasUniqueOneToOneInputEdge: Boolean

  def allAncestorVertexIds: Set[VertexID]

  def allDescendentVertexIds: Set[VertexID]

  private[dag] def isClosing: Boolean
}

private[dag] object WorkerVertex {

  def apply(
      vertexId: VertexID,
      vertexProto: DAGAPI.VertexProto,
      appContext: AppContext,
      dag: DAG,
      containerGroup: ContainerGroup,
      commitVertexOutputs: Boolean,
      groupInputSpecs: List[GroupInputSpec]): WorkerVertex = {
    val workerVertexSeed = new WorkerVertexProtoSeed(vertexProto)
    // The vertex is created with AsyncHandling[VertexEvent] mixed in, and that mixed-in instance
    // is the one returned to callers.
    val vertex = new WorkerVertexImpl(
      vertexId,
      workerVertexSeed,
      appContext,
      dag,
      containerGroup,
      commitVertexOutputs,
      groupInputSpecs) with AsyncHandling[VertexEvent]

    vertex
  }

}
