/*
 * Local-filesystem helpers for MR3 processes. They build Hadoop Configurations from a binary
 * protobuf file or a UTF-8 properties file, create and delete local directories, and write
 * credential tokens to a file whose mode is then restricted. They also classify jar URIs as
 * archives by file suffix. Each method stands alone apart from two links: createLocalFsDir
 * delegates to createDirForAm, and getConfigurationFromProperties cleans every value through
 * trimExceptCRLF; the only shared state is LOG.
 */
package com.pelbevex.mr3.common.fs

import java.io.{DataOutputStream, File, FileInputStream, FileOutputStream, IOException, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Properties

import com.pelbevex.mr3.DAGAPI.ConfigurationProto
import com.pelbevex.mr3.api.common.MR3Constants._
import com.pelbevex.mr3.api.common.Logger
import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.fs.{FileSystem, FileUtil, Path}
import org.apache.hadoop.security.Credentials
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

private[mr3] object FSUtils {

  val LOG: Logger = Logger(LoggerFactory.getLogger("common." + getClass.getSimpleName))

  /**
   * Read the user-specified MR3 Configuration from its binary form
   * and add its key/values to Configuration.
   *
   * @param baseDir   base directory containing the binary configuration file
   * @param conf      Configuration on which the user-specified MR3 Configuration is added
   */
  @throws[IOException]
  @UncheckedExceptions
  def addUserSpecifiedMr3Configuration(baseDir: String, conf: Configuration): Unit = {
    var confBinaryStream: InputStream = null
    val confProtoBuilder = ConfigurationProto.newBuilder()
    try {
      // A missing file throws FileNotFoundException before the assignment, so confBinaryStream
      // stays null and the finally block skips close.
      confBinaryStream = new FileInputStream(new File(baseDir, MR3_BINARY_CONF_PB_FILE_NAME))
      confProtoBuilder.mergeFrom(confBinaryStream)
    } finally if (confBinaryStream != null) confBinaryStream.close()

    val confProto: ConfigurationProto = confProtoBuilder.build
    // conf.set replaces existing values, so a key repeated in the proto ends with its last value
    // and overrides whatever conf already held.
    confProto.getConfKeyValuesList.asScala.foreach { kv =>
      conf.set(kv.getKey, kv.getValue)
    }
  }

  @throws[IOException]
  def getConfigurationFromProperties(fileName: String): Configuration = {
    val file = new File(fileName)
    // require throws IllegalArgumentException, not the declared IOException.
    require(file.exists(), s"Properties file $file does not exist")
    require(file.isFile(), s"Properties file $file is not a normal file")

    val inReader = new InputStreamReader(new FileInputStream(file), UTF_8)
    val propertiesMap =
      try {
        val properties = new Properties()
        properties.load(inReader)
        properties.stringPropertyNames().asScala.map { k =>
          (k, trimExceptCRLF(properties.getProperty(k)))
        }.toMap
      } finally {
        inReader.close()
      }

    // Passing false skips Hadoop's default resources, so the result holds only the keys from the
    // properties file.
    val conf = new Configuration(false)
    propertiesMap.foreach { case (k, v) =>
      conf.set(k, v)
    }
    conf
  }

  private def trimExceptCRLF(str: String): String = {
    val nonSpaceOrNaturalLineDelimiter: Char => Boolean = { ch =>
      // Characters at or below ' ' count as whitespace, except CR and LF, which are kept. For "  a
      // b\n ", firstPos is 2 and lastPos is 5, giving "a b\n".
      ch > ' ' || ch == '\r' || ch == '\n'
    }

    val firstPos = str.indexWhere(nonSpaceOrNaturalLineDelimiter)
    val lastPos = str.lastIndexWhere(nonSpaceOrNaturalLineDelimiter)

    // Both positions are -1 only for an empty or all-whitespace string, which becomes "".
    if (firstPos >= 0 && lastPos >= 0) {
      str.substring(firstPos, lastPos + 1)
    } else {
      ""
    }
  }

  @throws[IOException]
  def createLocalFsDir(conf: Configuration, localDir: Path): Path = {
    val localFs = FileSystem.getLocal(conf)
    // An existing directory is only warned about; its permissions are left unchanged.
    if (localFs.exists(localDir)) {
      LOG.warn(s"Local directory already exists: $localDir")
    } else {
      createDirForAm(localFs, localDir)
      LOG.debug(s"Created a new local directory $localDir")
    }
    localDir
  }

  @throws[IOException]
  def deleteDir(conf: Configuration, localDir: Path): Path = {
    val localFs = FileSystem.getLocal(conf)
    if (localFs.exists(localDir)) {
      // Deletes recursively and ignores the boolean result.
      localFs.delete(localDir, true)
      LOG.info(s"Deleted a local directory $localDir")
    } else {
      LOG.warn(s"Local directory does not exist: $localDir")
    }
    localDir
  }

  @throws[InterruptedException]
  @throws[IOException]
  @UncheckedExceptions
  def writeCredentialsToFile(credentials: Credentials, amCredentialsPath: Path): Unit = {
    // The path is opened as a local file via toString, and any existing file is truncated.
    val outputStream = new DataOutputStream(new FileOutputStream(amCredentialsPath.toString))
    try
      credentials.writeTokenStorageToStream(outputStream)
    finally
      outputStream.close()

    // chmod runs only after the stream is closed, so the file briefly exists with default
    // permissions.
    FileUtil.chmod(amCredentialsPath.toString, MR3_AM_LOCAL_FILE_PERMISSION)
  }

  @throws[IOException]
  def createDirForAm(fs: FileSystem, dirPath: Path): Unit = {
    fs.mkdirs(dirPath, new FsPermission(MR3_AM_DIR_PERMISSION))
  }

  def isSingleArchive(jarUris: Array[String]): Boolean = {
    // Exactly one URI is required; two archives return false.
    jarUris.length == 1 && isArchive(jarUris(0))
  }

  def isArchive(fileName: String): Boolean = {
    // Suffix checks are case-sensitive, so ".ZIP" does not match.
    fileName.endsWith(".tar.gz") || fileName.endsWith(".tgz") ||
      fileName.endsWith(".zip") || fileName.endsWith(".tar")
  }
}
