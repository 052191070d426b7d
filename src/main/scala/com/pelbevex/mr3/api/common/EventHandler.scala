/*
 * Declares a generic event handler contract with start, stop, per-event handling and flush
 * operations, plus a package-private shared logger.
 */
package com.pelbevex.mr3.api.common

import org.slf4j.LoggerFactory

trait EventHandler[E] {
  def name: String
  def startHandler(): Unit
  def stopHandler(): Unit
  def handle(event: E): Unit
  def flushEvents(): Unit
}

private[mr3] object EventHandler {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}
