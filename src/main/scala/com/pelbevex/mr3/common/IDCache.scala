package com.pelbevex.mr3.common

import java.util.concurrent.ConcurrentHashMap

import com.pelbevex.mr3.api

import scala.collection.JavaConverters._

/**
 * Interns IDs by value, so equal IDs share one instance until the entries of their DAG are cleared.
 */
private[common] class IDCache[T](dagIdOf: T => api.DAGID) {
  private[this] val cache = new ConcurrentHashMap[T, T]()

  def intern(id: T): T = {
    val old = cache.putIfAbsent(id, id)
    if (old == null) id else old
  }

  def remove(id: T): Unit = cache.remove(id)

  def clear(dagId: api.DAGID): Unit = cache.keySet.asScala.retain(dagIdOf(_) != dagId)
}
