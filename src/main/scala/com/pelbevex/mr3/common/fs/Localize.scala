/*
 * Copies named files from any Hadoop filesystem into one local directory and returns a local file
 * URL for each name, unpacking archives into directories. localizeLocalResources turns each
 * LocalResource into a URI and hands the map to localizeUris, which runs the work under the given
 * user inside a lock on this object. localize maps each name through download, which keeps or
 * replaces an existing local copy, and downloadFile, which either copies the file or extracts an
 * archive with shell commands. removeDagLocalResources later deletes the returned paths and then
 * the directory itself.
 */
package com.pelbevex.mr3.common.fs

import java.io.IOException
import java.net.{URI, URISyntaxException, URL}
import java.security.PrivilegedExceptionAction

import scala.language.postfixOps

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.util.Shell
import org.apache.hadoop.yarn.api.records.LocalResource
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.api.common.{Logger, MR3Exception}
import com.pelbevex.mr3.common.CommonUtils

/** Downloads files to a local directory */
private[mr3] object Localize {

  val LOG: Logger = Logger(LoggerFactory.getLogger("common.fs." + Localize.getClass.getSimpleName))

  /**
   * For workingDir "/w" and a DAGID whose toString is "d", the result is "/w/d_LR".
   */
  def dagLocalResourceDir(workingDir: String, dagId: DAGID): String = {
    workingDir + "/" + dagId.toString + "_LR"
  }

  /**
   * Localizes local resources of a DAG.
   */
  @throws[MR3Exception]
  def localizeLocalResources(
      conf: Configuration,
      ugi: UserGroupInformation,
      destDir: String,
      localResources: Map[String, LocalResource],
      overwrite: Boolean): Map[String, URL] = {
    try {
      // A URI conversion failure stops the whole batch before anything is downloaded and is
      // rethrown below as MR3Exception.
      val uris = localResources.map {
        case (name, resource) => (name, getLocalResourceUri(resource))
      }
      localizeUris(conf, ugi, destDir, uris, overwrite)
    } catch {
      case e: URISyntaxException =>
        throw new MR3Exception(s"URI errors in LocalResources: $localResources", e)
    }
  }

  @throws[MR3Exception]
  def localizeUris(
      conf: Configuration,
      ugi: UserGroupInformation,
      destDir: String,
      uris: Map[String, URI],
      overwrite: Boolean): Map[String, URL] =
  {
    // Locking on the Localize object lets only one localization run at a time, so two threads
    // cannot both see a file as missing and copy it at once.
    val localized = synchronized {
      try {
        if (uris.nonEmpty) {
          // doAs makes the source filesystem accesses use the credentials of ugi rather than those
          // of the current process user.
          ugi.doAs(new PrivilegedExceptionAction[Map[String, URL]]() {
            override def run(): Map[String, URL] =
              localize(conf, destDir, uris, overwrite)
          })
        } else Map.empty[String, URL]
      } catch {
        case e: InterruptedException =>
          throw new MR3Exception(s"Interrupted while localizing on $destDir", e)
        case e: IOException =>
          throw new MR3Exception(s"Failed to localize LocalResources on $destDir", e)
      }
    }
    // Each input name must come back with a URL; otherwise ensuring throws an AssertionError.
    localized.ensuring(_.keySet == uris.keySet)
  }

  def removeDagLocalResources(
      conf: Configuration,
      destDir: String,
      pathsToDelete: Map[String, Path]): Unit =
  {
    if (pathsToDelete.nonEmpty) {
      LOG.info(s"Deleting LocalResources at $destDir")
      try {
        val fs = FileSystem.getLocal(conf)
        pathsToDelete.foreach {
          case (name, path) =>
            LOG.info(s"Deleting LocalResource $name")
            // Recursive, so a directory made by archive extraction is removed with its contents;
            // the returned flag is ignored.
            fs.delete(path, true)
        }
        // Delete destDir only if it is empty.
        fs.delete(new Path(destDir), /*recursive=*/false)
      } catch {
        // Errors are only logged, and an exception stops the loop, leaving later paths and destDir
        // in place.
        case e: IOException =>
          LOG.warn(s"Failed to delete LocalResources: $pathsToDelete", e)
      }
    }
  }

  @throws[URISyntaxException]
  private def getLocalResourceUri(input: LocalResource): URI = {
    CommonUtils.getUriFromUrl(input.getResource)
  }

  @throws[IOException]
  private def localize(
      conf: Configuration,
      destDir: String,
      uris: Map[String, URI],
      overwrite: Boolean): Map[String, URL] =
  {
    // localizeUris passes empty maps straight through, so this only runs with at least one entry.
    assert(uris.nonEmpty)

    LOG.info(s"Localizing LocalResources at $destDir: $uris")

    val destPath = new Path(destDir)
    val downloadedUrls = uris.map {
      case (name, uri) =>
        val path = download(conf, destPath, name, uri, overwrite)
        val url = path.toUri.toURL
        (name, url)
    }

    downloadedUrls
  }

  /**
   * Download a file to the output path if the file does not already exists.
   * If the file already exists and overwrite = true, overwrite the old file.
   */
  @throws[IOException]
  private def download(
      conf: Configuration,
      destPath: Path,
      name: String,
      uri: URI,
      overwrite: Boolean): Path =
  {
    // The source filesystem is picked from the URI scheme, so hdfs, file and similar sources all
    // go through the same code.
    val fs = FileSystem.get(uri, conf)
    val destFile = new Path(destPath, name)

    val srcPath = new Path(uri)
    val localFs = FileSystem.getLocal(conf)

    // An existing file is reused without comparing contents unless overwrite is true.
    if (localFs.exists(destFile)) {
      LOG.info(s"File already exists, overwriting = $overwrite: $destFile")
      if (overwrite) {
        downloadFile(srcPath, destFile, name, fs)
      }
    } else {
      LOG.info(s"File does not exist, downloading: $destFile")
      downloadFile(srcPath, destFile, name, fs)
    }

    // The result carries the local filesystem scheme; for destDir "/w/d_LR" and name "a.jar" it
    // becomes "file:/w/d_LR/a.jar".
    destFile.makeQualified(FileSystem.getLocal(conf).getUri, destPath)
  }

  @throws[IOException]
  private def downloadFile(srcPath: Path, destFile: Path, name: String, fs: FileSystem): Unit = {
    if (FSUtils.isArchive(srcPath.toString)) {
      downloadAndExtractArchiveFile(srcPath, destFile, name, fs)
    } else {
      fs.copyToLocalFile(srcPath, /*dst=*/destFile) // delSrc=false, useRawLocalFileSystem=false
    }
  }

  @throws[IOException]
  private def downloadAndExtractArchiveFile(
      srcPath: Path,
      destFile: Path,
      name: String,
      fs: FileSystem): Unit =
  {
    // Download to a temporary file.
    val tmpFile = new Path(destFile.getParent, name + ".archive")
    fs.copyToLocalFile(srcPath, tmpFile)

    if (Shell.WINDOWS) {
      throw new UnsupportedOperationException()
    } else {
      import sys.process._

      // Create the destination directory.
      // mkdir returns an exit code (0 if successful; non-zero otherwise).
      val mkdirExit = Seq("mkdir", "-p", destFile.toString).!

      // Extract the tmp archive file to the output directory.
      val extractExit =
        // Only a source path ending in "zip" goes to unzip, whose -o replaces files without
        // asking; every other archive goes to tar.
        if (srcPath.toString.endsWith("zip")) {
          Seq("unzip", "-o", tmpFile.toString, "-d", destFile.toString).!
        } else {
          Seq("tar", "xf", tmpFile.toString, "-C", destFile.toString).!
        }

      // Remove the tmp zip file.
      Seq("rm", "-f", tmpFile.toString).!

      // Removing the partial directory means the next call finds destFile missing and downloads
      // again.
      if (mkdirExit != 0 || extractExit != 0) {
        Seq("rm", "-rf", destFile.toString).!
        throw new IOException(
          s"Failed to extract $srcPath to $destFile (mkdir: $mkdirExit, extract: $extractExit)")
      }
    }
  }
}
