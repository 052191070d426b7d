/*
 * Two stackable mixins for EventHandler that control when super.handle runs. AsyncHandling puts
 * each event on a queue and drains it in one task submitted to the supplied executor. Failures on
 * single events are logged and skipped, while a stop request, an interruption or any other
 * throwable ends the loop. flushEvents lets a caller drain leftover events in its own thread.
 * SyncHandling forwards events at once, but only between startHandler and stopHandler, and drops
 * them with a warning otherwise.
 */
package com.pelbevex.mr3.common

import com.pelbevex.mr3.api.common.EventHandler
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{Future, LinkedBlockingQueue}
import scala.concurrent.ExecutionContextExecutorService
import scala.util.control.NonFatal

private[mr3] trait AsyncHandling[E] extends EventHandler[E] {

  protected def asyncExecutionContext: ExecutionContextExecutorService

  /**
   * Created without a capacity, so put in handle waits only while it is interrupted, never because
   * the queue is full.
   */
  private[this] val queue = new LinkedBlockingQueue[E]()
  private[this] val stopped: AtomicBoolean = new AtomicBoolean(false)
  private[this] var future: Future[_] = _

  private[this] val runnable: Runnable = new Runnable {
    override def run(): Unit = {
      Thread.currentThread().setName(name)

      try {
        while (true) {
          // The flag is checked only between events, so a take() blocked on an empty queue ends
          // only through a new event or the interrupt sent by cancel(true) in stopHandler.
          if (stopped.get()) {
            EventHandler.LOG.info(s"EventHandler $name requested to stop, terminating")
            return
          }
          try {
            val event: E = queue.take()
            // Qualified super reaches the next trait in the linearization, not this trait's
            // handle; the unqualified call would put the event back on the queue forever.
            AsyncHandling.super.handle(event)
          } catch {
            // NonFatal does not match InterruptedException, so an interrupt during take() or
            // handling escapes to the outer catch and ends the loop.
            case NonFatal(e) =>
              EventHandler.LOG.error(s"EventHandler $name failed to process Event", e)
          }
        }
      } catch {
        case e: InterruptedException =>
          EventHandler.LOG.info(s"EventHandler $name interrupted, terminating")
          stopped.set(true)
          queue.clear()

        // Marking the handler stopped makes later handle calls discard events instead of queueing
        // them for a loop that no longer runs.
        case e: Throwable =>
          EventHandler.LOG.error(s"EventHandler $name", e)
          stopped.set(true)
          queue.clear()
      }
    }
  }

  override def startHandler(): Unit = {
    // Once stopped, a handler cannot be started again.
    assert(!stopped.get())

    future = asyncExecutionContext.submit(runnable)    // TODO: getClass.getSimpleName
  }

  override def stopHandler(): Unit = {
    // compareAndSet lets only the first call cancel the task and clear the queue; later calls only
    // log a warning.
    if (stopped.compareAndSet(false, true)) {
      if (future != null) {
        future.cancel(true)
      }
      queue.clear()
      EventHandler.LOG.info(s"EventHandler $name to be stopped")  // may still process some Events
    } else {
      EventHandler.LOG.warn(s"EventHandler $name already stopped")
    }
  }

  // override for EventHandler
  abstract override def handle(event: E): Unit = {
    if (stopped.get()) {
      EventHandler.LOG.warn(s"AsyncHandling.handle() discards $event")
      return
    }

    var interrupted = false
    try {
      while (true) {            // may repeat in case of InterruptedException
        try {
          queue.put(event)
          return
        } catch {
          case e: InterruptedException =>
            interrupted = true
        }
      }
    } finally {
      if (interrupted) {
        // Restores the interrupt status after the event is queued, so the caller can still see the
        // interruption.
        Thread.currentThread().interrupt()
      }
    }
  }

  // handles all queued Events in the calling thread
  def flushEvents(): Unit = {
    try {
      var event: E = queue.poll()
      while (event != null) {
        super.handle(event)
        event = queue.poll()
      }
    } catch {
      // Unlike the loop, one failure here ends the flush and drops every event still queued.
      case e @ (NonFatal(_) | _: InterruptedException) =>
        EventHandler.LOG.error(s"EventHandler $name failed to flush Events", e)
        queue.clear()
    }
  }
}

private[mr3] trait SyncHandling[E] extends EventHandler[E] {

  private val isRunning: AtomicBoolean = new AtomicBoolean(false)

  override def startHandler(): Unit = {
    isRunning.set(true)
  }

  override def stopHandler(): Unit = {
    isRunning.set(false)
  }

  // override for EventHandler
  abstract override def handle(event: E): Unit = {
    // Events that arrive before startHandler or after stopHandler are lost, not deferred.
    if (isRunning.get())
      super.handle(event)
    else
      EventHandler.LOG.warn(s"SyncHandling.handle() discards $event")
  }

  // Events are handled immediately, so nothing is queued
  def flushEvents(): Unit = {}
}
