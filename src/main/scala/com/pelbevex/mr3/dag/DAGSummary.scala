/*
 * Wraps a DAG's final status with an access control manager and converts it to and from
 * DAGRecovery.DAGSummaryProto. encode stores the user name, configuration and status, and decode
 * rebuilds the configuration from its stored key-value pairs before deriving an ACLManager from
 * it.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.client.{DAGState, DAGStatus, VertexStatus}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder, Utils}
import com.pelbevex.mr3.api.security.ACLManager
import com.pelbevex.mr3.DAGRecovery

import scala.collection.JavaConverters._

private[mr3] case class DAGSummary(
    aclManager: ACLManager, dagStatus: DAGStatus) {

  // Construction rejects a status missing counters, for the DAG or for any vertex.
  assert(dagStatus.counters.isDefined)
  assert(dagStatus.vertexStatusMap.forall(_._2.counters.isDefined))

  def finalState: DAGState.Value = {
    dagStatus.state
  }

  def vertexStatusMap: Map[String, VertexStatus] = {
    dagStatus.vertexStatusMap
  }

}

private[mr3] object DAGSummary {

  def encode(
      dagUserName: String, dagConf: MR3Conf, dagSummary: DAGSummary): DAGRecovery.DAGSummaryProto = {
    val builder = DAGRecovery.DAGSummaryProto.newBuilder()

    builder.setDagUserName(dagUserName)
      .setDagConf(Utils.createMr3ConfProto(dagConf))
      .setDagStatus(DAGStatus.encode(dagSummary.dagStatus))
      .build()
  }

  def decode(
      appMasterAclManager: ACLManager,
      dagSummaryProto: DAGRecovery.DAGSummaryProto): DAGSummary = {
    val dagConf = new MR3ConfBuilder(false)
      .setAll(dagSummaryProto.getDagConf.getConfKeyValuesList.asScala.map { kv => (kv.getKey, kv.getValue) })
      .build
    // The new ACLManager combines the app master's manager with the stored user name and the
    // rebuilt configuration.
    DAGSummary(
      new ACLManager(appMasterAclManager, dagSummaryProto.getDagUserName, dagConf),
      DAGStatus.decode(dagSummaryProto.getDagStatus))
  }
}
