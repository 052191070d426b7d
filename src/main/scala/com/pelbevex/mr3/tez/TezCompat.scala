package com.pelbevex.mr3.tez

import java.util.concurrent.ExecutorService

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.security.UserGroupInformation
import org.apache.tez.dag.api.TezConfiguration
import org.apache.tez.runtime.api.impl.ExecutionContextImpl
import org.apache.tez.runtime.common.resources.MemoryDistributor

/**
 * Hook run by TezContainerWorkerEnv.shutdownVertex for each vertex of a DAG in this container.
 */
trait VertexShutdown {
  def run(vertexIdId: Int): Unit
}

/**
 * Upstream ExecutionContextImpl holds the host name alone; the physical host (null when unset) and
 * the container id are kept beside it.
 */
class TezExecutionContext(hostName: String, val physicalHost: String, val containerId: String)
  extends ExecutionContextImpl(hostName)

final case class ExecutorServiceUserGroupInformation(
    executorService: ExecutorService, ugi: UserGroupInformation)

/**
 * What upstream Tez offers in another form.
 */
private[tez] object TezCompat {

  /** The auxiliary service id of the shuffle handler, as Tez fetchers read it. */
  def shuffleServiceId(conf: Configuration): String = {
    conf.get(TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID,
      TezConfiguration.TEZ_AM_SHUFFLE_AUXILIARY_SERVICE_ID_DEFAULT)
  }

  private[this] lazy val setJvmMemory = {
    val method = classOf[MemoryDistributor].getDeclaredMethod("setJvmMemory", classOf[Long])
    method.setAccessible(true)
    method
  }

  /**
   * A MemoryDistributor that shares out the task's heap rather than the whole JVM heap. Upstream
   * takes the JVM size from Runtime.maxMemory and keeps setJvmMemory package-private.
   */
  def createMemoryDistributor(numInputs: Int, numOutputs: Int, conf: Configuration,
      taskHeapMemoryBytes: Long): MemoryDistributor = {
    val memoryDistributor = new MemoryDistributor(numInputs, numOutputs, conf)
    setJvmMemory.invoke(memoryDistributor, Long.box(taskHeapMemoryBytes))
    memoryDistributor
  }
}
