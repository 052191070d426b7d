/*
 * Defines the dispatch events the application master handles: a DAG was newly submitted, or a DAG
 * finished, carrying its user name and credentials.
 */
package com.pelbevex.mr3.master

import org.apache.hadoop.security.Credentials

import com.pelbevex.mr3.api.DAGID
import com.pelbevex.mr3.common.DispatchEvent

private[mr3] trait DAGAppMasterEvent extends DispatchEvent

case class DAGAppMasterEventNewDAGSubmitted(dagId: DAGID) extends DAGAppMasterEvent

case class DAGAppMasterEventDAGFinished(dagId: DAGID, userName: String, credentials: Credentials)
extends DAGAppMasterEvent
