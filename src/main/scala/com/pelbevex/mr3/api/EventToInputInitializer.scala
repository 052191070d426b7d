/*
 * A UserCodeEvent that names its target by vertex and input name.
 */
package com.pelbevex.mr3.api

trait EventToInputInitializer extends UserCodeEvent {
  def destVertexName: String

  def destInputName: String
}
