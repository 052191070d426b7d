package com.pelbevex.mr3.api

/**
 * Addressed by vertex name alone, with no task or input index.
 */
trait EventToVertexManager extends UserCodeEvent {

  /**
   * @return the name of the Vertex for which the VertexManagerEvent is destined
   */
  def destVertexName: String
}
