package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.api.dag.VertexManager.LOG
import com.pelbevex.mr3.api.{DaemonVertexRuntime, EventToProcessor, EventToVertexManager}
import com.pelbevex.mr3.common.ReflectionUtils
import com.pelbevex.mr3.common.Utils

import scala.concurrent.ExecutionContextExecutorService

/** The vertex manager for DAEMON vertices. It delegates the handling of user code events
  * to a plugin created from the given plugin descriptor.
  */
abstract class DaemonVertexManager(
    protected val vertex: DaemonVertexRuntime,
    pluginDescriptor: VertexManagerPluginDescriptor
) extends VertexManager[DaemonVertexManagerEvent] {

  override val name = s"DaemonVertexManager[${vertex.seedName}]"

  protected def asyncExecutionContext: ExecutionContextExecutorService =
    vertex.dagExecutionContext

  /**
   * The plugin is built when this manager is constructed, passing the context as its only
   * constructor argument, so the named class needs a constructor taking exactly a
   * DaemonVertexManagerPluginContext.
   */
  private val plugin = {
    val pluginContext = new DaemonVertexManagerPluginContext(vertex)
    ReflectionUtils.createClazzInstance(
      pluginDescriptor.className,
      Array(classOf[DaemonVertexManagerPluginContext]),
      Array(pluginContext)).asInstanceOf[DaemonVertexManagerPlugin]
  }

  def initialize(): Unit = {
    // Callers must already run as the DAG's user; the check runs only when debug logging is on, so
    // it costs nothing otherwise.
    if (LOG.isDebugEnabled)
      assert(Utils.getCurrentUser == vertex.dagUgi)

    plugin.initialize()
  }

  def handle(event: DaemonVertexManagerEvent): Unit = {
    if (LOG.isDebugEnabled)
      assert(Utils.getCurrentUser == vertex.dagUgi)

    // Only user code events are matched; any other event type reaching here throws a MatchError.
    event match {
      case received: VertexManagerEventUserCodeEventReceived =>
        // Events go to the plugin one at a time, in received order, inside one runUserCode block.
        runUserCode {
          received.vmUserCodeEvents.foreach(plugin.handleEvent)
        }
    }
  }
}

/** The context for the plugin in DaemonVertexManager. It supplies the plugin with necessary
  * information and capabilities. The methods in this class will be called by the plugin.
  */
class DaemonVertexManagerPluginContext(vertex: DaemonVertexRuntime) {

  /** Called by the plugin to send event to other VertexManagers.
    */
  def sendEventToVertexManager(events: Iterable[EventToVertexManager]): Unit =
    vertex.sendEventFromVertexManagerToVertexManager(events)

  /** Called by the plugin to send event to Processors of this vertex.
    */
  def sendEventToProcessor(events: Iterable[EventToProcessor]): Unit = {
    vertex.sendEventFromVertexManagerToProcessor(events)
  }
}

/** The plugin in DaemonVertexManager which provides the actual functionality of VertexManager.
  * It is called by DaemonVertexManager.
  */
trait DaemonVertexManagerPlugin {

  @throws[Exception]
  def initialize(): Unit

  @throws[Exception]
  def handleEvent(event: EventToVertexManager): Unit
}
