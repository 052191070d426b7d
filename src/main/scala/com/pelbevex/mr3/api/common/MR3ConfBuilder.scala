/*
 * Collects string configuration entries in a concurrent map and turns them into an MR3Conf. With
 * loadDefaults, the constructor first loads the MR3 site XML and then applies system properties
 * prefixed with "mr3.", so those override file values. Later set calls overwrite earlier values,
 * while setIfAbsent keeps an existing one. build copies the current entries into an array for
 * MR3ConfImpl.
 */
package com.pelbevex.mr3.api.common

import java.{util => ju}

import org.apache.hadoop.conf.Configuration

import scala.collection.JavaConverters._

class MR3ConfBuilder(loadDefaults: Boolean) {
  private val settings = new ju.concurrent.ConcurrentHashMap[String, String]()

  if (loadDefaults) {
    addResource(MR3Constants.MR3_SITE_XML)

    // system properties starting with "mr3." override the site configuration
    val systemProperties = System.getProperties.stringPropertyNames.asScala
      .map(key => (key, System.getProperty(key)))
      .toMap

    for ((key, value) <- systemProperties if key.startsWith("mr3."))
      this.set(key, value)
  }

  def addResource(xml: String): MR3ConfBuilder = {
    // Configuration(false) skips Hadoop's default resources, so only the named XML's entries are
    // copied.
    val conf = new Configuration(false)
    conf.addResource(xml)
    this.setAll(conf.asScala.map(kv => (kv.getKey, kv.getValue)))
    this
  }

  def addResource(conf: Configuration): MR3ConfBuilder = {
    this.setAll(conf.asScala.map(kv => (kv.getKey, kv.getValue)))
    this
  }

  def setAll(settings: Iterable[(String, String)]): MR3ConfBuilder = {
    settings.foreach { case (key, value) => this.set(key, value) }
    this
  }

  def setBoolean(key: String, value: Boolean): MR3ConfBuilder = {
    this.set(key, value.toString)
  }

  def setInt(key: String, value: Int): MR3ConfBuilder = {
    this.set(key, value.toString)
  }

  def setLong(key: String, value: Long): MR3ConfBuilder = {
    this.set(key, value.toString)
  }

  def set(key: String, value: String): MR3ConfBuilder = {
    assert(key != null)
    // A null value is dropped rather than stored, which keeps any existing entry for the key;
    // ConcurrentHashMap would reject a null.
    if (value != null)
      this.settings.put(key, value)
    this
  }

  def setIfAbsent(key: String, value: String): MR3ConfBuilder = {
    assert(key != null && value != null, s"${key} ${value}")
    this.settings.putIfAbsent(key, value)
    this
  }

  def build: MR3Conf = {
    val entries = settings.entrySet().asScala
      .map(kv => (kv.getKey, kv.getValue))
      .toArray

    new MR3ConfImpl(entries)
  }
}
