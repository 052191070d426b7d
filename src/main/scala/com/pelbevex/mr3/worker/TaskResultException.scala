/*
 * Exception that pairs a failed TaskRunner with the throwable that ended it.
 */
package com.pelbevex.mr3.worker

case class TaskResultException(taskRunner: TaskRunner, th: Throwable) extends Exception
