package com.pelbevex.mr3.common.fs

import java.io.{BufferedReader, File, FileReader, FileWriter, IOException}

import com.pelbevex.mr3.api.common.MR3Constants.MR3_MASTER_LOCAL_PROCESS_HOST_PORT_FILE_NAME
import com.pelbevex.mr3.api.common.MR3Exception
import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.fs.Path

private[mr3] object HostPortUtils {

  /**
   * Returns a Path for the Master host:port file.
   */
  def getAmHostPortPath(workingDir: String): Path = {
    new Path(workingDir, MR3_MASTER_LOCAL_PROCESS_HOST_PORT_FILE_NAME)
  }

  private[this] val separator = ","

  private[this] val suffix = "_SUCCESS"

  /**
   * Returns a String encoding the host/port of Master, followed by a success marker.
   */
  def getAmHostPortString(host: String, port: Int): String = {
    host + separator + port + separator + suffix
  }

  /**
   * Returns a (host: String, port: Int) pair parsing from a String returned by getAmHostPortString().
   */
  @throws[MR3Exception]
  def parseAmHostPortFromString(str: String): (String, Int) = {
    // A string without the marker is rejected. "h,8080,_SUCCESS" gives ("h", 8080). A non-numeric
    // port throws NumberFormatException, not MR3Exception.
    if (str.contains(suffix)) {
      val strArr = str.split(separator)
      val amHost = strArr(0)
      val amPort = strArr(1).toInt

      (amHost, amPort)
    } else {
      throw new MR3Exception(s"Failed to parse host/port from $str")
    }
  }

  /**
   * Writes a String to a temporary file and then renames it to the given path.
   */
  @throws[IOException]
  @UncheckedExceptions
  def writeStringToFile(path: Path, str: String): Unit = {
    // "dir/f" becomes "dir/f.tmp". Readers of path see the file only after the rename, never a
    // half-written one.
    val tmpPath = path.suffix(".tmp")
    val writer = new FileWriter(tmpPath.toString)
    try {
      writer.write(str)
    } finally writer.close()

    val srcFile = new File(tmpPath.toString)
    val destFile = new File(path.toString)
    srcFile.renameTo(destFile)
  }

  /**
   * Returns the first line read from a file.
   */
  @throws[IOException]
  @UncheckedExceptions
  def readStringFromFile(path: Path): String = {
    val reader = new BufferedReader(new FileReader(path.toString))
    try {
      // Returns null for an empty file. Only the first line is read.
      reader.readLine()
    } finally reader.close()
  }
}
