package com.pelbevex.mr3.common

/**
 * The job token classes are Tez's own, so the session token made here is the one that Tez tasks
 * and shuffle read.
 */
package object security {
  type JobTokenIdentifier = org.apache.tez.common.security.JobTokenIdentifier
  type JobTokenSecretManager = org.apache.tez.common.security.JobTokenSecretManager
  type JobTokenSelector = org.apache.tez.runtime.common.security.JobTokenSelector
}
