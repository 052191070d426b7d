package com.pelbevex.mr3.api.client

import scala.collection.JavaConverters._

import org.apache.tez.common.counters.TezCounters

import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC._
import com.pelbevex.mr3.common.DAGClientHandlerProtoConverters.{convertFromTezCountersProto, convertToTezCountersProto}
import com.pelbevex.mr3.common.Utils

/**
 * DAG status.
 *
 * @param state DAG state
 * @param progress progress
 * @param counters counters in TezCounters format. non-empty if DAG finished.
 * @param vertexStatusMap map from vertex name to vertex status
 * @param numSucceedTaskAttempts number of succeeded task attempts
 * @param numFailedTaskAttempts number of failed task attempts
 * @param numKilledTaskAttempts number of killed task attempts
 * @param numLaunchedTaskAttempts number of launched task attempts
 * @param numHostLocalTaskAttempts number of host local task attempts
 * @param numRackLocalTaskAttempts number of rack local task attempts
 * @param numHostAnyTaskAttempts number of host any task attempts
 * @param diagnostics error messages
 */
case class DAGStatus(
    state: DAGState.Value,
    progress: Progress,
    counters: Option[TezCounters],
    vertexStatusMap: Map[String, VertexStatus],
    numSucceedTaskAttempts: Long,
    numFailedTaskAttempts: Long,
    numKilledTaskAttempts: Long,
    numLaunchedTaskAttempts: Long,
    numHostLocalTaskAttempts: Long,
    numRackLocalTaskAttempts: Long,
    numHostAnyTaskAttempts: Long,
    diagnostics: List[String]) {

  // A finished DAG must carry counters. Any construction, including decode, that builds a finished
  // status with None counters fails this assertion when assertions are enabled.
  assert(!isFinished || counters.isDefined)

  def isFinished: Boolean = DAGState.isFinished(state)

  /**
   * mapValues gives a view, so progress is looked up again on each access rather than copied.
   */
  def vertexProgressMap: Map[String, Progress] = vertexStatusMap.mapValues(_.progress)
}

private[mr3] object DAGStatus {

  def unrecoverableDagStatus(ex: Exception): DAGStatus = {
    // Counters are set to an empty TezCounters so the constructor assertion holds whatever
    // isFinished says of Killed.
    DAGStatus(
      DAGState.Killed,
      Progress.default,
      Some(new TezCounters),
      Map.empty,
      0, 0, 0, 0, 0, 0, 0,
      diagnostics = List(s"DAG status unrecoverable: ${Utils.expandToStackTrace(ex)}"))
  }

  def encode(dagStatus: DAGStatus): DAGStatusProto = {
    val builder = DAGStatusProto.newBuilder()
    builder
      .setState(DAGState.encode(dagStatus.state))
      .setProgress(Progress.encode(dagStatus.progress))

    // Counters stay unset in the proto when absent, and decode maps a missing field back to None.
    if (dagStatus.counters.nonEmpty) {
      builder.setCounters(convertToTezCountersProto(dagStatus.counters.get))
    }

    // Entries go out in the map's iteration order, which has no meaning; decode rebuilds a map.
    dagStatus.vertexStatusMap.foreach { case (name, status) =>
      val nameStatus = VertexStatusMapProto.newBuilder()
        .setVertexName(name)
        .setVertexStatus(VertexStatus.encode(status))
        .build()
      builder.addVertexStatusMap(nameStatus)
    }

    builder.setNumSucceedTaskAttempts(dagStatus.numSucceedTaskAttempts)
    builder.setNumFailedTaskAttempts(dagStatus.numFailedTaskAttempts)
    builder.setNumKilledTaskAttempts(dagStatus.numKilledTaskAttempts)
    builder.setNumLaunchedTaskAttempts(dagStatus.numLaunchedTaskAttempts)
    builder.setNumHostLocalTaskAttempts(dagStatus.numHostLocalTaskAttempts)
    builder.setNumRackLocalTaskAttempts(dagStatus.numRackLocalTaskAttempts)
    builder.setNumHostAnyTaskAttempts(dagStatus.numHostAnyTaskAttempts)

    // Diagnostics keep their list order across encode and decode.
    for (d <- dagStatus.diagnostics) {
      builder.addDiagnostics(d)
    }

    builder.build()
  }

  /**
   * If a vertex name repeats in the proto, toMap keeps the last entry.
   */
  def decode(proto: DAGStatusProto): DAGStatus = {
    DAGStatus(
      DAGState.decode(proto.getState),
      Progress.decode(proto.getProgress),
      if (proto.hasCounters) Some(convertFromTezCountersProto(proto.getCounters)) else None,
      proto.getVertexStatusMapList.asScala.map { vsProto =>
        (vsProto.getVertexName, VertexStatus.decode(vsProto.getVertexStatus))
      }.toMap,
      proto.getNumSucceedTaskAttempts,
      proto.getNumFailedTaskAttempts,
      proto.getNumKilledTaskAttempts,
      proto.getNumLaunchedTaskAttempts,
      proto.getNumHostLocalTaskAttempts,
      proto.getNumRackLocalTaskAttempts,
      proto.getNumHostAnyTaskAttempts,
      proto.getDiagnosticsList.asScala.toList
    )
  }
}
