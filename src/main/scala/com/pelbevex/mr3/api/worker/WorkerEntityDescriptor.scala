/*
 * Four case classes pair a class name with a user payload as entity descriptors for processors,
 * logical inputs, logical outputs and merged inputs. Their companion objects rebuild each kind
 * from an EntityDescriptorProto by handing the shared EntityDescriptor.decode that case class's
 * constructor.
 */
package com.pelbevex.mr3.api.worker

import com.pelbevex.mr3.DAGAPI.EntityDescriptorProto
import com.pelbevex.mr3.api.{EntityDescriptor, UserPayload}

/** the entity descriptor of a processor */
case class ProcessorDescriptor(className: String, userPayload: UserPayload)
  extends EntityDescriptor

/** the entity descriptor of a logical input */
case class LogicalInputDescriptor(className: String, userPayload: UserPayload)
  extends EntityDescriptor

/** the entity descriptor of a logical output */
case class LogicalOutputDescriptor(className: String, userPayload: UserPayload)
  extends EntityDescriptor

/**
 * the entity descriptor of a merged input
 */
case class MergedInputDescriptor(className: String, userPayload: UserPayload)
  extends EntityDescriptor

/**
 * The companion is private to mr3, so decoding from a proto can only be called inside that
 * package.
 */
private[mr3] object ProcessorDescriptor {
  def decode(proto: EntityDescriptorProto): ProcessorDescriptor = {
    // Passing the constructor lets the shared decoder produce a ProcessorDescriptor; the other
    // three companions below follow the same pattern with their own apply.
    EntityDescriptor.decode[ProcessorDescriptor](proto, ProcessorDescriptor.apply)
  }
}

private[mr3] object LogicalInputDescriptor {
  def decode(proto: EntityDescriptorProto): LogicalInputDescriptor = {
    EntityDescriptor.decode[LogicalInputDescriptor](proto, LogicalInputDescriptor.apply)
  }
}

private[mr3] object LogicalOutputDescriptor {
  def decode(proto: EntityDescriptorProto): LogicalOutputDescriptor = {
    EntityDescriptor.decode[LogicalOutputDescriptor](proto, LogicalOutputDescriptor.apply)
  }
}

private[mr3] object MergedInputDescriptor {
  def decode(proto: EntityDescriptorProto): MergedInputDescriptor = {
    EntityDescriptor.decode[MergedInputDescriptor](proto, MergedInputDescriptor.apply)
  }
}
