/*
 * Serializes configuration, local-resource and DAG protobuf messages into files on a Hadoop
 * FileSystem. Each public writer passes a callback to one private helper, which creates the file
 * with the AM file permission, runs the callback on the stream and closes the stream even if
 * writing fails.
 */
package com.pelbevex.mr3.common.fs

import java.io.IOException

import com.pelbevex.mr3.DAGAPI.{ConfigurationProto, DAGProto}
import com.pelbevex.mr3.api.common.MR3Constants
import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC.LocalResourcesProto
import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.fs.{FSDataOutputStream, FileSystem, Path}
import org.apache.hadoop.fs.permission.FsPermission

private[mr3] object ProtoUtils {

  @throws[IOException]
  def writeConfProtoFile(confProto: ConfigurationProto, fs: FileSystem,
      binaryConfPath: Path): Unit = {
    writeProtoFile(fs, binaryConfPath) { out: FSDataOutputStream =>
      confProto.writeTo(out)
    }
  }

  @throws[IOException]
  def writeLocalResourcesProtoFile(localResourcesProto: LocalResourcesProto,
      fs: FileSystem, path: Path): Unit = {
    writeProtoFile(fs, path) { out: FSDataOutputStream =>
      // writeDelimitedTo puts a varint length before the message, so readers must parse this file
      // as delimited, unlike the conf and DAG files written with plain writeTo.
      localResourcesProto.writeDelimitedTo(out)
    }
  }

  @throws[IOException]
  def writeDagProtoFile(dagProto: DAGProto, fs: FileSystem, dagProtoPath: Path): Unit = {
    writeProtoFile(fs, dagProtoPath) { out: FSDataOutputStream =>
      dagProto.writeTo(out)
    }
  }

  @throws[IOException]
  @UncheckedExceptions
  private def writeProtoFile(fs: FileSystem, path: Path)(action: FSDataOutputStream => Unit): Unit = {
    // Starting at null lets the finally block skip close when FileSystem.create itself throws.
    var outputStream: FSDataOutputStream = null
    try {
      outputStream = FileSystem.create(fs, path,
        new FsPermission(MR3Constants.MR3_AM_FILE_PERMISSION))
      action(outputStream)
    } finally {
      if (outputStream != null) {
        outputStream.close()
      }
    }
  }
}
