package com.pelbevex.mr3.api

import com.pelbevex.mr3.DAGAPI

/** A descriptor associates user payload to various MR3 entities, e.g., Vertex, Edge, etc. */
trait EntityDescriptor {

  /** Returns the name of descriptor class */
  def className: String

  /** Returns the UserPayload object to be associated with this descriptor.
   *  MR3 does not interpret the contents of UserPayload.
   */
  def userPayload: UserPayload

  /** Returns a protobuf message that encodes this descriptor. */
  def encode: DAGAPI.EntityDescriptorProto = {
    // Each call builds a new message and copies the payload's current bytes into it.
    DAGAPI.EntityDescriptorProto.newBuilder()
      .setClassName(className)
      .setUserPayload(userPayload.encode)
      .build()
  }
}

private[mr3] object EntityDescriptor {
  /** Transforms a protobuf message to an EntityDescriptor. */
  def decode[T<:EntityDescriptor](
      proto: DAGAPI.EntityDescriptorProto,
      create: (String,UserPayload)=>T): T = {
    require(proto.getClassName != null, "Class name in EntityDescriptor must not be null")
    // A message without a payload decodes to the shared empty payload with version 0.
    create(proto.getClassName, UserPayload.decode(proto.getUserPayload))
  }
}
