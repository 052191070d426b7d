/*
 * Extends the basic vertex seed with what a worker vertex also needs: per-task location hints,
 * named root inputs and leaf outputs, and a priority.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.dag.{LeafOutput, RootInput, TaskLocationHintHostRack}

import scala.collection.immutable

private[dag] trait WorkerVertexSeed extends VertexSeed {
  def taskLocationHints: Array[TaskLocationHintHostRack]
  def rootInputDescriptors: immutable.Map[String, RootInput]
  def leafOutputDescriptors: immutable.Map[String, LeafOutput]

  def priority: Int
}
