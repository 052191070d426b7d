/*
 * Wraps an event together with the handler meant for it so that one dispatcher can route both.
 * Start and stop defer to the Service handler lifecycle, and subclasses get the application
 * context's executor.
 */
package com.pelbevex.mr3.master

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.EventHandler
import com.pelbevex.mr3.common.DispatchEvent

import scala.concurrent.ExecutionContextExecutorService

private[mr3]
case class DispatcherEvent[E <: DispatchEvent](handler: EventHandler[E], event: E)

private[mr3] abstract class Dispatcher(appContext: AppContext)
  extends Service(classOf[Dispatcher].getSimpleName) with EventHandler[DispatcherEvent[_]] {

  protected def asyncExecutionContext: ExecutionContextExecutorService =
    appContext.executionContext

  def initialize(): Unit = {}

  def start(): Unit = {
    startHandler()
  }

  def stop(): Unit = {
    stopHandler()
  }

  def handle(dispatcherEvent: DispatcherEvent[_]): Unit = {
    dispatcherEvent match {
      // Binding handler and event in one pattern keeps them tied to the same event type, which
      // lets handle accept the event.
      case DispatcherEvent(handler, event) => handler.handle(event)
    }
  }
}
