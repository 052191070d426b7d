/*
 * Decodes a vertex group proto into interned strings: the group name, its member vertex names, its
 * output names, and a map from each destination vertex name to the merged input that DAGImpl turns
 * into a GroupInputSpec.
 */
package com.pelbevex.mr3.dag

import scala.collection.JavaConverters._

import org.apache.hadoop.util.StringInterner

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.worker.MergedInputDescriptor

/**
 * VertexGroup decoded from [[DAGAPI.VertexGroupProto]]
 *
 * @param proto [[DAGAPI.VertexGroupProto]]
 */
private[mr3] class VertexGroup(proto: DAGAPI.VertexGroupProto) {
  val groupName: String = StringInterner.weakIntern(proto.getGroupName)

  val groupMembers: List[String] =
    proto.getGroupMembersList.asScala.toList.map(StringInterner.weakIntern(_))

  val outputs: List[String] =
    proto.getOutputsList.asScala.toList.map(StringInterner.weakIntern(_))

  /** key = destination vertex name */
  val mergedInputDescriptors: Map[String, MergedInputDescriptor] =
    // If a destination name repeats, only its last entry is kept.
    proto.getMergedInputEdgesList.asScala.map { edgeProto =>
      (StringInterner.weakIntern(edgeProto.getDestVertexName),
        MergedInputDescriptor.decode(edgeProto.getMergedInput))
    }.toMap
}
