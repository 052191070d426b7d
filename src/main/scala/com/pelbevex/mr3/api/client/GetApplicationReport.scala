package com.pelbevex.mr3.api.client

import org.apache.hadoop.yarn.api.records.ApplicationReport

/** Provides the ability to fetch [[ApplicationReport]] */
trait GetApplicationReport {
  /**
   * None means no report was obtained, so callers must not assume one exists.
   */
  def getApplicationReport(): Option[ApplicationReport]
}
