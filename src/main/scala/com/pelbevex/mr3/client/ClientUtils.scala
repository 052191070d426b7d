package com.pelbevex.mr3.client

import org.apache.hadoop.io.Text
import org.apache.hadoop.security.token.Token

import com.pelbevex.mr3.common.security.{JobTokenIdentifier, JobTokenSecretManager}

private[client] object ClientUtils {

  /**
   * The session token of an application, signed by jobTokenSecretManager. Its service is the
   * application ID string.
   */
  def createSessionToken(
      appIdStr: String,
      jobTokenSecretManager: JobTokenSecretManager): Token[JobTokenIdentifier] = {
    val identifier = new JobTokenIdentifier(new Text(appIdStr))
    val sessionToken = new Token[JobTokenIdentifier](identifier, jobTokenSecretManager)
    sessionToken.setService(identifier.getJobId)
    sessionToken
  }
}
