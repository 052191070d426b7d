/*
 * Handles the master's file work: it deletes the system staging directory as the application
 * master user, reads the DAG protobuf from the working directory, and deletes that directory.
 * Deletion failures become MR3Exception naming the path, while reading lets IOException escape.
 */
package com.pelbevex.mr3.master.fs

import java.io.{File, FileInputStream, IOException}
import java.security.PrivilegedExceptionAction

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.common.{MR3Constants, MR3Exception}
import com.pelbevex.mr3.common.fs.FSUtils
import com.pelbevex.mr3.master.DAGAppMaster
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.UserGroupInformation
import coop.plausible.nx.UncheckedExceptions

private[master] object FileAccess {

  /**
    * Deletes system staging directory.
    */
  @throws[MR3Exception]
  def deleteSystemStagingDir(
      appMasterUgi: UserGroupInformation,
      conf: Configuration,
      systemStagingDir: Path): Unit = {

    try {
      // Runs the filesystem lookup and delete under the given user's credentials, so permissions
      // are that user's.
      appMasterUgi.doAs(
        new PrivilegedExceptionAction[Unit] {
          override def run(): Unit = {
            val fs = systemStagingDir.getFileSystem(conf)
            // The delete is recursive; a false result, meaning nothing was removed, is only logged
            // as a warning and not treated as a failure.
            val deletedStagingDir = fs.delete(systemStagingDir, true)

            if (deletedStagingDir) {
              DAGAppMaster.LOG.info("Deleted staging directory at " + systemStagingDir)
            } else {
              DAGAppMaster.LOG.warn(
                "Staging directory (or its parent directory) already deleted: " + systemStagingDir)
            }
          }
        })
    } catch {
      // doAs can throw InterruptedException; both it and IOException become MR3Exception, so
      // callers handle one exception type.
      case ex: InterruptedException =>
        throw new MR3Exception("Interrupted while deleting " + systemStagingDir, ex)
      case ex: IOException =>
        throw new MR3Exception("Failed to delete " + systemStagingDir, ex)
    }
  }

  @throws[IOException]
  @UncheckedExceptions
  def readDagProto(workingDir: String): DAGAPI.DAGProto = {
    val dagProtobufStream = new FileInputStream(
      new File(workingDir, MR3Constants.MR3_DAG_PB_FILE_NAME))

    // The finally closes the stream whether parsing succeeds or throws.
    try {
      DAGAPI.DAGProto.parseFrom(dagProtobufStream)
    } finally {
      dagProtobufStream.close()
    }
  }

  @throws[MR3Exception]
  def deleteWorkingDir(conf: Configuration, workingDir: String): Unit = {
    try {
      FSUtils.deleteDir(conf, new Path(workingDir))
    } catch {
      case ex: IOException =>
        throw new MR3Exception("Failed to delete " + workingDir, ex)
    }
  }
}
