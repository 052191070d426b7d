/*
 * Describes a DAG's named root inputs and leaf outputs, each pairing a logical descriptor with an
 * optional initializer or committer descriptor; root inputs also build and cache InputSpec objects
 * keyed by physical input count.
 */
package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.api.worker.{InputSpec, LogicalInputDescriptor, LogicalOutputDescriptor}

import scala.collection.mutable

case class RootInput(
  name: String,
  inputDescriptor: LogicalInputDescriptor,
  initializerDescriptor: Option[InputInitializerDescriptor])
{
  // Caches one InputSpec per number of physical inputs.
  private[this] val inputSpecMap: mutable.Map[Int, InputSpec] = mutable.Map.empty

  /**
   * Two calls with 4 return the same InputSpec instance, while a call with 8 builds and caches a
   * second one.
   */
  def getInputSpec(numPhysicalInputs: Int): InputSpec =
    inputSpecMap.getOrElseUpdate(
      numPhysicalInputs,
      new InputSpec(name, inputDescriptor, numPhysicalInputs))

}

case class LeafOutput(
  name: String,
  outputDescriptor: LogicalOutputDescriptor,
  committerDescriptor: Option[OutputCommitterDescriptor])
