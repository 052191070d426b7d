/*
 * Declares a service that reports its name, bind address and active RPC count, and accepts a
 * client secret key.
 */
package com.pelbevex.mr3.master

import java.net.InetSocketAddress
import java.nio.ByteBuffer

private[mr3] trait DAGClientServer extends ServiceInterface {
  def name: String
  def getNumActiveRpcs: Int
  def bindAddress: InetSocketAddress
  def setClientAmSecretKey(key: ByteBuffer): Unit
}
