/*
 * Adapts a worker's runtime task context to the Tez runtime `TaskContext` interface, so Tez
 * inputs, outputs and processors can run inside a container worker. Identity queries read from the
 * task attempt id and the task spec, and shared resources come from the container worker
 * environment. Service provider metadata lives in the shared container environment map and is read
 * and rewritten only while holding that map's lock. Events from user code are stamped, wrapped and
 * handed to the task runner with this context's source metadata, while failures and kill requests
 * become messages routed to the same task runner. Concrete subclasses supply the user payload.
 */
package com.pelbevex.mr3.tez

import java.io.Closeable
import java.nio.ByteBuffer
import java.util
import java.util.concurrent.ExecutorService

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.hadoop.yarn.util.AuxiliaryServiceHelper
import org.apache.tez.common.counters.TezCounters
import org.apache.tez.dag.api.UserPayload
import org.apache.tez.runtime.api.{Event, ExecutionContext, MemoryUpdateCallback, ObjectRegistry, TaskFailureType}
import org.apache.tez.runtime.api.events.{CompositeDataMovementEvent, DataMovementEvent, InputInitializerEvent, VertexManagerEvent}

import com.pelbevex.mr3.api.common.{MR3Exception, MR3UncheckedException, RuntimeTaskSourceMetaData}
import com.pelbevex.mr3.api.{EntityDescriptor, TaskAttemptID, UserCodeEvent}
import com.pelbevex.mr3.api.worker.RuntimeTaskContext
import com.pelbevex.mr3.dag.TaskAttemptUserCodeEvent
import com.pelbevex.mr3.worker.ContainerWorker

import scala.collection.JavaConverters._

private[tez] abstract class TaskContext(
  runtimeTaskContext: RuntimeTaskContext,
  counters: TezCounters,
  entityDescriptor: EntityDescriptor,
  eventMetaData: RuntimeTaskSourceMetaData) extends
  org.apache.tez.runtime.api.TaskContext with Closeable {

  /**
   * These casts throw `ClassCastException` at construction if the worker was not set up with the
   * Tez environment types.
   */
  private[this] val containerWorkerEnv = runtimeTaskContext.taskRunnerContext
    .containerWorkerEnv.asInstanceOf[TezContainerWorkerEnv]
  private[this] val runtimeTaskEnv = runtimeTaskContext.runtimeTaskEnv
      .asInstanceOf[TezRuntimeTaskEnv]
  private[this] val taskRunnerContext = runtimeTaskContext.taskRunnerContext
  private[this] val taskSpec = runtimeTaskContext.taskSpec
  private[this] val taskAttemptId = runtimeTaskContext.taskAttemptId
  private[this] val taskRunner = runtimeTaskContext.taskRunner

  /**
   * The shared counter starts at 10000 and is incremented before use, so the first context in the
   * JVM gets `<taskAttemptId>_10001`; `%05d` only pads, so values past 99999 simply widen.
   */
  private[this] val uniqueIdentifier =
    "%s_%05d".format(taskAttemptId, TaskContext.uniqueIdGen.incrementAndGet())

  /**
   * Evaluated once, at construction. It is true only on Kubernetes when the daemon-shuffle flag is
   * absent or "0", and a non-numeric flag throws `NumberFormatException`. The read holds the
   * `containerEnv` lock, like every other access to that map here.
   */
  val useShuffleHandlerProcessOnK8s = {
    val useDaemonShuffleHandler = taskRunnerContext.containerEnv.synchronized {
      Option(taskRunnerContext.containerEnv.get(ContainerWorker.containerUseDaemonShuffleHandler))
        .map(_.toInt).getOrElse(0)
    }
    (useDaemonShuffleHandler == 0 &&
      taskRunnerContext.containerWorkerEnv.isInKubernetes)
  }

  override def getUniqueIdentifier(): String = uniqueIdentifier

  override def getObjectRegistry(): ObjectRegistry = containerWorkerEnv.objectRegistry

  override def getDAGAttemptNumber(): Int = taskRunnerContext.appAttemptNumber

  /**
   * Returns a copy, so callers cannot change the shared directory array.
   */
  override def getWorkDirs(): Array[String] = taskRunnerContext.localDirs.clone()

  override def getTotalMemoryAvailableToTask(): Long = taskRunnerContext.taskHeapMemoryBytes

  def getEstimateNumExecutors(): Int = taskRunnerContext.estimateNumExecutorsInProcess

  override def getServiceProviderMetaData(service: String): ByteBuffer = {
    require(service != null, "Service must be specified in getServiceProviderMetaData()")

    taskRunnerContext.containerEnv.synchronized {
      AuxiliaryServiceHelper.getServiceDataFromEnv(service, taskRunnerContext.containerEnv)
    }
  }

  def setServiceProviderMetaData(service: String, metaData: ByteBuffer): Unit = {
    require(service != null, "Service must be specified in setServiceProviderMetaData()")

    taskRunnerContext.containerEnv.synchronized {
      AuxiliaryServiceHelper.setServiceDataIntoEnv(
        service, metaData, taskRunnerContext.containerEnv)
    }
  }

  /**
   * The new buffer holds the existing bytes followed by `metaData`, and the method returns the
   * combined size; for example, 4 existing bytes plus a 4-byte port gives 8. The sizes come from
   * `limit()`, so both buffers are taken to start at position zero, and `put` advances both of
   * their positions.
   */
  def appendServiceProviderMetaData(service: String, metaData: ByteBuffer): Int = {
    require(service != null, "Service must be specified in appendServiceProviderMetaData()")

    taskRunnerContext.containerEnv.synchronized {
      val currentMetaData = AuxiliaryServiceHelper.getServiceDataFromEnv(
        service, taskRunnerContext.containerEnv)
      val newSize = currentMetaData.limit() + metaData.limit()
      val newMetaData = ByteBuffer.allocate(newSize)
        .put(currentMetaData)
        .put(metaData)
        .rewind().asInstanceOf[ByteBuffer]
      AuxiliaryServiceHelper.setServiceDataIntoEnv(
        service, newMetaData, taskRunnerContext.containerEnv)
      newSize
    }
  }

  /** Removes the leading Int (port) from the service metadata and returns it. */
  def consumeServiceProviderMetaData(service: String): Int = {
    require(service != null, "Service must be specified in consumeServiceProviderMetaData()")

    taskRunnerContext.containerEnv.synchronized {
      val currentMetaData = AuxiliaryServiceHelper.getServiceDataFromEnv(
        service, taskRunnerContext.containerEnv)

      assert(currentMetaData.limit() > 0)
      // Reads the first four bytes as a big-endian Int and copies only the remainder back. For
      // example, 12 bytes holding three ports return the first port and leave 8 bytes.
      val port = currentMetaData.getInt
      val newSize = currentMetaData.remaining()
      val newMetaData = ByteBuffer.allocate(newSize)
        .put(currentMetaData)
        .rewind().asInstanceOf[ByteBuffer]
      AuxiliaryServiceHelper.setServiceDataIntoEnv(
        service, newMetaData, taskRunnerContext.containerEnv)
      port
    }
  }

  /**
   * The assertion fails if either key is missing from the environment, and a non-numeric value
   * throws `NumberFormatException` when parsed.
   */
  def getDaemonShuffleHandlerUsePort(): (Integer, Integer) = {
    taskRunnerContext.containerEnv.synchronized {
      val useDaemonShuffleHandler = taskRunnerContext.containerEnv.get(
        ContainerWorker.containerUseDaemonShuffleHandler)
      val daemonShufflePort = taskRunnerContext.containerEnv.get(
        ContainerWorker.containerDaemonShufflePort)
      assert(useDaemonShuffleHandler != null && daemonShufflePort != null)

      (useDaemonShuffleHandler.toInt, daemonShufflePort.toInt)
    }
  }

  override def getExecutionContext(): ExecutionContext = containerWorkerEnv.tezExecutionContext

  override def getContainerConfiguration(): Configuration = taskRunnerContext.mr3Conf.toHadoopConf

  override def getServiceConsumerMetaData(service: String): ByteBuffer = {
    // Each caller gets a read-only view rewound to position zero, so it cannot alter the stored
    // bytes or move another caller's position. An unknown service yields null.
    containerWorkerEnv.serviceConsumerMetaData.get(service).map { bytes =>
      bytes.asReadOnlyBuffer().rewind().asInstanceOf[ByteBuffer]
    }.orNull
  }

  def setDagShutdownHook(
      dagIdId: Int,
      hook: Runnable,
      vertexHook: VertexShutdown): Unit = {
    containerWorkerEnv.setDagShutdownHook(dagIdId, hook, vertexHook)
  }

  override def getDAGName(): String = taskSpec.vertexCommonTaskSpec.dagName

  override def getTaskVertexName(): String = taskSpec.vertexCommonTaskSpec.vertexName

  override def getVertexParallelism(): Int = taskSpec.vertexCommonTaskSpec.numTasksInVertex

  override def getApplicationId(): ApplicationId = taskAttemptId.taskId.vertexId.dagId.applicationId

  override def getDagIdentifier(): Int = taskAttemptId.taskId.vertexId.dagId.id

  override def getTaskAttemptNumber(): Int = taskAttemptId.id

  override def getTaskIndex(): Int = taskAttemptId.taskId.id

  override def getTaskVertexIndex(): Int = taskAttemptId.taskId.vertexId.id

  /**
   * Progress is not forwarded anywhere; calls are accepted and ignored.
   */
  override def notifyProgress(): Unit = {
  }

  /** Report failure with FATAL failure type */
  override def fatalError(th: Throwable, msg: String): Unit = {
    // The message is always prefixed with the FATAL type name, with the caller's text appended
    // when given.
    val finalMessage = if (msg == null) {
      s"${TaskFailureType.FATAL}"
    } else {
      s"${TaskFailureType.FATAL}: $msg"
    }
    taskRunner.signalFatalError(th, finalMessage)
  }

  /** Report failure with TaskFailureType */
  override def reportFailure(
      taskFailureType: TaskFailureType,
      th: Throwable,
      msg: String): Unit = {
    val finalMessage = if (msg == null) {
      s"$taskFailureType"
    } else {
      s"$taskFailureType: $msg"
    }
    // A null or non-FATAL type, such as NON_FATAL, is reported as an ordinary failure wrapped in
    // `MR3Exception`. Only FATAL takes the fatal-error path, matching `fatalError`.
    if (taskFailureType == null || taskFailureType != TaskFailureType.FATAL) {
      taskRunner.reportFailure(new MR3Exception(finalMessage, th))
    } else {
      taskRunner.signalFatalError(th, finalMessage)
    }
  }

  override def killSelf(th: Throwable, msg: String): Unit = {
    val finalMessage = if (msg == null) {
      s"TASK_KILL_REQUEST"
    } else {
      s"TASK_KILL_REQUEST: $msg"
    }
    taskRunner.killSelf(new MR3Exception(finalMessage, th))
  }

  override def getCounters(): TezCounters = counters

  override def requestInitialMemory(size: Long, callback: MemoryUpdateCallback): Unit = {
    // A null callback is allowed only for a zero-byte request. The no-op `defaultCallback`
    // replaces it; that field is initialized last in the constructor, but it is set before any
    // caller can reach a constructed instance.
    assert(callback != null || size == 0L)

    val finalCallback = if (callback == null) {
      defaultCallback
    } else {
      callback
    }
    runtimeTaskEnv.requestMemory(size, finalCallback, this, entityDescriptor)
  }

  override def sendEvents(jevents: util.List[Event]): Unit = {
    val events = jevents.asScala.toList
    // An empty list sends nothing to the task runner.
    if (events.nonEmpty) {
      taskRunner.addUserCodeMessages(events.map(updateUserCodeEvent), eventMetaData)
    }
  }

  def sendUserCodeEvent(userCodeEvent: TaskAttemptUserCodeEvent): Unit = {
    taskRunner.addUserCodeMessages(List(userCodeEvent), eventMetaData)
  }

  /**
   * This mutates the given event. Data movement events are stamped with the attempt number, and
   * input initializer events get this vertex as their source. Any other event type throws an
   * unchecked exception naming its class, which also aborts the rest of a `sendEvents` batch.
   */
  def updateUserCodeEvent(event: Event): UserCodeEvent = {
    event match {
      case cdme: CompositeDataMovementEvent =>
        cdme.setVersion(taskAttemptId.id)
        CompositeDataMovementUserCodeEvent(cdme)
      case dme: DataMovementEvent =>
        dme.setVersion(taskAttemptId.id)
        DataMovementUserCodeEvent(dme)
      case iie: InputInitializerEvent =>
        iie.setSourceVertexName(taskSpec.vertexCommonTaskSpec.vertexName)
        InputInitializerUserCodeEvent(iie)
      case vme: VertexManagerEvent =>
        VertexManagerUserCodeEvent(vme)  // nothing to set
      case _ =>
        throw new MR3UncheckedException(event.getClass.getName)
    }
  }

  override def createTezFrameworkExecutorService(
      parallelism: Int,
      threadNameFormat: String): ExecutorService = {
    // The executor is created from the worker-wide shared executor, not owned by this task.
    containerWorkerEnv.sharedExecutor.createExecutorService(parallelism, threadNameFormat)
  }

  /**
   * Each concrete context supplies the payload of the entity it serves.
   */
  def getUserPayload(): UserPayload

  /**
   * Nothing is released here; every resource above belongs to the worker or task runner.
   */
  override def close(): Unit = {
  }

  def addSoftByteBuffer(buffer: ByteBuffer): Unit = {
    // The cache belongs to the task runner context, so buffers returned here can be reused by
    // other tasks in the same worker.
    taskRunnerContext.byteBufferCache.add(buffer)
  }

  def getSoftByteBuffer(capacity: Int): ByteBuffer = {
    taskRunnerContext.byteBufferCache.get(capacity)
  }

  def getJobUserName(): String = taskRunnerContext.jobUserName

  def getExecutorServiceUgi(): ExecutorServiceUserGroupInformation = {
    // A new wrapper is built on each call, pairing the worker's run execution context with this
    // task's UGI.
    new ExecutorServiceUserGroupInformation(
      containerWorkerEnv.runExecutionContext, runtimeTaskEnv.taskUgi)
  }

  private[this] val defaultCallback = new MemoryUpdateCallback() {
    def memoryAssigned(size: Long): Unit = {}
  }
}

private[tez] object TaskContext {
  /**
   * Shared by every context in the JVM; `AtomicInteger` keeps the identifiers distinct across
   * concurrent constructions.
   */
  val uniqueIdGen = new java.util.concurrent.atomic.AtomicInteger(10000)
}
