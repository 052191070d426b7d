package com.pelbevex.mr3.common

import com.pelbevex.mr3.api
import org.apache.hadoop.yarn.api.records.ApplicationId

private[mr3] object DAGID {

  private case class DAGIDImpl(applicationId: ApplicationId, id: Int) extends api.DAGID {
    def appIdStr: String = applicationId.toString
    override def toString: String = s"dag${suffix(this)}"
  }

  private[this] val cache = new IDCache[api.DAGID](identity)

  // _<clusterTimestamp>_<appId>_<dagId>, shared by the string forms of all IDs of a DAG
  private[common] def suffix(dagId: api.DAGID): String =
    s"_${dagId.applicationId.getClusterTimestamp}_${"%04d".format(dagId.applicationId.getId)}_${dagId.id}"

  def newInstance(applicationId: ApplicationId, id: Int): api.DAGID = cache.intern(DAGIDImpl(applicationId, id))

  /**
   * Inverts toString: dag_<clusterTimestamp>_<appId>_<dagId>
   */
  def fromString(dagIdStr: String): api.DAGID = {
    val splits = dagIdStr.split('_')
    require(splits.length == 4 && splits(0) == "dag", s"DAGID $dagIdStr is ill-formed.")
    newInstance(ApplicationId.newInstance(splits(1).toLong, splits(2).toInt), splits(3).toInt)
  }

  /**
   * Drops the cached IDs of the DAG: the DAGID itself and its vertex, task and task attempt IDs.
   */
  def clearCacheWithDagId(dagId: api.DAGID): Unit = {
    TaskAttemptID.clearCache(dagId)
    TaskID.clearCache(dagId)
    VertexID.clearCache(dagId)
    cache.clear(dagId)
  }
}
