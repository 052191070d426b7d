/*
 * Four descriptor types, each pairing a plugin class name with a user payload, plus decoders
 * visible only within the mr3 package that rebuild the matching type from an
 * EntityDescriptorProto.
 */
package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.{EntityDescriptor, UserPayload}

case class EdgeManagerPluginDescriptor(className: String, userPayload: UserPayload)
  extends EntityDescriptor

case class VertexManagerPluginDescriptor(className: String, userPayload: UserPayload)
  extends EntityDescriptor

case class InputInitializerDescriptor(className: String, userPayload: UserPayload)
  extends EntityDescriptor

case class OutputCommitterDescriptor(className: String, userPayload: UserPayload)
  extends EntityDescriptor

private[mr3]
object EdgeManagerPluginDescriptor {
  /**
   * Hands the shared EntityDescriptor.decode this case class's apply constructor, so the generic
   * decoder can produce this concrete type; the other three companions repeat this pattern.
   */
  def decode(proto: DAGAPI.EntityDescriptorProto): EdgeManagerPluginDescriptor = {
    EntityDescriptor.decode(proto, EdgeManagerPluginDescriptor.apply)
  }
}

private[mr3]
object VertexManagerPluginDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): VertexManagerPluginDescriptor = {
    EntityDescriptor.decode(proto, VertexManagerPluginDescriptor.apply)
  }
}

private[mr3]
object InputInitializerDescriptor {
  def decode(proto: DAGAPI.EntityDescriptorProto): InputInitializerDescriptor = {
    EntityDescriptor.decode(proto, InputInitializerDescriptor.apply)
  }
}

private[mr3]
object OutputCommitterDescriptor {
  /**
   * The same delegation, yielding an OutputCommitterDescriptor.
   */
  def decode(proto: DAGAPI.EntityDescriptorProto): OutputCommitterDescriptor = {
    EntityDescriptor.decode(proto, OutputCommitterDescriptor.apply)
  }
}
