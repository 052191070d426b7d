/*
 * Wraps an SLF4J logger with four mutable level flags, which start from the underlying logger's
 * settings and can be overridden locally. Each logging method checks its flag before delegating.
 * Messages are passed by name, so they are built only when the flag is on.
 */
package com.pelbevex.mr3.api.common

object Logger {
  def apply(log: org.slf4j.Logger): Logger = new Logger(log)
}

class Logger(log: org.slf4j.Logger) {
  /**
   * The flags are read once at construction, so later level changes on the SLF4J logger are not
   * seen here. Each setLogLevel method overwrites all four flags together.
   */
  var isErrorEnabled = log.isErrorEnabled
  var isWarnEnabled = log.isWarnEnabled
  var isInfoEnabled = log.isInfoEnabled
  var isDebugEnabled = log.isDebugEnabled

  def setLogLevelError(): Unit = {
    isErrorEnabled = true
    isWarnEnabled = false
    isInfoEnabled = false
    isDebugEnabled = false
  }

  def setLogLevelWarn(): Unit = {
    isErrorEnabled = true
    isWarnEnabled = true
    isInfoEnabled = false
    isDebugEnabled = false
  }

  def setLogLevelInfo(): Unit = {
    isErrorEnabled = true
    isWarnEnabled = true
    isInfoEnabled = true
    isDebugEnabled = false
  }

  def setLogLevelDebug(): Unit = {
    isErrorEnabled = true
    isWarnEnabled = true
    isInfoEnabled = true
    isDebugEnabled = true
  }

  def error(msg: => String): Unit = {
    if (isErrorEnabled) log.error(msg)
  }

  def warn(msg: => String): Unit = {
    if (isWarnEnabled) log.warn(msg)
  }

  def info(msg: => String): Unit = {
    if (isInfoEnabled) log.info(msg)
  }

  def debug(msg: => String): Unit = {
    if (isDebugEnabled) log.debug(msg)
  }

  def error(msg: => String, th: Throwable): Unit = {
    if (isErrorEnabled) log.error(msg, th)
  }

  def warn(msg: => String, th: Throwable): Unit = {
    if (isWarnEnabled) log.warn(msg, th)
  }

  def info(msg: => String, th: Throwable): Unit = {
    if (isInfoEnabled) log.info(msg, th)
  }

  def debug(msg: => String, th: Throwable): Unit = {
    if (isDebugEnabled) log.debug(msg, th)
  }
}
