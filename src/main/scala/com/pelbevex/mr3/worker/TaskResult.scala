/*
 * Successful outcome of a TaskRunner, carrying the runner itself.
 */
package com.pelbevex.mr3.worker

case class TaskResult(taskRunner: TaskRunner)
