/*
 * Defines the edge contract that links a source and a destination worker vertex in a DAG, plus a
 * factory that builds EdgeImpl. An edge is created with its initial property and bound to its
 * vertices through setSrcDestVertex. It then needs a manager from setEdgeProperty or
 * setEdgeManager before it can answer spec queries or route events.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.common.{AMEdgeManagerException, Logger, RouteLogicalInputMetaData}
import com.pelbevex.mr3.api.dag.{EdgeManagerPluginDescriptor, EdgeProperty}
import com.pelbevex.mr3.api.worker.{InputSpec, OutputSpec}
import com.pelbevex.mr3.api.EdgeRuntime
import org.slf4j.LoggerFactory

private[mr3] trait Edge extends EdgeRuntime {
  def srcVertex: WorkerVertex

  def destVertex: WorkerVertex

  def dag: DAG

  def mode: EdgeMode

  def initEdgeProperty: EdgeProperty

  def name: String

  def setSrcDestVertex(srcVertex: WorkerVertex, destVertex: WorkerVertex): Unit

  def isInitialized: Boolean

  @throws[AMEdgeManagerException]
  def setEdgeProperty(newEdgeProperty: EdgeProperty): Unit

  @throws[AMEdgeManagerException]
  def setEdgeManager(newEdgeManagerPluginDescriptor: EdgeManagerPluginDescriptor): Unit

  def getEdgeProperty: EdgeProperty

  /**
   * @return Map: Dest task index -> InputSpec for a dest task with `destTaskIndex'`
   */
  def getInputSpecsForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec]

  /**
   * @return Map: Src task index -> OutputSpec for a src task with `srcTaskIndex'`
   */
  def getOutputSpecsForSrcVertex(srcTaskIndexes: List[Int]): Map[Int, OutputSpec]

  def sendEventToLogicalInput(srcTaskIndex: Int,
                              msgs: Iterable[(RouteEvent, RouteLogicalInputMetaData)]): Unit

  private[dag] def canSendDefinedToRequisite(numTasks: Int): Boolean

  @throws[Exception]
  private[dag] def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int
}

object Edge {
  val LOG = Logger(LoggerFactory.getLogger(classOf[Edge].getSimpleName))

  /**
   * Returns an unbound edge, so callers must still call setSrcDestVertex and then setEdgeProperty
   * before using it.
   */
  def apply(dag: DAG, mode: EdgeMode, edgeProperty: EdgeProperty, name: String): Edge = {
    new EdgeImpl(dag, mode, edgeProperty, name)
  }
}
