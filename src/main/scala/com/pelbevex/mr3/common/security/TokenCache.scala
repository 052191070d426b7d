package com.pelbevex.mr3.common.security

import java.io.IOException

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.token.{Token, TokenIdentifier}

/**
 * Forwards to Tez's TokenCache, which keeps the session token under the alias that Tez reads.
 */
private[mr3] object TokenCache {
  def setSessionToken(sessionToken: Token[_ <: TokenIdentifier], credentials: Credentials): Unit =
    org.apache.tez.common.security.TokenCache.setSessionToken(sessionToken, credentials)

  /** Returns null if credentials hold no session token. */
  def getSessionToken(credentials: Credentials): Token[JobTokenIdentifier] =
    org.apache.tez.common.security.TokenCache.getSessionToken(credentials)

  @throws[IOException]
  def obtainTokensForFileSystems(credentials: Credentials, paths: Array[Path], conf: Configuration): Unit =
    org.apache.tez.common.security.TokenCache.obtainTokensForFileSystems(credentials, paths, conf)

  @throws[IOException]
  def mergeBinaryTokens(credentials: Credentials, conf: Configuration, tokenFilePath: String): Unit =
    org.apache.tez.common.security.TokenCache.mergeBinaryTokens(credentials, conf, tokenFilePath)
}
