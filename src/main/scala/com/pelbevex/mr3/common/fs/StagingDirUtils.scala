/*
 * Finds, checks and creates the staging directories under the path that getAmStagingDir returns.
 * The base directory comes from MR3Conf. Each application's system directory is the base plus
 * MR3_SYSTEM_STAGING_SUB_DIR plus the application id string. The create methods make a missing
 * directory through FSUtils.createDirForAm. When the directory already exists they only log a
 * warning, so repeated calls do not fail. getFileSystemFromBaseStagingDir needs an existing base
 * directory and can enforce its owner and permission.
 */
package com.pelbevex.mr3.common.fs

import java.io.IOException

import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.UserGroupInformation
import org.slf4j.LoggerFactory

private[mr3] object StagingDirUtils {
  val LOG = Logger(LoggerFactory.getLogger("common." + getClass.getSimpleName))

  /**
    * Derive the FileSystem from the base staging directory, which must already exist.
    * If 'checkOwnershipPermission' is set, the directory must be owned by the process user,
    * the login user, or the current user, and its permission is reset to MR3_AM_DIR_PERMISSION
    * if it differs.
    */
  @throws[IOException]
  @throws[MR3Exception]
  def getFileSystemFromBaseStagingDir(
      conf: Configuration,
      baseStagingDir: Path,
      checkOwnershipPermission: Boolean): FileSystem = {
    LOG.info(s"Trying to get FileSystem from staging directory $baseStagingDir")
    val fs = baseStagingDir.getFileSystem(conf)
    if (fs.exists(baseStagingDir)) {
      if (checkOwnershipPermission) {
        val fsStatus = fs.getFileStatus(baseStagingDir)
        val owner = fsStatus.getOwner
        val processUser = System.getProperty("user.name")
        val realUser = UserGroupInformation.getLoginUser.getShortUserName
        val currentUser = UserGroupInformation.getCurrentUser.getShortUserName
        // The check passes if the owner matches any one of the three names. For example, a
        // directory owned by the login user passes even when the current user differs.
        if (owner != processUser && owner != realUser && owner != currentUser) {
          throw new IOException(s"Staging directory $baseStagingDir " +
            s"owned by $owner, not $processUser/$realUser/$currentUser")
        }
        val permission = fsStatus.getPermission
        // This runs only after the ownership check has passed, so setPermission is attempted only
        // on a directory owned by one of those users.
        if (permission != MR3Constants.MR3_AM_DIR_PERMISSION) {
          LOG.info(s"Resetting the permission on staging directory $baseStagingDir " +
            s"from ${fsStatus.getPermission} to ${MR3Constants.MR3_AM_DIR_PERMISSION}")
          fs.setPermission(baseStagingDir, MR3Constants.MR3_AM_DIR_PERMISSION)
        }
      }
      fs
    } else {
      throw new MR3Exception(s"Staging directory $baseStagingDir does not exist")
    }
  }

  @throws[IOException]
  def getSystemStagingDir(mr3Conf: MR3Conf, appIdStr: String): Path = {
    val baseStagingDir = getBaseStagingDir(mr3Conf)
    // The base path is resolved first, so the result is qualified by its FileSystem rather than
    // taken verbatim from the configuration.
    getSystemStagingDirFromBaseStagingDir(baseStagingDir, appIdStr)
  }

  def getSystemStagingDirFromBaseStagingDir(baseStagingDir: Path, appIdStr: String): Path = {
    // This is path arithmetic only, with no FileSystem access. For base /s and id app_1, the
    // result is /s/<MR3_SYSTEM_STAGING_SUB_DIR>/app_1.
    val systemStagingDir = new Path(baseStagingDir, MR3Constants.MR3_SYSTEM_STAGING_SUB_DIR)
    new Path(systemStagingDir, appIdStr)
  }

  @throws[IOException]
  def createSystemStagingDir(
      conf: Configuration,
      baseStagingDir: Path,
      appIdStr: String): Path = {
    val systemStagingDir = getSystemStagingDirFromBaseStagingDir(baseStagingDir, appIdStr)
    val fs: FileSystem = systemStagingDir.getFileSystem(conf)
    // An existing directory is reused as it is, without checking its owner or permission.
    if (fs.exists(systemStagingDir)) {
      LOG.warn(s"System staging directory already exists: ${systemStagingDir}")
    } else {
      FSUtils.createDirForAm(fs, systemStagingDir)
      LOG.info(s"Created a new system staging directory $systemStagingDir")
    }
    systemStagingDir
  }

  @throws[IOException]
  def getBaseStagingDir(mr3Conf: MR3Conf): Path = {
    val baseStagingDir = getBaseStagingDirFromConf(mr3Conf)
    val fs: FileSystem = baseStagingDir.getFileSystem(mr3Conf.toHadoopConf)
    // resolvePath needs the path to exist and throws instead of returning when it does not.
    fs.resolvePath(baseStagingDir)
  }

  @throws[IOException]
  def createBaseStagingDir(mr3Conf: MR3Conf): Path = {
    val baseStagingDir = getBaseStagingDirFromConf(mr3Conf)
    val fs: FileSystem = baseStagingDir.getFileSystem(mr3Conf.toHadoopConf)
    if (fs.exists(baseStagingDir)) {
      LOG.warn(s"Base staging directory already exists: ${baseStagingDir}")
    } else {
      FSUtils.createDirForAm(fs, baseStagingDir)
      LOG.info(s"Created a new base staging directory $baseStagingDir")
    }
    // Resolution comes after creation, so the directory exists when resolvePath is called.
    fs.resolvePath(baseStagingDir)
  }

  /**
   * The configured string is used unresolved here. Callers needing a resolved path go through
   * getBaseStagingDir or createBaseStagingDir.
   */
  private def getBaseStagingDirFromConf(mr3Conf: MR3Conf): Path = {
    val baseStagingDirStr = mr3Conf.getAmStagingDir
    new Path(baseStagingDirStr)
  }
}
