/*
 * Routes events from source-task outputs to destination tasks across one DAG edge, and builds the
 * InputSpec/OutputSpec that tell each task how many physical inputs or outputs it has on that
 * edge. The abstract EdgeManager caches one shared spec per side, built lazily on the first
 * request from factory methods that subclasses override. Subclasses supply the routing arithmetic
 * for one-to-one, scatter-gather, broadcast, merged (dynamic) scatter-gather and payload-driven
 * mapping edges. Each routed event is paired with metadata carrying the physical input index and
 * registered on the destination task, and getSrcTaskIndex inverts that index back to a source
 * task. MappingEdgeManager must have initialize() called before its specs or routing are used,
 * since that is where its tables are filled.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.common.{ExpandLogicalOutputMetaData, Logger, LogicalOutputMetaData, MR3UncheckedException}
import com.pelbevex.mr3.api.dag.EdgeProperty
import com.pelbevex.mr3.api.worker.{InputSpec, OutputSpec}
import org.slf4j.LoggerFactory

import EdgeManager.LOG

object EdgeManager {
  /**
   * Logger named after EdgeManager's simple class name; every subclass in this file logs through
   * it via the import above.
   */
  val LOG: Logger = Logger(LoggerFactory.getLogger(classOf[EdgeManager].getSimpleName))
}

/**
  * 边上的事件路由以及InputSpec/OutputSpec的生成.
  */
private[dag] abstract class EdgeManager(edge: Edge) {

  /**
   * Copied from the edge with null or 0 fallbacks so that uninitializedEdgeManager, which is built
   * with a null edge, can still be constructed.
   */
  protected val srcVertex = if (edge != null) edge.srcVertex else null
  protected val destVertex = if (edge != null) edge.destVertex else null

  protected val srcVertexName: String = if (edge != null) edge.srcVertexName else null
  protected val destVertexName: String = if (edge != null) edge.destVertexName else null

  protected val srcVertexNumTasks: Int = if (edge != null) edge.srcVertexNumTasks else 0
  protected val destVertexNumTasks: Int = if (edge != null) edge.destVertexNumTasks else 0

  private[this] var commonInputSpec: Option[InputSpec] = None
  private[this] var commonOutputSpec: Option[OutputSpec] = None

  def initialize(): Unit

  /** 第一次调用时生成公共的InputSpec,所有destTask共用. */
  def getInputSpecForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    // The first call builds the spec through the overridable factory and stores it. Later calls
    // reuse it, so every listed task index maps to the same instance. An empty list yields an
    // empty map, but the spec is still built and cached.
    val inputSpec = commonInputSpec.getOrElse{
      val newCommonInputSpec = createCommonInputSpec
      commonInputSpec = Some(newCommonInputSpec)
      newCommonInputSpec
    }
    destTaskIndexes.map((_, inputSpec)).toMap
  }

  /** 第一次调用时生成公共的OutputSpec,所有srcTask共用. */
  def getOutputSpecForSrcVertex(srcTaskIndexes: List[Int]): Map[Int, OutputSpec] = {
    val outputSpec = commonOutputSpec.getOrElse{
      val newCommonOutputSpec = createCommonOutputSpec
      commonOutputSpec = Some(newCommonOutputSpec)
      newCommonOutputSpec
    }
    srcTaskIndexes.map((_, outputSpec)).toMap
  }

  /**
   * Default factories throw. DynamicScatterGatherEdgeManager and MappingEdgeManager override
   * getInputSpecForDestVertex, so they never reach createCommonInputSpec.
   */
  protected def createCommonInputSpec: InputSpec =
    throw new MR3UncheckedException("EdgeManager.createCommonInputSpec")
  protected def createCommonOutputSpec: OutputSpec =
    throw new MR3UncheckedException("EdgeManager.createCommonOutputSpec")

  def routeEventToLogicalInput(
    event: RouteEvent,
    srcTaskIndex: Int,
    srcOutputIndex: Int
  ): Unit

  /**
   * Covers outputs srcOutputIndexStart until srcOutputIndexStart + srcOutputCount; a count of 0
   * routes nothing.
   */
  def routeRangeEventToLogicalInput(
    event: RouteEvent,
    srcTaskIndex: Int,
    srcOutputIndexStart: Int,
    srcOutputCount: Int
  ): Unit

  /**
    * 返回destTask的第destInputIndex个输入所对应的srcTask.
    */
  @throws[Exception]
  def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int

  /**
   * Implementations here either return true unconditionally or return true only when numTasks is
   * not Vertex.unknownNumTasks.
   */
  def canSendDefinedToRequisite(numTasks: Int): Boolean
}

/**
 * Pairs source task i with destination task i, giving each side exactly one physical input or
 * output on this edge.
 */
private[dag] class OneToOneEdgeManager(
    edge: Edge,
    edgeProperty: EdgeProperty)
  extends EdgeManager(edge) {

  private[this] val numDestTaskPhysicalInputs = 1
  private[this] val numSrcTaskPhysicalOutputs = 1

  override def initialize(): Unit = {
    LOG.info(s"OneToOneEdgeManager.initialize(): ${edge.srcVertexNumTasks}, ${edge.destVertexNumTasks}")
  }

  override protected def createCommonInputSpec = InputSpec(
    edge.srcVertexName,
    edgeProperty.destLogicalInputDescriptor,
    numDestTaskPhysicalInputs)

  override protected def createCommonOutputSpec = OutputSpec(
    edge.destVertexName,
    edgeProperty.srcLogicalOutputDescriptor,
    numSrcTaskPhysicalOutputs)

  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    // For one-to-one, the destination task is known.
    // The physical input index is 0, since there is only 1 physical input between a pair of tasks.
    val msg: (RouteEvent, LogicalOutputMetaData) =
      (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, 0))
    // The destination is picked by srcTaskIndex, not by srcOutputIndex; the output index only
    // travels inside the metadata.
    val destTask = destVertex.getTaskWithoutLock(srcTaskIndex)
    destTask.registerEventToLogicalInput(msg)
  }

  override def routeRangeEventToLogicalInput(
    event: RouteEvent,
    srcTaskIndex: Int,
    srcOutputIndexStart: Int,
    srcOutputCount: Int
  ): Unit = {
    // Each output in the range is registered as a separate event on the same destination task,
    // always at physical input 0.
    for (srcOutputIndex <- srcOutputIndexStart until srcOutputIndexStart + srcOutputCount) {
      val msg: (RouteEvent, LogicalOutputMetaData) =
        (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, 0))
      val destTask = destVertex.getTaskWithoutLock(srcTaskIndex)
      destTask.registerEventToLogicalInput(msg)
    }
  }

  /**
   * The destination index is checked against the source task count because tasks pair one to one;
   * destInputIndex is ignored.
   */
  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    assert((0 <= destTaskIndex) && (destTaskIndex < edge.srcVertex.getNumTasks),
      s"${edge.name} $destTaskIndex ${edge.srcVertex.getNumTasks}")
    return destTaskIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean = true
}

/**
 * Each source task has one physical output per destination task, and each destination task has one
 * physical input per source task.
 */
private[dag] class ScatterGatherEdgeManager(
    edge: Edge,
    edgeProperty: EdgeProperty)
  extends EdgeManager(edge) {

  override def initialize(): Unit = {
    LOG.info(s"ScatterGatherEdgeManager.initialize(): ${edge.srcVertexNumTasks}, ${edge.destVertexNumTasks}")
  }

  // # of physical inputs per destination task
  override protected def createCommonInputSpec = InputSpec(
    edge.srcVertexName,
    edgeProperty.destLogicalInputDescriptor,
    edge.srcVertexNumTasks)

  // # of physical outputs per source task
  override protected def createCommonOutputSpec = {
    // The destination's initial task count must already be known (not negative) when the output
    // spec is first built, or this assertion fails.
    assert(edge.destVertexInitialNumTasksInDefined >= 0,
      s"${edge.name} ${edge.destVertexInitialNumTasksInDefined}")
    OutputSpec(
      edge.destVertexName,
      edgeProperty.srcLogicalOutputDescriptor,
      edge.destVertexInitialNumTasksInDefined)
  }

  /**
   * The output index selects the destination task and the source task index becomes the physical
   * input: source task 3, output 5 goes to destination task 5 at input 3.
   */
  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    val msg: (RouteEvent, LogicalOutputMetaData) =
      (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, srcTaskIndex))
    val destTask = destVertex.getTaskWithoutLock(srcOutputIndex)
    destTask.registerEventToLogicalInput(msg)
  }

  override def routeRangeEventToLogicalInput(
    event: RouteEvent,
    srcTaskIndex: Int,
    srcOutputIndexStart: Int,
    srcOutputCount: Int
  ): Unit = {
    for (srcOutputIndex <- srcOutputIndexStart until srcOutputIndexStart + srcOutputCount) {
      val msg: (RouteEvent, LogicalOutputMetaData) =
        (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, srcTaskIndex))
      val destTask = destVertex.getTaskWithoutLock(srcOutputIndex)
      destTask.registerEventToLogicalInput(msg)
    }
  }

  /**
   * Inverse of the routing above: physical input k on any destination task came from source task
   * k.
   */
  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    assert((0 <= destInputIndex) && (destInputIndex < edge.srcVertex.getNumTasks),
      s"${edge.name} $destTaskIndex ${edge.srcVertex.getNumTasks}")
    return destInputIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean =
    numTasks != Vertex.unknownNumTasks
}

/**
 * Every destination task receives the single output of each source task, so a destination has one
 * physical input per source task.
 */
private[dag] class BroadcastEdgeManager(
    edge: Edge,
    edgeProperty: EdgeProperty)
  extends EdgeManager(edge) {

  private[this] val numSrcTaskPhysicalOutputs = 1

  override def initialize(): Unit = {
    LOG.info(s"BroadcastEdgeManager.initialize(): ${edge.srcVertexNumTasks}, ${edge.destVertexNumTasks}")
  }

  override def createCommonInputSpec = InputSpec(
    edge.srcVertexName,
    edgeProperty.destLogicalInputDescriptor,
    edge.srcVertexNumTasks)

  override def createCommonOutputSpec = OutputSpec(
    edge.destVertexName,
    edgeProperty.srcLogicalOutputDescriptor,
    numSrcTaskPhysicalOutputs)

  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    // One message object is built and registered on each destination task from 0 until
    // destVertexNumTasks; with zero destination tasks nothing is delivered.
    val msg: (RouteEvent, LogicalOutputMetaData) =
      (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, srcTaskIndex))
    var destTaskIndex = 0
    while (destTaskIndex < edge.destVertexNumTasks) {
      val destTask = destVertex.getTaskWithoutLock(destTaskIndex)
      destTask.registerEventToLogicalInput(msg)
      destTaskIndex += 1
    }
  }

  override def routeRangeEventToLogicalInput(
    event: RouteEvent,
    srcTaskIndex: Int,
    srcOutputIndexStart: Int,
    srcOutputCount: Int
  ): Unit = {
    for (srcOutputIndex <- srcOutputIndexStart until srcOutputIndexStart + srcOutputCount) {
      // For a range, every output index is broadcast in turn to every destination task.
      val msg: (RouteEvent, LogicalOutputMetaData) =
        (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, srcTaskIndex))
      var destTaskIndex = 0
      while (destTaskIndex < edge.destVertexNumTasks) {
        val destTask = destVertex.getTaskWithoutLock(destTaskIndex)
        destTask.registerEventToLogicalInput(msg)
        destTaskIndex += 1
      }
    }
  }

  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    assert((0 <= destInputIndex) && (destInputIndex < edge.srcVertex.getNumTasks),
      s"${edge.name} $destInputIndex ${edge.srcVertex.getNumTasks}")
    return destInputIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean = true
}

/**
 * Placeholder built on a null edge: routing and source lookup throw, and the spec getters throw
 * through the base-class default factories.
 */
private[dag] object uninitializedEdgeManager extends EdgeManager(null) {
  override def initialize(): Unit = {}

  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit =
    throw new MR3UncheckedException("uninitializedEdgeManager.routeEventToLogicalInput")

  override def routeRangeEventToLogicalInput(
    event: RouteEvent,
    srcTaskIndex: Int,
    srcOutputIndexStart: Int,
    srcOutputCount: Int
  ): Unit =
    throw new MR3UncheckedException("uninitializedEdgeManager.routeRangeEventToLogicalInput")

  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int =
    throw new MR3UncheckedException("uninitializedEdgeManager.getSrcTaskIndex")

  override def canSendDefinedToRequisite(numTasks: Int): Boolean =
    numTasks != Vertex.unknownNumTasks
}

/** 每个destTask合并numInitialTasksPerDestTask个初始task的输入,最后一个destTask合并剩下的.
  */
private[dag] class DynamicScatterGatherEdgeManager(
    edge: Edge,
    edgeProperty: EdgeProperty,
    srcVertexNumTasks: Int,
    destVertexInitialNumTasks: Int,
    destVertexNumTasks: Int,
    numInitialTasksPerDestTask: Int)
  extends EdgeManager(edge) {

  /**
   * The last destination task takes whatever initial partitions remain. With 10 initial tasks, 4
   * destination tasks and 3 per task, the last takes 10 - 3*3 = 1.
   */
  private[this] val numInitialTasksForLastDestTask =
    destVertexInitialNumTasks - (destVertexNumTasks - 1) * numInitialTasksPerDestTask

  /**
   * Shared by every destination task except the last: one physical input per source task for each
   * merged initial partition.
   */
  private[this] val commonInputSpecExceptLast = InputSpec(
    edge.srcVertexName,
    edgeProperty.destLogicalInputDescriptor,
    edge.srcVertexNumTasks * numInitialTasksPerDestTask)

  override def initialize(): Unit = {
    LOG.info(s"DynamicScatterGatherEdgeManager.initialize(): $srcVertexNumTasks $destVertexInitialNumTasks $destVertexNumTasks $numInitialTasksPerDestTask")
  }

  override protected def createCommonOutputSpec: OutputSpec = {
    assert(edge.destVertexInitialNumTasksInDefined >= 0,
      s"${edge.name} ${edge.destVertexInitialNumTasksInDefined}")
    OutputSpec(
      edge.destVertexName,
      edgeProperty.srcLogicalOutputDescriptor,
      edge.destVertexInitialNumTasksInDefined)
  }

  /**
   * Replaces the cached base behaviour. Any index at or beyond destVertexNumTasks - 1 gets a spec
   * sized for the last task's smaller share, built anew on each call.
   */
  override def getInputSpecForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] =
    destTaskIndexes.map{ index =>
      if (index < destVertexNumTasks - 1) {
        (index, commonInputSpecExceptLast)
      } else {
        val numInitialTasksForLastDestTask =
          destVertexInitialNumTasks - (destVertexNumTasks - 1) * numInitialTasksPerDestTask
        val inputSpecForLast = InputSpec(
          edge.srcVertexName,
          edgeProperty.destLogicalInputDescriptor,
          edge.srcVertexNumTasks * numInitialTasksForLastDestTask)
        (index, inputSpecForLast)
      }
    }.toMap

  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    val (destTaskIndex, destInputIndex) = getDestTaskInputIndex(srcTaskIndex, srcOutputIndex)
    val msg =
      (event, LogicalOutputMetaData(
        srcVertexName, srcOutputIndex, destInputIndex))
    val destTask = destVertex.getTaskWithoutLock(destTaskIndex)
    destTask.registerEventToLogicalInput(msg)
  }

  override def routeRangeEventToLogicalInput(
    event: RouteEvent,
    srcTaskIndex: Int,
    srcOutputIndexStart: Int,
    srcOutputCount: Int
  ): Unit = {
    val srcOutputIndexLimit = srcOutputIndexStart + srcOutputCount
    var currentSrcOutputIndex = srcOutputIndexStart
    // Splits the range into chunks that never cross a destination task boundary, sending one
    // expanded event per chunk. With 3 per task, 10 initial tasks, source task 1, start 2 and
    // count 6: output 2 goes to task 0 (count 1); outputs 3 to 5 go to task 1 (count 3); outputs 6
    // and 7 go to task 2 (count 2, clipped by the limit of 8).
    while (currentSrcOutputIndex < srcOutputIndexLimit) {
      // After the first chunk, each chunk must start on a multiple of numInitialTasksPerDestTask,
      // because chunks end at destination boundaries.
      assert(currentSrcOutputIndex == srcOutputIndexStart ||
        (currentSrcOutputIndex % numInitialTasksPerDestTask) == 0)

      // For the first chunk of the example above, task 0 has a block width of 3 and offset 2, so
      // its input range starts at 1*3 + 2 = 5.
      val (destTaskIndex, destInputIndexStart) =
        getDestTaskInputIndex(srcTaskIndex, currentSrcOutputIndex)
      // The next possible start of a complete range
      val currentSrcOutputBoundary =
        Math.min((destTaskIndex + 1) * numInitialTasksPerDestTask, destVertexInitialNumTasks)
      val count = Math.min(currentSrcOutputBoundary, srcOutputIndexLimit) - currentSrcOutputIndex
      val msg = (event, ExpandLogicalOutputMetaData(
        srcVertexName,
        currentSrcOutputIndex,
        destInputIndexStart,
        count))
      val destTask = destVertex.getTaskWithoutLock(destTaskIndex)
      destTask.registerEventToLogicalInput(msg)

      currentSrcOutputIndex += count
    }
    // The chunks must exactly cover the requested range.
    assert(currentSrcOutputIndex == srcOutputIndexLimit)
  }

  /**
   * Physical inputs on a destination task are grouped by source task in blocks of that task's
   * initial-partition count. With 3 per task and a last task taking 1, source task 2 output 9
   * gives destination 9/3 = 3, width 1, offset 0, so input 2*1 + 0 = 2.
   */
  private def getDestTaskInputIndex(srcTaskIndex: Int, srcOutputIndex: Int): (Int, Int) = {
    val destTaskIndex = srcOutputIndex / numInitialTasksPerDestTask
    val numInitialTasks = getNumInitialTasks(destTaskIndex)
    val offsetForSrcOutputIndex = srcOutputIndex % numInitialTasksPerDestTask
    // The offset must fit inside the destination's block, which matters for the narrower last
    // task.
    assert(offsetForSrcOutputIndex < numInitialTasks)
    val destInputIndex = srcTaskIndex * numInitialTasks + offsetForSrcOutputIndex
    (destTaskIndex, destInputIndex)
  }

  private def getNumInitialTasks(destTaskIndex: Int): Int = {
    if (destTaskIndex < destVertexNumTasks - 1) {
      numInitialTasksPerDestTask
    } else {
      numInitialTasksForLastDestTask
    }
  }

  /**
   * Inverts the block layout by integer division: input 5 with a block width of 3 came from source
   * task 1.
   */
  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    val numInitialTasks = getNumInitialTasks(destTaskIndex)
    val srcTaskIndex = destInputIndex / numInitialTasks
    assert((0 <= srcTaskIndex) && (srcTaskIndex < edge.srcVertex.getNumTasks),
      s"${edge.name} $srcTaskIndex ${edge.srcVertex.getNumTasks}")
    return srcTaskIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean =
    numTasks != Vertex.unknownNumTasks
}

/**
  * 按照payload中的mapping和indexes把srcTask的输出路由到destTask.
  */
class MappingEdgeManager(
    edge: Edge,
    edgeProperty: EdgeProperty,
    srcVertexNumTasks: Int)
  extends EdgeManager(edge) {

  /**
   * mapping is indexed by source output index and gives the destination task. indexes holds, for
   * each destination task, the source output indexes it consumes; a position in that list selects
   * a block of inputs. Both stay null until initialize() runs.
   */
  var mapping: Array[Int] = null
  var indexes: Array[Array[Int]] = null

  override def initialize(): Unit = {
    // Payload layout is an int length followed by that many mapping ints, then an int count that
    // must equal the destination task count, then for each destination task an int n followed by n
    // ints. Rewinding first makes the read start at position 0. get fails if no plugin descriptor
    // is set.
    val payload = edgeProperty.edgeManagerPluginDescriptor.get.userPayload.getPayload
    payload.rewind()
    val mappingLength = payload.getInt()
    mapping = new Array[Int](mappingLength)
    var i = 0
    while (i < mappingLength) {
      mapping(i) = payload.getInt
      i += 1
    }

    val indexesLength = payload.getInt
    require(indexesLength == edge.destVertexNumTasks,
      s"indexesLength: $indexesLength != ${edge.destVertexNumTasks}")
    indexes = new Array[Array[Int]](indexesLength)
    i = 0
    while (i < indexesLength) {
      val numIndexes = payload.getInt
      indexes(i) = new Array[Int](numIndexes)
      var j = 0
      while (j < numIndexes) {
        indexes(i)(j) = payload.getInt
        j += 1
      }
      i += 1
    }
    LOG.info("MappingEdgeManager.initialize(): " +
      s"${edge.srcVertexNumTasks}, ${edge.destVertexNumTasks}")
  }

  /**
   * Each source task gets one physical output per initial destination task.
   */
  override protected def createCommonOutputSpec: OutputSpec = {
    OutputSpec(
      edge.destVertexName,
      edgeProperty.srcLogicalOutputDescriptor,
      edge.destVertexInitialNumTasksInDefined)
  }

  /**
   * A destination task's input count is the source task count times the number of source outputs
   * listed for it in indexes.
   */
  override def getInputSpecForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    destTaskIndexes.map { index =>
      val inputSpec = InputSpec(
        edge.srcVertexName,
        edgeProperty.destLogicalInputDescriptor,
        edge.srcVertexNumTasks * indexes(index).size)
      (index, inputSpec)
    }.toMap
  }

  /**
   * Inputs interleave source tasks within each output block. With 4 source tasks, mapping(7) = 2
   * and indexes(2) = [5, 7], source task 3 output 7 goes to task 2 at input 1*4 + 3 = 7, and 7 % 4
   * = 3 recovers the source task.
   */
  override def routeEventToLogicalInput(event: RouteEvent, srcTaskIndex: Int, srcOutputIndex: Int): Unit = {
    val finalDestTaskIndex = mapping(srcOutputIndex)
    // finalDestTaskIndex always contains the srcVertexOutputIndex from some previous srcTask.
    val numPredecessors = indexes(finalDestTaskIndex).indexOf(srcOutputIndex)
    assert(numPredecessors != -1)
    val destInputIndex = numPredecessors * srcVertexNumTasks + srcTaskIndex
    // now, destInputIndex can work with getSrcTaskIndex() correctly.
    assert(destInputIndex % srcVertexNumTasks == srcTaskIndex)
    val msg: (RouteEvent, LogicalOutputMetaData) =
      (event, LogicalOutputMetaData(srcVertexName, srcOutputIndex, destInputIndex))
    val destTask = destVertex.getTaskWithoutLock(finalDestTaskIndex)
    destTask.registerEventToLogicalInput(msg)
  }

  override def routeRangeEventToLogicalInput(
    event: RouteEvent,
    srcTaskIndex: Int,
    srcOutputIndexStart: Int,
    srcOutputCount: Int
  ): Unit = {
    var srcOutputIndex = srcOutputIndexStart
    // No chunking here: each output index is routed individually through the single-event path.
    while (srcOutputIndex < srcOutputIndexStart + srcOutputCount) {
      routeEventToLogicalInput(event, srcTaskIndex, srcOutputIndex)
      srcOutputIndex += 1
    }
  }

  override def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    // Inverts the interleaved layout, since the remainder modulo the source task count is the
    // source task index.
    val srcTaskIndex = destInputIndex % srcVertexNumTasks
    assert((0 <= srcTaskIndex) && (srcTaskIndex < edge.srcVertex.getNumTasks),
      s"${edge.name} $srcTaskIndex ${edge.srcVertex.getNumTasks}")
    srcTaskIndex
  }

  override def canSendDefinedToRequisite(numTasks: Int): Boolean =
    numTasks != Vertex.unknownNumTasks
}
