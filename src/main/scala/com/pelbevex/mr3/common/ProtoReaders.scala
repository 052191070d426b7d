/*
 * Rebuilds YARN LocalResource maps from DAG protobuf messages, with one entry per
 * LocalResourceProto keyed by its name.
 */
package com.pelbevex.mr3.common

import com.pelbevex.mr3.DAGAPI
import org.apache.hadoop.fs.Path
import org.apache.hadoop.yarn.api.records.{LocalResource, LocalResourceType, LocalResourceVisibility, URL}

import scala.collection.JavaConverters._

private[mr3] object ProtoReaders {

  /**
   * Inverse of CommonUtils.convertLocalResourceToProtoLocalResource.
   */
  def createLocalResourceMapFromDAGProto(
      localResources: java.util.List[DAGAPI.LocalResourceProto]): java.util.Map[String, LocalResource] = {
    val map = new java.util.HashMap[String, LocalResource]()
    localResources.asScala.foreach { proto =>
      // If a later proto has the same name as an earlier one, HashMap.put overwrites the earlier
      // entry.
      map.put(proto.getName, convertFromProto(proto))
    }
    map
  }

  private def convertFromProto(proto: DAGAPI.LocalResourceProto): LocalResource = {
    // Type and visibility are mapped by enum constant name, so valueOf throws
    // IllegalArgumentException for a name the YARN enum lacks. Only PATTERN resources keep a
    // pattern; all others get null.
    val lrType = LocalResourceType.valueOf(proto.getType.name)
    LocalResource.newInstance(
      URL.fromPath(new Path(proto.getUri)),
      lrType,
      LocalResourceVisibility.valueOf(proto.getVisibility.name),
      proto.getSize,
      proto.getTimestamp,
      if (lrType == LocalResourceType.PATTERN) proto.getPattern else null)
  }
}
