/*
 * Bridges a Tez OutputCommitter to the worker's OutputCommitter for a leaf output.
 * getOutputCommitter builds a TezOutputCommitterContext from the vertex, the leaf output and the
 * DAG app context, then creates the committer named in the output's committer descriptor by
 * reflection. The expected call order is setupOutput, which also initializes the committer,
 * followed by either commitOutput or abortOutput.
 */
package com.pelbevex.mr3.tez

import com.pelbevex.mr3.api.{DAGAppContext, WorkerVertexRuntime}
import com.pelbevex.mr3.api.dag.{LeafOutput, OutputCommitter}
import com.pelbevex.mr3.common.ReflectionUtils
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.dag.api.client.VertexStatus
import org.apache.tez.runtime.api.OutputCommitterContext
import org.apache.tez.runtime.{api => tez}

/**
 * Answers the committer's queries from the vertex runtime, the leaf output and the app context.
 */
private[tez] class TezOutputCommitterContext(
    vertex: WorkerVertexRuntime,
    output: LeafOutput,
    runContext: DAGAppContext) extends OutputCommitterContext {

  override def getApplicationId(): ApplicationId = vertex.dagId.applicationId

  /**
   * The application attempt id serves as the DAG attempt number.
   */
  override def getDAGAttemptNumber(): Int = runContext.appAttemptId.getAttemptId

  override def getDAGName(): String = vertex.dagName

  override def getVertexName(): String = vertex.seedName

  override def getOutputName(): String = output.name

  /**
   * The output's own payload, which is separate from the committer payload returned by
   * getUserPayload.
   */
  override def getOutputUserPayload(): UserPayload = Convert.toTez(output.outputDescriptor.userPayload)

  /**
   * committerDescriptor is an Option; get throws NoSuchElementException if the output has no
   * committer.
   */
  override def getUserPayload(): UserPayload = Convert.toTez(output.committerDescriptor.get.userPayload)

  override def getVertexIndex(): Int = vertex.vertexId.id

  override def getDagIdentifier(): Int = vertex.dagId.id
}

private[tez] class TezOutputCommitter(committer: tez.OutputCommitter) extends OutputCommitter {

  // the api has no separate initialize step, and upstream requires initialize() before setupOutput()
  override def setupOutput(): Unit = {
    // initialize runs right before setupOutput on each call, so calling setupOutput twice also
    // initializes twice.
    committer.initialize()
    committer.setupOutput()
  }

  override def commitOutput(): Unit = committer.commitOutput()

  // output is aborted only when the vertex does not succeed
  override def abortOutput(): Unit = committer.abortOutput(VertexStatus.State.FAILED)
}

object TezOutputCommitter {

  def getOutputCommitter(
      vertex: WorkerVertexRuntime,
      output: LeafOutput,
      runContext: DAGAppContext): OutputCommitter = {
    val context = new TezOutputCommitterContext(vertex, output, runContext)
    // Requires a committer descriptor; the class needs a constructor taking only an
    // OutputCommitterContext.
    val committer = ReflectionUtils.createClazzInstance(
      output.committerDescriptor.get.className,
      Array(classOf[OutputCommitterContext]),
      Array(context)).asInstanceOf[tez.OutputCommitter]
    new TezOutputCommitter(committer)
  }
}
