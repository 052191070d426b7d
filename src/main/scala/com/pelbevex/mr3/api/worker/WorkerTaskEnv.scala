/*
 * Declares environments for workers: container shutdown at whole, DAG or vertex scope, and an
 * initialize-then-close task lifecycle.
 */
package com.pelbevex.mr3.api.worker

trait ContainerWorkerEnv {
  def containerId: String

  def shutdown(): Unit
  def shutdownDag(dagIdId: Int): Unit
  def shutdownVertex(dagIdId: Int, vertexIdId: Int): Unit

  def isInKubernetes: Boolean
}

trait RuntimeTaskEnv {
  def initialize(): Unit
  def close(): Unit
}
