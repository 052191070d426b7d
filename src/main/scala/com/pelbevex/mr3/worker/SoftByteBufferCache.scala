/*
 * Pool of ByteBuffers held through soft references, so the garbage collector can reclaim idle
 * buffers under memory pressure. add prepends an entry, and get hands out a buffer of exactly the
 * requested capacity and removes it from the pool. All access to the list goes through cacheLock.
 */
package com.pelbevex.mr3.worker

import java.lang.ref.SoftReference
import java.nio.ByteBuffer

import scala.collection.mutable.ListBuffer

class SoftByteBufferCache {
  private[this] val cacheLock = new Object()
  private[this] val cache = ListBuffer.empty[(Int, SoftReference[ByteBuffer])]
  private[this] var count: Long = 0L
  private[this] val CACHE_CHECK_THRESHOLD = 16

  def add(buffer: ByteBuffer): Unit = {
    val size = cacheLock.synchronized {
      count += 1
      // Every 16th add prunes the entries whose buffers were reclaimed, for example on the 16th,
      // 32nd and 48th calls.
      if (count % CACHE_CHECK_THRESHOLD == 0) {
        for (ref <- cache.toList) {
          if (ref._2.get() == null)
            cache -= ref
        }
      }
      (buffer.capacity(), new SoftReference(buffer)) +=: cache
      cache.length
    }

    ContainerWorker.LOG.info(
      s"added soft ByteBuffer of capacity ${buffer.capacity()}: $size")
  }

  def get(capacity: Int): ByteBuffer = {
    var buffer: ByteBuffer = null
    val exists = cacheLock.synchronized {
      // Scans a copy of the list, newest first. Each entry of the requested capacity is removed as
      // it is visited, live or reclaimed, and the scan stops at the first live one; the method
      // returns null when none is found.
      cache.toList.exists { ref =>
        if (ref._1 == capacity) {
          val buf = ref._2.get()
          cache -= ref
          if (buf == null) {
            false
          } else {
            buffer = buf
            true
          }
        } else {
          false
        }
      }
    }

    ContainerWorker.LOG.info(s"getting soft ByteBuffer of capacity $capacity: $exists")
    buffer
  }

  def clear(): Unit = {
    cacheLock.synchronized {
      cache.foreach(_._2.clear())
      cache.clear()
    }
  }
}
