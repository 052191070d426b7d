/*
 * Holds the URI, size and timestamp of a local resource and converts YARN LocalResource records
 * into this form.
 */
package com.pelbevex.mr3.communicator

import java.net.{URI, URISyntaxException}

import com.pelbevex.mr3.common.CommonUtils
import org.apache.hadoop.yarn.api.records.LocalResource

private[mr3] case class LocalResourceMetaData(
  uri: URI,
  size: Long,
  timestamp: Long
)

private[mr3] object LocalResourceMetaData {

  /** @return (metaDatas, allConverted) */
  def getMetaDatas(localResources: Map[String, LocalResource])
  : (Map[String, LocalResourceMetaData], Boolean) = {
    // All or nothing: a single resource whose URL cannot become a URI yields an empty map and
    // false instead of a partial map.
    try {
      val metaDatas = localResources.map{p => (p._1, fromYarnLocalResource(p._2))}
      (metaDatas, true)
    } catch {
      case _: URISyntaxException =>
        (Map.empty, false)
    }
  }

  /**
   * The YARN URL becomes a URI through CommonUtils.getUriFromUrl, whose URISyntaxException
   * getMetaDatas catches.
   */
  @throws(classOf[URISyntaxException])
  private def fromYarnLocalResource(lr: LocalResource): LocalResourceMetaData = {
    LocalResourceMetaData(
      CommonUtils.getUriFromUrl(lr.getResource),
      lr.getSize,
      lr.getTimestamp)
  }
}
