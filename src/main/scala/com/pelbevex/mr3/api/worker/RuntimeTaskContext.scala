package com.pelbevex.mr3.api.worker

import java.util

import com.pelbevex.mr3.api.common.{MR3Conf, RuntimeTaskSourceMetaData}
import com.pelbevex.mr3.api.{TaskAttemptID, UserCodeEvent}
import com.pelbevex.mr3.worker.SoftByteBufferCache

/**
 * The runtime context of a runtime task.
 *
 * @param taskSpec the specification of the task to run
 * @param taskAttemptId the id of the task to run
 * @param taskRunner the callback interface to the task runner
 * @param runtimeTask the callback interface to the runtime task
 * @param runtimeTaskEnv the runtime environment of the runtime task
 */
case class RuntimeTaskContext(
    taskRunnerContext: TaskRunnerContext,
    taskSpec: TaskSpec,
    taskAttemptId: TaskAttemptID,
    taskRunner: TaskRunnerUmbilical,
    runtimeTask: RuntimeTaskUmbilical,
    runtimeTaskEnv: RuntimeTaskEnv)

/**
 * As a case class, equality and hashCode compare localDirs by array reference, not contents. That
 * array and the containerEnv map stay mutable, so holders can alter them.
 */
case class TaskRunnerContext(
    mr3Conf: MR3Conf,
    appAttemptNumber: Int,
    jobUserName: String,
    localDirs: Array[String],
    taskHeapMemoryBytes: Long,
    containerEnv: util.Map[String,String],
    containerWorkerEnv: ContainerWorkerEnv,
    estimateNumExecutorsInProcess: Int,
    byteBufferCache: SoftByteBufferCache)

trait RuntimeTaskUmbilical {

  def setLogicalInputReady(inputName: String): Unit

  def setMergedLogicalInputReady(groupName: String): Unit

  @throws[InterruptedException]
  def waitForAnyInputReady(
      runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long): Option[RunLogicalInput]

  @throws[InterruptedException]
  def waitForAllInputsReady(
      runLogicalInputs: List[RunLogicalInput], timeoutMillis: Long): Boolean

  def setProgress(progress: Float): Unit

  def setDataSize(vertexName: String, dataSize: Long): Unit

  def setNumItems(vertexName: String, numItems: Long): Unit
}

trait TaskRunnerUmbilical {
  def addUserCodeMessages(events: List[UserCodeEvent], eventMetaData: RuntimeTaskSourceMetaData): Unit

  def setSignaledFatalError(): Unit

  @throws[java.io.IOException]
  def canCommit(): Boolean

  def reportFailure(ex: Exception): Unit

  def killSelf(ex: Exception): Unit

  def signalFatalError(th: Throwable, msg: String): Unit
}
