/*
 * Declares one accessor that names the destination logical input.
 */
package com.pelbevex.mr3.api.common

trait DestLogicalInputMetaData {
  def destLogicalInputName: String
}
