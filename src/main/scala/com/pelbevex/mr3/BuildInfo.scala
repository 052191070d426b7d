/*
 * Keeps fixed build metadata as constants on a single object and joins them into one descriptive
 * string.
 */
package com.pelbevex.mr3

import scala.Predef.{any2stringadd => _, _}

case object BuildInfo {
  val name = "core"
  val version = "1.0"
  val scalaVersion = "2.11.12"
  val sbtVersion = "0.13.13"
  val minor = ".0"
  val licensee = "Public"
  val capacityInGbOnK8s = 512L
  val expiry = 2524576219377L
  val builtAtString = "2020-07-12 18:58:36.213"
  val builtAtMillis = 1594580316213L

  /**
   * Computed once as a val, it lists all ten fields as comma-separated "name: value" pairs in
   * declaration order.
   */
  override val toString = {
    ("name: %s, version: %s, scalaVersion: %s, sbtVersion: %s, minor: " +
    "%s, licensee: %s, capacityInGbOnK8s: %s, expiry: %s, builtAtString: " +
    "%s, builtAtMillis: %s").format(
      name, version, scalaVersion, sbtVersion, minor, licensee, capacityInGbOnK8s, expiry, builtAtString, builtAtMillis)
  }
}
