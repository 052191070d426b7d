/*
 * Checks that Localize.localizeUris unpacks a zip and a plain tar into directories named after
 * their map keys under the destination. The zip is written with a.txt and the tar built with b.txt
 * by the system tar command; both are given as local file URIs, then their files are read back.
 */
package com.pelbevex.mr3.common.fs

import java.nio.file.{Files, Path}
import java.util.zip.{ZipEntry, ZipOutputStream}

import scala.sys.process._

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.security.UserGroupInformation
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LocalizeTest {

  @Test
  def zipAndPlainTarArchivesAreExtracted(): Unit = {
    val src = Files.createTempDirectory("localize-src")
    val zip = new ZipOutputStream(Files.newOutputStream(src.resolve("words.zip")))
    zip.putNextEntry(new ZipEntry("a.txt"))
    zip.write("from zip".getBytes)
    zip.close()
    Files.write(src.resolve("b.txt"), "from tar".getBytes)
    // The tar command must be on the PATH and exit with 0, or the test fails here.
    assertEquals(0, Seq("tar", "cf", src.resolve("words.tar").toString, "-C", src.toString, "b.txt").!)

    val dest = Files.createTempDirectory("localize-dest")
    Localize.localizeUris(new Configuration(), UserGroupInformation.getCurrentUser, dest.toString,
      Map("words.zip" -> src.resolve("words.zip").toUri, "words.tar" -> src.resolve("words.tar").toUri), false)

    def read(path: Path) = new String(Files.readAllBytes(path))
    // Each key, such as words.zip, becomes a directory holding the archive's entries.
    assertEquals("from zip", read(dest.resolve("words.zip/a.txt")))
    assertEquals("from tar", read(dest.resolve("words.tar/b.txt")))
  }
}
