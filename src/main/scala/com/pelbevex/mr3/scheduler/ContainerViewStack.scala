package com.pelbevex.mr3.scheduler

import com.pelbevex.mr3.api.common.Logger
import com.pelbevex.mr3.container.ContainerID
import com.google.common.hash.Hashing
import org.slf4j.LoggerFactory

/** [[ContainerViewStack]] keeps track only of running containers.
 *
 * [[ContainerViewStack.addContainerHost()]] is called if there is a new running container.
 *
 * [[ContainerViewStack.removeContainer()]] is called if a running container shuts down.
 *
 * [[ContainerViewStack.addContainerHost()]] and [[ContainerViewStack.removeContainer()]] are never
 * called at the same time.
 *
 * [[ContainerViewStack]] uses a simple array as a pool to store containers.
 *
 * [[ContainerViewStack.lastRunningContainerIndex]] points to the index in the array that contains
 * the last running container.
 *
 * A new container is added either in an empty space before [[ContainerViewStack.lastRunningContainerIndex]]
 * or right after it, doubling the pool size if necessary.
 *
 * A shutting-down container frees up its space by setting it null.
 * In addition, if a shutting-down container is pointed to by
 * [[ContainerViewStack.lastRunningContainerIndex]],
 * [[ContainerViewStack.lastRunningContainerIndex]] is adjusted to point to the first non-null
 * space on the left.
 *
 * [[ContainerViewStack.getLocationHintFromHash]] always terminates because
 * [[ContainerViewStack.lastRunningContainerIndex]] points to a non-null space.
 *
 * TODO: add a method that returns None if available resources in the cluster
 *       are significantly larger than requested resources.
 */
private[scheduler] class ContainerViewStack extends ContainerLocationProvider {
  import ContainerViewStack.LOG

  private[this] val initialPoolSize = 1024

  private[this] var containerIds = new Array[ContainerID](initialPoolSize)

  /* elements of logicalHosts can be null */
  private[this] var logicalHosts = new Array[String](initialPoolSize)

  /**
   * -1 means no running container.
   */
  private[this] var lastRunningContainerIndex = -1

  private[this] var numRunningContainers = 0

  private def checkContainerIdsHosts: Boolean = {
    val lastRunningContainerIndexValid =
      -1 <= lastRunningContainerIndex && lastRunningContainerIndex < containerIds.length
    val containerIdsHostsConsistent =
      (0 to lastRunningContainerIndex).forall { index =>
        val containerId = containerIds(index)
        val host = logicalHosts(index)
        (containerId == null && host == null) || (containerId != null && host != null)
      }
    val lastRunningContainerIndexNonNull =
      lastRunningContainerIndex < 0 || containerIds(lastRunningContainerIndex) != null
    val numRunningContainersCorrect =
      containerIds.slice(0, lastRunningContainerIndex+1).count(_ != null) == numRunningContainers

    containerIds.length == logicalHosts.length &&
    lastRunningContainerIndexValid &&
    containerIdsHostsConsistent &&
    lastRunningContainerIndexNonNull &&
    numRunningContainersCorrect
  }

  private def doublePoolIfNecessary(): Unit = {
    // Grows only when the next slot would fall off the end. Example: index 1023 in a 1024 pool
    // gives 2048 slots with 0..1023 copied.
    if (lastRunningContainerIndex + 1 == containerIds.size) {
      val currentSize = containerIds.size
      val newContainerIds = new Array[ContainerID](currentSize * 2)
      val newHosts = new Array[String](currentSize * 2)
      var index = 0
      while (index < currentSize) {
        newContainerIds(index) = containerIds(index)
        newHosts(index) = logicalHosts(index)
        index += 1
      }
      containerIds = newContainerIds
      logicalHosts = newHosts
    }
  }

  /** Called whenever a container is launched.
   *  @param logicalHost is never null
   */
  def addContainerHost(containerId: ContainerID, logicalHost: String): Unit =
    synchronized {
      // Fewer running containers than slots means a null gap exists before
      // lastRunningContainerIndex; reusing it keeps the pool compact.
      if (numRunningContainers < lastRunningContainerIndex + 1) {
        // find an empty space between [0, lastRunningContainerIndex-1]
        var i = 0
        // Terminates because the check above proves a null exists below lastRunningContainerIndex.
        while (containerIds(i) != null) {
          i += 1
        }
        // found i <= lastRunningContainerIndex-1 such that containerIds(i) == null
        assert(i < lastRunningContainerIndex)
        containerIds(i) = containerId
        logicalHosts(i) = logicalHost
      } else {
        doublePoolIfNecessary()
        // now the empty space is containerIds(lastRunningContainerIndex+1)
        lastRunningContainerIndex += 1
        containerIds(lastRunningContainerIndex) = containerId
        logicalHosts(lastRunningContainerIndex) = logicalHost
      }
      numRunningContainers += 1
      LOG.info(s"addContainerHost(): $containerId, $logicalHost, "
        + s"$numRunningContainers/$lastRunningContainerIndex")
      // The full consistency scan runs only at debug level because it walks every slot.
      assert(!LOG.isDebugEnabled || checkContainerIdsHosts)
    }

  /** Called whenever a container has stopped.
   */
  def removeContainer(containerId: ContainerID): Unit =
    synchronized {
      var i = 0
      // The id must be present; otherwise the scan runs past the array end and throws.
      while (containerIds(i) != containerId) {
        i += 1
      }
      assert(i <= lastRunningContainerIndex)
      containerIds(i) = null
      logicalHosts(i) = null
      numRunningContainers -= 1

      if (i == lastRunningContainerIndex) {
        lastRunningContainerIndex -= 1
        var foundNonNull = false
        // Moves left to the nearest non-null slot so the last-index invariant holds, ending at -1
        // when no container remains.
        while (!foundNonNull && lastRunningContainerIndex >= 0) {
          if (containerIds(lastRunningContainerIndex) == null) {
            lastRunningContainerIndex -= 1
          } else {
            foundNonNull = true
          }
        }
      }
      LOG.info(s"removeContainer(): $containerId, "
        + s"$numRunningContainers/$lastRunningContainerIndex")
      assert(!LOG.isDebugEnabled || checkContainerIdsHosts)
    }

  /** @return If some container is running, then [[getLocationHintFromHash()]] returns non-null hint.
   */
  override def getLocationHintFromHash(hash: Long): String =
    synchronized {
      val numSlots = lastRunningContainerIndex + 1
      if (numSlots == 0) {
        return null
      }
      // Guava's consistentHash returns a bucket in [0, numSlots) and moves few hashes when
      // numSlots changes, so hints stay mostly stable as containers come and go.
      var index = Hashing.consistentHash(hash, numSlots)

      // without the below line, we need to loop over in 'mod numSlots' fashion.
      // if there are many stopping Containers, this may loop multiple times.
      if (numRunningContainers < numSlots) {
        // Wraps modulo numSlots and always stops, since the slot at lastRunningContainerIndex is
        // never null. Example: numSlots = 4, hash lands on empty slot 3 in a gap, so index 4 maps
        // back to slot 0.
        while (logicalHosts(index % numSlots) == null) {
          index += 1
        }
        assert(index % numSlots <= lastRunningContainerIndex)
      }
      logicalHosts(index % numSlots)
    }
}

object ContainerViewStack {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}

private[mr3] trait ContainerLocationProvider {
  def getLocationHintFromHash(hash: Long): String
}
