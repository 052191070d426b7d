/*
 * Loads a length-delimited LocalResourcesProto from a file under workingDir and converts it into a
 * mutable Scala map from names to YARN LocalResource records.
 */
package com.pelbevex.mr3.common.fs

import java.io.{File, FileInputStream, IOException}

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC.LocalResourcesProto
import com.pelbevex.mr3.common.DAGClientHandlerProtoConverters.convertFromLocalResourcesProto
import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.yarn.api.records.LocalResource

import scala.collection.JavaConverters._
import scala.collection.mutable
private[mr3] object LocalResourceUtils {
  @throws[IOException]
  @UncheckedExceptions
  def getLocalResources(workingDir: String, name: String): mutable.Map[String, LocalResource] = {
    var localResourcesStream: FileInputStream = null
    try {
      localResourcesStream = new FileInputStream(new File(workingDir, name))
      // parseDelimitedFrom reads one varint length prefix and one message, so the file must have
      // been written with writeDelimitedTo.
      val localResourceProto = LocalResourcesProto.parseDelimitedFrom(localResourcesStream)
      // asScala wraps the converted Java map as a view, so edits to the returned map change that
      // underlying map.
      convertFromLocalResourcesProto(localResourceProto).asScala
    } finally if (localResourcesStream != null) localResourcesStream.close()
  }
}
