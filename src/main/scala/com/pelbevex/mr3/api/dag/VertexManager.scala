package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.api.VertexRuntime
import com.pelbevex.mr3.api.common.{EventHandler, Logger}
import org.slf4j.LoggerFactory

trait VertexManager[E <: VertexManagerEvent] extends EventHandler[E] {

  @throws[Exception]
  def initialize(): Unit

  /**
   * Run the user code and trap any "Throwable" (and notify the [[vertex]] of any exceptions
   * in the user code).
   *
   * @param action the action to execute.
   */
  protected def runUserCode(action: => Unit): Unit = {
    try {
      action
    } catch {
      // Catches Errors too; wrapping in an Exception lets the vertex be notified even for Errors.
      case t: Throwable =>
        VertexManager.LOG.warn(s"runUsercode() in $name failed", t)
        vertex.notifyVertexManagerUserCodeError(new Exception(t))
        // stop all future event handlings.
        stopHandler()
    }
  }

  protected def vertex: VertexRuntime
}

object VertexManager {
  /**
   * getClass here is the companion object's class, so the logger name ends with "$".
   */
  val LOG: Logger = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}
