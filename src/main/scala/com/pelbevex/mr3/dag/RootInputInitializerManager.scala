/*
 * Builds one InputInitializerRunner for each root input of the vertex that has an initializer
 * descriptor and starts them all on the application's execution context. It routes incoming
 * initializer messages to the runner named by each message's destination input, and reports when
 * every runner is complete. Each runner receives this manager while it is being constructed, so
 * vertex-state-update registrations made before the runner map exists are queued and replayed
 * right after the map is built. Once shutdown sets the stopped flag, later message handling,
 * acknowledgements or shutdowns fail their assertions.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.AppContext

import scala.concurrent.{ExecutionContextExecutorService, Future}
import scala.collection.mutable.ListBuffer
import scala.util.Try
import com.pelbevex.mr3.api._
import com.pelbevex.mr3.api.common.RuntimeTaskSourceMetaData
import com.pelbevex.mr3.api.dag.{RootInput, VertexStateUpdate}
import com.pelbevex.mr3.common.Message

private[dag] class RootInputInitializerManager(vertex: WorkerVertex, appContext: AppContext)
  extends RootInputInitializerManagerRuntime {
  assert(vertex.rootInputDescriptors.values.filter(_.initializerDescriptor.isDefined).nonEmpty)

  private[this] var inputInitializerCreated = false

  // Requests made before the runners exist; replayed once they are created.
  private[this] val requestsForVertexStateUpdates =
    // Must be initialized before inputInitializerRunners, because Scala runs field initializers in
    // order and a registration made while a runner is being constructed appends to this buffer.
    new ListBuffer[Tuple3[String, String, Set[VertexStateUpdate]]]()

  private[this] val inputInitializerRunners: Map[String, InputInitializerRunner] = {
    val dagAppContext = vertex.dag.dagAppContext
    vertex.rootInputDescriptors.values
    .filter(_.initializerDescriptor.isDefined)
    .map { rootInput =>
      rootInput.name -> new InputInitializerRunner(vertex, rootInput, dagAppContext, this)
    }
    .toMap
  }

  assert(inputInitializerRunners.nonEmpty)

  // Setting the flag before the replay makes each replayed call go to the notifier instead of back
  // into the buffer, which is then cleared.
  inputInitializerCreated = true

  requestsForVertexStateUpdates.toList.foreach {
    case (inputName, vertexName, updates) =>
      registerForVertexStateUpdates(inputName, vertexName, updates)
  }
  requestsForVertexStateUpdates.clear()

  private def amExecutionContext: ExecutionContextExecutorService = appContext.executionContext

  /**
   * Stays null until runInputInitializers is called.
   */
  private[this] var inputInitializers: List[Future[Try[List[EventFromInputInitializerToVertexManager]]]] =
    _

  private[this] var stopped = false

  def runInputInitializers(): Unit = {
    inputInitializers = inputInitializerRunners.values.toList.map(_.runInputInitializer(amExecutionContext))
    assert(inputInitializers.nonEmpty, s"${vertex.vertexId}")
  }

  def handleInputInitializerMessages(
      srcTaskAttemptId: TaskAttemptID,
      msgs: List[Message[EventToInputInitializer, RuntimeTaskSourceMetaData]])
    : Unit = {

    assert(msgs.nonEmpty, s"${vertex.vertexId}")
    assert(msgs.forall(_.event.destVertexName == vertex.seedName), s"${vertex.vertexId}")
    assert(!stopped, s"${vertex.vertexId}")

    // Dispatch the messages to their destination InputInitializerRunners.
    msgs.groupBy(_.event.destInputName).foreach { case (inputName, inputMsgs) =>
      assert(inputInitializerRunners.isDefinedAt(inputName))
      inputInitializerRunners(inputName).handleInputInitializerMessages(srcTaskAttemptId, inputMsgs)
    }
  }

  /**
   * Requires the named runner to be complete already, and returns true only when all runners are,
   * e.g. with inputs a and b and only a complete it returns false.
   */
  def acknowledgeRootInputInitialized(inputName: String): Boolean = {
    assert(!stopped, s"${vertex.vertexId}")
    assert(inputInitializerRunners(inputName).isComplete.get, s"${vertex.vertexId}")

    // All root inputs have been initialized or not?
    inputInitializerRunners.values.forall(_.isComplete.get)
  }

  def shutdown(): Unit = {
    assert(!stopped, s"${vertex.vertexId}")
    stopped = true
  }

  override def registerForVertexStateUpdates(
      inputName: String,
      vertexName: String,
      updates: Set[VertexStateUpdate]): Unit = {

      if (inputInitializerCreated) {
        assert(inputInitializerRunners.isDefinedAt(inputName), s"${vertex.vertexId} ${inputName}")

        assert(!inputInitializerRunners(inputName).isComplete.get, s"${vertex.vertexId} ${inputName}")

        InputInitializerRunner.LOG.info(s"registerForVertexStateUpdates(): ${vertex}/${inputName}," +
        s" ${vertexName}/${updates}")

        // The runner itself is registered as the listener, and only while it has not yet
        // completed.
        vertex.dag.stateUpdateNotifier.registerForVertexStateUpdates(
          vertexName,
          updates,
          inputInitializerRunners(inputName))
      } else {
        // The runner map is not built yet, so the request is queued for replay in the constructor.
        requestsForVertexStateUpdates += Tuple3(inputName, vertexName, updates)
      }
    }
}
