/*
 * Wraps a handler and its event into one dispatcher event and delivers it synchronously. The
 * dispatch method builds a TaskEventDispatcherEvent and passes it to handle, which unpacks it and
 * calls the wrapped handler on the calling thread.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.EventHandler

import scala.concurrent.ExecutionContextExecutorService

private[dag] case class TaskEventDispatcherEvent[E <: TaskTaskAttemptEvent](
    handler: EventHandler[E], event: E)

private[dag] abstract class TaskEventDispatcher(creator: String, appContext: AppContext)
    extends EventHandler[TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]] {
  /**
   * Subclasses get the application context's executor through this; handle and dispatch here never
   * use it.
   */
  protected def asyncExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  val name = s"$creator Dispatcher"

  def handle(dispatcherEvent: TaskEventDispatcherEvent[_ <: TaskTaskAttemptEvent]): Unit = {
    dispatcherEvent match {
      case TaskEventDispatcherEvent(handler, event) =>
        handler.handle(event)
    }
  }

  def dispatch[E <: TaskTaskAttemptEvent](handler: EventHandler[E], event: E): Unit = {
    this.handle(new TaskEventDispatcherEvent(handler, event))
  }
}
