package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.api.dag._
import com.pelbevex.mr3.api.worker._
import com.pelbevex.mr3.common.Utils

private[dag] class CustomEdgeManager(edge: Edge, edgeProperty: EdgeProperty,
    plugin: EdgeManagerPlugin) extends EdgeManager(edge) {

  // cached specs, keyed by the number of physical inputs/outputs
  private[this] val inputSpecMap = collection.mutable.Map.empty[Int, InputSpec]
  private[this] val outputSpecMap = collection.mutable.Map.empty[Int, OutputSpec]

  def initialize(): Unit = {
    // Because of the short-circuit, the user check runs only when debug logging is on.
    assert(!EdgeManager.LOG.isDebugEnabled || Utils.getCurrentUser() == edge.dagUgi)
    // Throws if the edge property has no plugin descriptor, so a custom edge must always carry
    // one.
    val descriptor = edgeProperty.edgeManagerPluginDescriptor.get
    EdgeManager.LOG.info(s"CustomEdgeManager: ${edge.srcVertexName} to ${edge.destVertexName} $descriptor")
  }

  /**
   * @param destTaskIndexes the list of indexes of destination tasks
   * @return an InputSpec for each destination task, shared among tasks with the same
   *         number of physical inputs
   */
  override def getInputSpecForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    val m = destTaskIndexes.map { index =>
      val numDestTaskInputs = plugin.getNumDestTaskPhysicalInputs(index)
      // The cache is keyed only by input count, so tasks with equal counts share one InputSpec
      // object. For example, tasks 0, 1 and 2 with 4, 4 and 7 inputs yield two specs.
      val inputSpec = inputSpecMap.getOrElseUpdate(numDestTaskInputs,
        new InputSpec(edge.srcVertexName, edgeProperty.destLogicalInputDescriptor,
          numDestTaskInputs))
      (index, inputSpec)
    }.toMap
    m
  }

  /**
   * @param srcTaskIndexes The list of indices of source tasks
   * @return Returns an OutputSpec for the physical Output edges on the source task.
   *         The map contains an entry for each source task that has been asked for.
   */
  override def getOutputSpecForSrcVertex(srcTaskIndexes: List[Int]): Map[Int, OutputSpec] = {
    val m = srcTaskIndexes.map { index =>
      val numSrcTaskOutputs = plugin.getNumSrcTaskPhysicalOutputs(index)
      // Same sharing as for inputs: one OutputSpec per distinct output count, reused across source
      // tasks and across calls.
      val outputSpec = outputSpecMap.getOrElseUpdate(numSrcTaskOutputs,
        new OutputSpec(edge.destVertexName, edgeProperty.srcLogicalOutputDescriptor,
          numSrcTaskOutputs))
      (index, outputSpec)
    }.toMap
    m
  }

  def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    EdgeManager.LOG.debug(s"routeEventToLogicalInput() ${edge.srcVertex.seedName} to ${edge.destVertex.seedName}: " +
        s"$srcTaskIndex $srcOutputIndex")

    // In on-demand mode the plugin is asked once per destination task, even for tasks that receive
    // nothing from this output.
    if (plugin.supportOnDemand) {
      val numDestTasks = edge.destVertex.getNumTasks
      for (destTaskIndex <- 0 until numDestTasks) {
        val routeMetaData = plugin.getRouteMetaDataForEventToLogicalInput(
          srcTaskIndex, srcOutputIndex, destTaskIndex)
        val destInputIndexes = routeMetaData._2
        routeMessagesToDestTask(event, srcOutputIndex, (destTaskIndex, destInputIndexes))
      }
    } else {
      val destTaskIndexInputIndexes =
        plugin.getRoutingTableForEventToLogicalInput(srcTaskIndex, srcOutputIndex)
      destTaskIndexInputIndexes.foreach(routeMessagesToDestTask(event, srcOutputIndex, _))
    }
  }

  /**
   * Routes an event that covers a range of physical outputs of a source task.
   *
   * @param event           event
   * @param srcTaskIndex    source task index
   * @param srcOutputIndexStart start source output index of physical outputs
   * @param srcOutputCount      number of source output index of physical outputs
   */
  def routeRangeEventToLogicalInput(event: RouteEvent,
      srcTaskIndex: Int, srcOutputIndexStart: Int, srcOutputCount: Int): Unit = {
    EdgeManager.LOG.debug(s"routeRangeEventToLogicalInput() ${edge.srcVertex.seedName} to ${edge.destVertex.seedName}: " +
      s"$srcTaskIndex $srcOutputIndexStart $srcOutputCount")

    if (!plugin.supportOnDemand) {
      var srcOutputIndex = srcOutputIndexStart
      // The end is exclusive. Start 3 with count 2 routes outputs 3 and 4, and a count of 0 routes
      // nothing.
      while (srcOutputIndex < srcOutputIndexStart + srcOutputCount) {
        val destTaskIndexInputIndexes =
          plugin.getRoutingTableForEventToLogicalInput(srcTaskIndex, srcOutputIndex)
        destTaskIndexInputIndexes.foreach(routeMessagesToDestTask(event, srcOutputIndex, _))
        srcOutputIndex += 1
      }
    } else {
      val numDestTasks = edge.destVertex.getNumTasks
      for (destTaskIndex <- 0 until numDestTasks) {
        // Calls are grouped by destination task here, but by source output in the branch above.
        for (srcOutputIndex <- srcOutputIndexStart until srcOutputIndexStart + srcOutputCount) {
          val routeMetaData = plugin.getRouteMetaDataForEventToLogicalInput(
            srcTaskIndex, srcOutputIndex, destTaskIndex)
          val destInputIndexes = routeMetaData._2
          routeMessagesToDestTask(event, srcOutputIndex, (destTaskIndex, destInputIndexes))
        }
      }
    }
  }

  // registers the event with the destination task, once for each of its physical inputs
  private def routeMessagesToDestTask(event: RouteEvent, srcOutputIndex: Int,
      destTaskIndexInputIndexes: (Int, Iterable[Int])): Unit = {
    val (destTaskIndex, destInputIndexes) = destTaskIndexInputIndexes
    val destTask = destVertex.getTaskWithoutLock(destTaskIndex)

    // Each message records both the source output and the destination input it lands on. An empty
    // index list still triggers the registration call.
    val messages = destInputIndexes.map { destInputIndex =>
      (event, new LogicalOutputMetaData(srcVertexName, srcOutputIndex, destInputIndex))
    }
    destTask.registerRangeEventToLogicalInput(messages)
  }

  /**
   * Get the source task that the physical input of the destination task maps to.
   *
   * @param destTaskIndex The Destination task that has experienced the input read error
   * @param destInputIndex The physical input index where the input read error was encountered
   * @return srcTaskIndex The source task to which the failed physical input maps.
   */
  def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    plugin.getSrcTaskIndexForInputReadFailure(destTaskIndex, destInputIndex)
  }

  /**
   * Always true, whatever the task count.
   */
  def canSendDefinedToRequisite(numTasks: Int): Boolean = true
}
