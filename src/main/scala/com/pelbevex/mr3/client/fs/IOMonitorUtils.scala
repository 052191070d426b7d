/*
 * Blocks the calling thread until the named file exists, returning at once if it already does.
 * Otherwise it watches the parent directory for creation events through a WatchService and closes
 * the service on every exit path.
 */
package com.pelbevex.mr3.client.fs

import java.io.{File, IOException}
import java.nio.file._

import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.common.Logger

import coop.plausible.nx.UncheckedExceptions

private[client] object IOMonitorUtils {

  private val LOG: Logger = Logger(LoggerFactory.getLogger("client." + getClass.getSimpleName))

  @throws[InterruptedException]
  @throws[IOException]
  @UncheckedExceptions
  def waitUntilFileCreated(file: String): Unit = {
    if (new File(file).exists()) {
      return
    }

    LOG.info(s"Start to wait for the creation of file: $file")

    val filePath = Paths.get(file)
    val parentPath = filePath.getParent
    val watchService = FileSystems.getDefault.newWatchService()
    try {
      parentPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE)
      // Checking again after registering catches a file created between the first check and the
      // registration, which would otherwise raise no event and leave take() waiting.
      var isCreated = new File(file).exists()
      var isValid = true
      while (!isCreated && isValid) {
        val key = watchService.take()
        import scala.collection.JavaConverters._
        for (event <- key.pollEvents().asScala) {
          val kind = event.kind()
          if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
            // The event context is a path relative to the watched directory, so only the file name
            // is compared.
            if (filePath.getFileName == event.context()) {
              LOG.info(s"New file detected: ${event.context()}")
              isCreated = true
            }

          }
          else if (kind == StandardWatchEventKinds.OVERFLOW) {
            LOG.warn("Some events might have been lost or discarded")
          }
          else {
            LOG.error(s"Unknown event: $event")
          }
        }

        // Reset re-arms the key. False means the key is no longer valid, which ends the loop with
        // an IOException.
        isValid = key.reset()
      }

      if (!isValid) {
        throw new IOException(s"The directory is inaccessible: $parentPath")
      }
    }
    finally {
      watchService.close()
    }
  }

}
