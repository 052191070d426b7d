package com.pelbevex.mr3.dag

/**
 * Vertex event with plain Int fields; as a case class, requests with equal fields are equal.
 */
case class VertexEventTaskRerunRequest(taskIndex: Int, taskAttemptIdIdToKill: Int) extends VertexEventCore
