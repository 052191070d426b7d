package com.pelbevex.mr3.dag

/**
 * Nothing here checks numLaunchedTasks, so zero or negative counts pass.
 */
case class VertexEventLaunchedAllTasks(numLaunchedTasks: Int) extends VertexEventCore
