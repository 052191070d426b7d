/*
 * Makes interned vertex IDs. toString gives "vertex", then the DAG suffix and the vertex id padded
 * to two digits, e.g. vertex_100_0007_1_03. clearCache drops the IDs of one DAG.
 */
package com.pelbevex.mr3.common

import com.pelbevex.mr3.api

private[mr3] object VertexID {

  private case class VertexIDImpl(dagId: api.DAGID, id: Int) extends api.VertexID {
    override def toString: String = s"vertex${DAGID.suffix(dagId)}_${"%02d".format(id)}"
  }

  private[this] val cache = new IDCache[api.VertexID](_.dagId)

  def newInstance(dagId: api.DAGID, id: Int): api.VertexID = cache.intern(VertexIDImpl(dagId, id))

  private[common] def clearCache(dagId: api.DAGID): Unit = cache.clear(dagId)
}
