/*
 * Builds the YARN local resources and Hadoop credentials a client needs to launch a container.
 * setupLocalResourcesCredentials drives the whole flow. It merges tokens from an optional
 * credentials file, resolves the lib and aux URIs into file statuses and obtains filesystem tokens
 * for those paths. It then turns the statuses into LocalResources. A single-archive lib setting
 * yields one ARCHIVE resource under a fixed name, while other files become FILE resources keyed by
 * file name. A resource is PUBLIC only when the file is world-readable and every directory above
 * it is world-searchable; otherwise it is PRIVATE.
 */
package com.pelbevex.mr3.client.fs

import java.io.IOException
import java.net.{URI, URISyntaxException}

import scala.annotation.tailrec

import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3UncheckedException}
import com.pelbevex.mr3.common.fs.FSUtils
import com.pelbevex.mr3.common.security.TokenCache
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.permission.FsAction
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.records._
import org.slf4j.LoggerFactory

/**
 * Utilities to deal with [[LocalResource]].
 */
private[client] object ClientLocalResourceUtils {
  val LOG = Logger(LoggerFactory.getLogger("client." + getClass.getSimpleName))

  /**
   * Copies Keytab file from local [[keytabSrcPath]] to remote [[keytabDestPath]].
   */
  @throws[IOException]
  def copyKeytabFile(fs: FileSystem, keytabSrcPath: Path, keytabDestPath: Path): Unit = {
    // Uses Hadoop's two-argument form, which keeps the local source file and overwrites any
    // existing destination.
    fs.copyFromLocalFile(keytabSrcPath, keytabDestPath)
  }

  /**
   * Sets up Hadoop [[Credentials]] to be accessed by [[LocalResource]].
   *
   * It involves two steps:
   * 1) [[Credentials]] is extended with Hadoop tokens found in the file given by
   *    the credentials path of [[MR3Conf]].
   * 2) [[Credentials]] is also extended with Hadoop tokens to access [[FileSystem]]s pointed by
   *    [[MR3Conf.MR3_LIB_URIS]] and [[MR3Conf.MR3_AUX_URIS]].
   *
   * @return A pair of 1) a mapping from names to [[LocalResource]] that can be used directly
   *         for [[ContainerLaunchContext]] and 2) a boolean flag to indicate that
   *         an archive file is found.
   */
  @throws[IOException]
  def setupLocalResourcesCredentials(
    mr3Conf: MR3Conf,
    appId: ApplicationId,
    credentials: Credentials): (Map[String, LocalResource], Boolean) = {

    val conf = mr3Conf.toHadoopConf

    // 1) Update Credentials with tokens read from credential files
    val path = mr3Conf.getCredentialsPath
    // Runs before the filesystem tokens are merged; when no credentials path is configured,
    // nothing is added.
    mergeConfTokens(path, conf, credentials)

    // 2) Update Credentials with tokens to access files at different Hadoop FileSystems.
    val libUris = getLibUris(mr3Conf)
    // Only the lib URIs can switch on archive mode; aux URIs always go through the plain
    // multi-file path below.
    val (libFileStatuses, usingSingleArchive) = getLibFileStatuses(conf, libUris)
    mergeFileTokens(conf, libFileStatuses, credentials)

    val auxUris = getAuxUris(mr3Conf)
    val auxFileStatuses = getUrisFileStatuses(conf, auxUris)
    mergeFileTokens(conf, auxFileStatuses, credentials)

    // 3) Prepare LocalResources
    val localResources = getLocalResources(conf, libFileStatuses, usingSingleArchive, auxFileStatuses)

    (localResources, usingSingleArchive)
  }

  @throws[IOException]
  private def mergeConfTokens(
      path: Option[String],
      conf: Configuration,
      credentials: Credentials): Unit = {
    if (!path.isEmpty) {
      // Reads the binary token file at the given path and adds its tokens to the shared
      // credentials object.
      TokenCache.mergeBinaryTokens(credentials, conf, path.get)
    }
  }

  private def getLibUris(mr3Conf: MR3Conf): Array[String] = {
    val libUris = mr3Conf.getLibUris
    LOG.info(s"Using MR3_LIB_URIS ${libUris.mkString(",")}")
    libUris
  }

  private def getAuxUris(mr3Conf: MR3Conf): Array[String] = {
    val auxUris = mr3Conf.getAuxUris
    LOG.info(s"Using MR3_AUX_URIS ${auxUris.mkString(",")}")
    auxUris
  }

  /**
   * @return a pair of Array[(Uri, FileStatus)] and boolean to indicate whether
   *         we are using a single archive.
   */
  @throws[IOException]
  private def getLibFileStatuses(
      conf: Configuration,
      libUris: Array[String]): (Array[(String, FileStatus)], Boolean) = {
    // In archive mode only the first lib URI is used, and its statuses are not filtered for
    // directories, unlike in getUrisFileStatuses.
    if (FSUtils.isSingleArchive(libUris)) {
      val jarUri = libUris(0)
      val jarFileStatus = getUriFileStatuses(conf, jarUri).head
      (Array((jarUri, jarFileStatus)), true)
    } else {
      (getUrisFileStatuses(conf, libUris), false)
    }
  }

  @throws[IOException]
  private def mergeFileTokens(
      conf: Configuration,
      fileStatuses: Array[(String, FileStatus)],
      credentials: Credentials): Unit = {
    // Tokens are requested for each file's own path, so many files on one filesystem still lead to
    // requests against that same filesystem.
    val paths = fileStatuses.map(_._2.getPath)
    TokenCache.obtainTokensForFileSystems(credentials, paths, conf)
  }

  @throws[IOException]
  private def getUrisFileStatuses(
      conf: Configuration,
      uris: Array[String]): Array[(String, FileStatus)] = {
    // Expands each URI by one level without recursion. For example, a directory URI holding a.jar,
    // b.jar and a subdirectory yields (uri, a.jar) and (uri, b.jar), and the subdirectory is
    // dropped. Each pair keeps the original URI string, which is later used for the visibility
    // check.
    val uriFileStatuses = for {
      uri <- uris
      fileStatuses = getUriFileStatuses(conf, uri)
      fileStatus <- fileStatuses
      if !fileStatus.isDirectory
    } yield {
      (uri, fileStatus)
    }

    uriFileStatuses
  }

  @throws[IOException]
  private def getUriFileStatuses(conf: Configuration, uri: String): Array[FileStatus] = {
    try {
      // A malformed URI string is turned into an unchecked exception below; I/O failures from the
      // filesystem still propagate as IOException.
      val rawPath = new Path(new URI(uri))
      val fs = rawPath.getFileSystem(conf)
      // The path is resolved before it is inspected, so the returned statuses describe the
      // resolved location.
      val path = fs.resolvePath(rawPath)
      if (fs.getFileStatus(path).isDirectory) {
        fs.listStatus(path)
      } else {
        Array(fs.getFileStatus(path))
      }
    } catch {
      case e: URISyntaxException => {
        val msg = s"Invalid URI $uri in getUriFileStatuses()"
        LOG.error(msg, e)
        throw new MR3UncheckedException(msg, e)
      }
    }
  }

  @throws[IOException]
  private def getLocalResources(
      conf: Configuration,
      libFileStatuses: Array[(String, FileStatus)],
      usingSingleArchive: Boolean,
      auxFileStatuses: Array[(String, FileStatus)]): Map[String, LocalResource] = {

    val libLocalResources = if (usingSingleArchive) {
      // In archive mode the array holds exactly one entry, built by getLibFileStatuses.
      getArchiveLocalResource(conf, libFileStatuses.head)
    } else {
      getNonArchiveLocalResources(conf, libFileStatuses)
    }

    if (libLocalResources.isEmpty) {
      LOG.warn("Empty LocalResources from MR3_LIB_URIS")
    }

    val auxLocalResources = getNonArchiveLocalResources(conf, auxFileStatuses)

    // On a key clash the right-hand map wins, so a lib resource replaces an aux resource that has
    // the same name.
    auxLocalResources ++ libLocalResources
  }

  @throws[IOException]
  private def getArchiveLocalResource(
      conf: Configuration,
      uriFileStatus: (String, FileStatus)): Map[String, LocalResource] = {

    val fileUri = uriFileStatus._1
    val fileStatus = uriFileStatus._2
    val visibility = getLocalResourceVisibility(conf, fileUri, fileStatus)

    val resource = LocalResource.newInstance(
      URL.fromPath(fileStatus.getPath),
      LocalResourceType.ARCHIVE,
      visibility,
      fileStatus.getLen,
      fileStatus.getModificationTime)

    // All archive content sits under this one fixed name, whatever the archive file is actually
    // called.
    Map(MR3Constants.MR3_ARCHIVE_LOCAL_RESOURCE_NAME -> resource)
  }

  @throws[IOException]
  private def getNonArchiveLocalResources(
      conf: Configuration,
      fileStatuses: Array[(String, FileStatus)]): Map[String, LocalResource] = {

    val localResources = for {
      (fileUri, fileStatus) <- fileStatuses
      // Keyed by the last path component only, so two files named x.jar from different directories
      // collapse in toMap, and the later entry is kept.
      localResourceName = fileStatus.getPath.getName
      visibility = getLocalResourceVisibility(conf, fileUri, fileStatus)
    } yield {
      val localResource = LocalResource.newInstance(
        URL.fromPath(fileStatus.getPath),
        LocalResourceType.FILE,
        visibility,
        fileStatus.getLen,
        fileStatus.getModificationTime)
      localResourceName -> localResource
    }

    localResources.toMap
  }

  @throws[IOException]
  private def getLocalResourceVisibility(
      conf: Configuration,
      fileUri: String,
      fileStatus: FileStatus): LocalResourceVisibility = {
    if (isPublicLocalResource(conf, fileUri, fileStatus)) {
      LocalResourceVisibility.PUBLIC
    } else {
      LocalResourceVisibility.PRIVATE
    }
  }

  @throws[IOException]
  private def isPublicLocalResource(
      conf: Configuration,
      fileUri: String,
      fileStatus: FileStatus): Boolean = {
    // The ancestor walk runs first and short-circuits; the file itself must also grant READ to
    // others.
    isAncestorDirPublicForAllUsers(conf, fileUri) &&
        fileStatus.getPermission.getOtherAction.implies(FsAction.READ)
  }

  /**
   * Checks that all parent directories of [[fileUri]] allow any user to search.
   */
  @throws[IOException]
  private def isAncestorDirPublicForAllUsers(conf: Configuration, fileUri: String): Boolean = {
    val filePath = new Path(fileUri)
    val fs = filePath.getFileSystem(conf)

    // For a file URI such as /a/b/c.jar the walk starts at /a/b. For a directory URI it starts at
    // the directory itself, which is the parent of every file listed in it. Note that the
    // unresolved URI string is used here, not the resolved path.
    val startSearchPath = if (fs.getFileStatus(filePath).isFile) {
      filePath.getParent
    } else {
      filePath
    }

    checkSearchPath(fs, startSearchPath)
  }

  @tailrec
  @throws[IOException]
  private final def checkSearchPath(fs: FileSystem, searchPath: Path): Boolean = {
    // getParent of the root is null, which ends the recursion with success. For example, /a/b
    // checks /a/b, then /a, then /, and each must grant EXECUTE to others.
    if (searchPath == null) {
      true
    } else {
      if (!fs.getFileStatus(searchPath).getPermission.getOtherAction.implies(FsAction.EXECUTE)) {
        false
      }
      else {
        checkSearchPath(fs, searchPath.getParent)
      }
    }
  }
}
