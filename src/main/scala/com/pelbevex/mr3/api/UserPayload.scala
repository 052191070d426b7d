/*
 * Holds an opaque byte buffer with an integer version and converts it to and from protobuf; decode
 * reuses one shared empty payload of version 0 when the message has no payload bytes.
 */
package com.pelbevex.mr3.api

import java.nio.ByteBuffer

import com.pelbevex.mr3.DAGAPI
import com.google.protobuf.ByteString

/** Specifies user payload. MR3 does not interpret the contents of UserPayload. */
class UserPayload(initPayload: ByteBuffer, val version: Int) {
  assert(initPayload != null)

  private[this] var payload = initPayload

  /**
   * Each call returns a new read-only view with its own position, so reading it never moves the
   * stored buffer's position.
   */
  def getPayload: ByteBuffer = payload.asReadOnlyBuffer()

  def setPayload(payload: ByteBuffer): Unit = {
    assert(payload != null)
    this.payload = payload
  }

  def encode: DAGAPI.UserPayloadProto = {
    DAGAPI.UserPayloadProto.newBuilder()
      .setPayload(ByteString.copyFrom(getPayload))
      .setVersion(version)
      .build()
  }
}

private[mr3] object UserPayload {

  val emptyByteBuffer = ByteBuffer.wrap(Array())

  val emptyUserPayload = new UserPayload(emptyByteBuffer, 0)

  def decode(proto: DAGAPI.UserPayloadProto): UserPayload = {
    if (proto.hasPayload) {
      new UserPayload(proto.getPayload.asReadOnlyByteBuffer(), proto.getVersion)
    } else {
      emptyUserPayload
    }
  }
}
