/*
 * Bundles the YARN final application status with its exit message and tracking URL.
 */
package com.pelbevex.mr3.master

import org.apache.hadoop.yarn.api.records.FinalApplicationStatus

private[mr3] case class FinalAppStatus(
  finalState: FinalApplicationStatus,
  exitMessage: String,
  postCompletionTrackingUrl: String)
