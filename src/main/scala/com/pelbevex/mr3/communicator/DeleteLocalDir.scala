/*
 * A request to delete a DAG's local directory for a user, with credentials.
 */
package com.pelbevex.mr3.communicator

import org.apache.hadoop.security.Credentials

private[mr3] case class DeleteLocalDir(
  dagIdStr: String,
  userName: String,
  credentials: Credentials) {

  /**
   * Credentials are left out of the printed form.
   */
  override def toString(): String = {
    s"DeleteLocalDir($dagIdStr, $userName)"
  }
}
