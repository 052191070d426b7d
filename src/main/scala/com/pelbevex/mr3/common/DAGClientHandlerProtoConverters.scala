/*
 * Converts Tez counters and YARN local resource maps to and from the protobuf messages of the DAG
 * client handler protocol. Counters are copied group by group and counter by counter, keeping
 * names, display names and values. Local resources are handed to CommonUtils and ProtoReaders.
 */
package com.pelbevex.mr3.common

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC.{LocalResourcesProto, TezCounterGroupProto, TezCounterProto, TezCountersProto}
import org.apache.hadoop.yarn.api.records.LocalResource
import org.apache.tez.common.counters.TezCounters

import scala.collection.JavaConverters._

private[mr3] object DAGClientHandlerProtoConverters {

  def convertToTezCountersProto(counters: TezCounters): TezCountersProto = {
    val builder = TezCountersProto.newBuilder()
    // Each counter group becomes one TezCounterGroupProto that holds all of that group's counters,
    // so the grouping survives the trip.
    counters.asScala.foreach { group =>
      val groupBuilder = TezCounterGroupProto.newBuilder()
        .setName(group.getName)
        .setDisplayName(group.getDisplayName)
      group.asScala.foreach { counter =>
        groupBuilder.addCounters(TezCounterProto.newBuilder()
          .setName(counter.getName)
          .setDisplayName(counter.getDisplayName)
          .setValue(counter.getValue))
      }
      builder.addCounterGroups(groupBuilder)
    }
    builder.build()
  }

  def convertFromTezCountersProto(proto: TezCountersProto): TezCounters = {
    val counters = new TezCounters()
    proto.getCounterGroupsList.asScala.foreach { groupProto =>
      // addGroup yields the group for the proto's name, and each counter is added to it with its
      // recorded value, rebuilding what convertToTezCountersProto wrote.
      val group = counters.addGroup(groupProto.getName, groupProto.getDisplayName)
      groupProto.getCountersList.asScala.foreach { counterProto =>
        group.addCounter(counterProto.getName, counterProto.getDisplayName, counterProto.getValue)
      }
    }
    counters
  }

  def convertToLocalResourcesProto(localResources: java.util.Map[String, LocalResource]): LocalResourcesProto =
    CommonUtils.createLocalResourcesProto(localResources.asScala.toMap)

  def convertFromLocalResourcesProto(proto: LocalResourcesProto): java.util.Map[String, LocalResource] =
    ProtoReaders.createLocalResourceMapFromDAGProto(proto.getLocalResourcesList)
}
