package com.pelbevex.mr3.api.dag

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.worker.{LogicalInputDescriptor, LogicalOutputDescriptor}

/**
 * Representation of an edge in the DAG.
 * An edge connects a producer vertex to a consumer vertex.
 *
 * @param dataMovementType    Describes the data movement pattern: one-to-one,
 *                            broadcast, scatter-gather or custom
 * @param srcLogicalOutputDescriptor
 *                            Output from the producer vertex that is used to generate
 *                            this edge
 * @param destLogicalInputDescriptor
 *                            Input to the consumer vertex that is used to consume
 *                            this edge
 * @param edgeManagerPluginDescriptor
 *                            Optional descriptor of the plugin to manage the edge.
 */
case class EdgeProperty(dataMovementType: EdgeMovementType,
                        srcLogicalOutputDescriptor: LogicalOutputDescriptor,
                        destLogicalInputDescriptor: LogicalInputDescriptor,
                        edgeManagerPluginDescriptor: Option[EdgeManagerPluginDescriptor]) {

}

private[mr3] object EdgeProperty {

  /**
   * Decodes each field with its own type's decoder, so a failure in any of them propagates out of
   * this call.
   */
  def decode(proto: DAGAPI.EdgeProto): EdgeProperty = {

    val dataMovementType = EdgeMovementType.decode(proto.getDataMovementType)
    val srcLogicalOutputDescriptor = LogicalOutputDescriptor.decode(proto.getSrcLogicalOutput)
    val destLogicalInputDescriptor = LogicalInputDescriptor.decode(proto.getDestLogicalInput)
    // The presence check matters because a protobuf getter on an unset message field returns a
    // default instance, not null. Decoding that instance would yield Some of an empty descriptor
    // instead of None.
    val edgeManagerPluginDescriptor =
      if (proto.hasEdgeManagerPlugin) {
        Some(EdgeManagerPluginDescriptor.decode(proto.getEdgeManagerPlugin))
      } else {
        None
      }

    new EdgeProperty(dataMovementType,
      srcLogicalOutputDescriptor,
      destLogicalInputDescriptor,
      edgeManagerPluginDescriptor)
  }

}
