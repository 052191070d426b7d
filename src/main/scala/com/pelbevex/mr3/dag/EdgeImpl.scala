/*
 * Implements an edge by handing spec lookup, event routing and task-index mapping to an edge
 * manager chosen by the property's data movement type. The property and its manager are replaced
 * together under a write lock, and queries read them under the read lock, so callers see a
 * matching pair. Building a manager reads the vertices' task counts, so the vertices must be bound
 * first.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.api.RuntimeEnv.RouteEvent
import com.pelbevex.mr3.api.common.{AMEdgeManagerException, LogicalOutputCompositeMetaData, LogicalOutputUnitMetaData, RouteLogicalInputMetaData}
import com.pelbevex.mr3.api.dag.{EdgeManagerPluginDescriptor, EdgeMovementBroadcast, EdgeMovementCustom, EdgeMovementOneToOne, EdgeMovementScatterGather, EdgeProperty}
import com.pelbevex.mr3.api.worker.{GroupInputSpec, InputSpec, OutputSpec}
import com.pelbevex.mr3.common.Utils
import org.apache.hadoop.security.UserGroupInformation

private[dag] class EdgeImpl(
    val dag: DAG,
    val mode: EdgeMode,
    val initEdgeProperty: EdgeProperty,
    val name: String)
  extends Edge {

  import Edge.LOG

  /**
   * These stay null until setSrcDestVertex binds them, and the derived getters below need them
   * bound.
   */
  var srcVertex: WorkerVertex = _
  var destVertex: WorkerVertex = _

  def srcVertexName: String = srcVertex.seedName

  def destVertexName: String = destVertex.seedName

  def srcVertexNumTasks: Int = srcVertex.getNumTasks

  def destVertexNumTasks: Int = destVertex.getNumTasks

  def destVertexInitialNumTasksInDefined: Int = destVertex.getInitialNumTasksInDefined

  def dagUgi: UserGroupInformation = dag.dagUgi

  private[this] val emLock = Utils.createReadWriteLock()
  private[this] var edgeProperty: EdgeProperty = _
  /**
   * Starts as the sentinel that isInitialized and the spec and routing methods compare against.
   */
  private[this] var edgeManager: EdgeManager = uninitializedEdgeManager

  override def setSrcDestVertex(srcVertex: WorkerVertex, destVertex: WorkerVertex): Unit = {
    // Calling again with the same vertices passes, but rebinding the edge to different vertices
    // trips these assertions.
    assert(this.srcVertex == null || this.srcVertex == srcVertex)
    assert(this.destVertex == null || this.destVertex == destVertex)
    
    this.srcVertex = srcVertex
    this.destVertex = destVertex
  }

  def isInitialized: Boolean = {
    emLock.read {
      edgeManager != uninitializedEdgeManager
    }
  }

  def setEdgeProperty(newEdgeProperty: EdgeProperty): Unit = {
    // The manager is created and initialized outside the lock, so readers keep using the old
    // manager until the swap below.
    val em = createEdgeManager(newEdgeProperty)
    em.initialize()
    
    emLock.write {
      edgeProperty = newEdgeProperty
      edgeManager = em
    }
    LOG.info(s"Edge.setEdgeProperty(): $name ${newEdgeProperty.dataMovementType}")
  }

  def setEdgeManager(newEdgeManagerPluginDescriptor: EdgeManagerPluginDescriptor): Unit = {
    // The current property is read only to copy it with the new descriptor, so every other field
    // of the property is kept.
    val currentEdgeProperty = emLock.read(edgeProperty)

    val newEdgeProperty = currentEdgeProperty.copy(
      edgeManagerPluginDescriptor = Some(newEdgeManagerPluginDescriptor))

    val em = createEdgeManager(newEdgeProperty)
    em.initialize()

    emLock.write {
      edgeProperty = newEdgeProperty
      edgeManager = em
    }
    LOG.info(s"Edge.setEdgeManager(): $name $newEdgeManagerPluginDescriptor")
  }

  @throws[AMEdgeManagerException]
  private def createEdgeManager(ep: EdgeProperty): EdgeManager = {

    ep.dataMovementType match {
      case EdgeMovementOneToOne => new OneToOneEdgeManager(this, ep)

      case EdgeMovementBroadcast => new BroadcastEdgeManager(this, ep)

      case EdgeMovementScatterGather => new ScatterGatherEdgeManager(this, ep)

      case EdgeMovementCustom =>
        // This check runs only when debug logging is on, and it requires custom managers to be
        // built as the DAG's user.
        assert(!LOG.isDebugEnabled || Utils.getCurrentUser() == this.dagUgi)
        
        val em = for (descriptor <- ep.edgeManagerPluginDescriptor) yield {
          try {
            // Two built-in managers are matched by class name, and any other class name is loaded
            // as a plugin through the runtime environment.
            if (descriptor.className == classOf[MappingEdgeManager].getName) {
              new MappingEdgeManager(this, ep, srcVertexNumTasks)

            } else if (descriptor.className == classOf[DynamicScatterGatherEdgeManager].getName) {
              // the payload holds the number of initial tasks per dest task
              val payload = descriptor.userPayload.getPayload
              // Rewinds the buffer so the int is read from its start, whatever its current
              // position.
              payload.rewind()
              val numInitialTasksPerDestTask = payload.getInt

              new DynamicScatterGatherEdgeManager(
                this, ep,
                srcVertexNumTasks,
                destVertexInitialNumTasksInDefined,
                destVertexNumTasks,
                numInitialTasksPerDestTask)

            } else {
              val newPlugin = MR3Runtime.env.getEdgeManagerPlugin(this, descriptor)
              newPlugin.initialize()
              new CustomEdgeManager(this, ep, newPlugin)
            }

          } catch {
            // Any failure, including one from plugin loading or initialize, is rethrown as
            // AMEdgeManagerException carrying the edge name and descriptor.
            case e: Throwable =>
              throw new AMEdgeManagerException(s"createEdgeManager(): $name $descriptor", e)
          }
        }

        // If there is no plugin descriptor, the sentinel is installed, so isInitialized reports
        // false even after setEdgeProperty.
        em.getOrElse(uninitializedEdgeManager)
    }    
  }

  def getEdgeProperty: EdgeProperty = emLock.read(edgeProperty)

  def getInputSpecsForDestVertex(destTaskIndexes: List[Int]): Map[Int, InputSpec] = {
    emLock.read {
      assert(edgeManager != uninitializedEdgeManager)
      edgeManager.getInputSpecForDestVertex(destTaskIndexes)
    }
  }

  def getOutputSpecsForSrcVertex(srcTaskIndexes: List[Int]): Map[Int, OutputSpec] = {
    emLock.read {
      assert(edgeManager != uninitializedEdgeManager)
      edgeManager.getOutputSpecForSrcVertex(srcTaskIndexes)
    }
  }

  def sendEventToLogicalInput(srcTaskIndex: Int,
                              msgs: Iterable[(RouteEvent, RouteLogicalInputMetaData)]): Unit = {
    emLock.read {
      assert(edgeManager != uninitializedEdgeManager)

      // Composite metadata routes count consecutive outputs from srcOutputIndexStart: start 4 and
      // count 3 cover outputs 4, 5 and 6. Unit metadata names a single output.
      for (msg <- msgs) {
        msg._2 match {
          case data: LogicalOutputCompositeMetaData =>
            edgeManager.routeRangeEventToLogicalInput(
              msg._1, srcTaskIndex, data.srcOutputIndexStart, data.count)

          case data: LogicalOutputUnitMetaData =>
            edgeManager.routeEventToLogicalInput(msg._1, srcTaskIndex, data.srcOutputIndex)
        }
      }
    }
  }

  def canSendDefinedToRequisite(numTasks: Int): Boolean = {
    emLock.read {
      edgeManager.canSendDefinedToRequisite(numTasks)
    }
  }

  def getSrcTaskIndex(destTaskIndex: Int, destInputIndex: Int): Int = {
    emLock.read {
      edgeManager.getSrcTaskIndex(destTaskIndex, destInputIndex)
    }
  }

  def destVertexGroupInputSpecs: List[GroupInputSpec] = destVertex.groupInputSpecs
}
