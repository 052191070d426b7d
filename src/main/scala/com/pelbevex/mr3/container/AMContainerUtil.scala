/*
 * Builds the YARN ContainerLaunchContext that starts a ContainerWorker for the application master.
 * createContainerLaunchContext adds the container's memory size to the ContainerContext
 * environment and may build a JVM command line through getJvmCommand. It then attaches the local
 * resources, service consumer metadata from createServiceConsumerMetaData, the serialized AM
 * credentials and the application ACLs. The command line depends on the worker mode. Kubernetes
 * mode uses a configured launcher, the server's IP and a configured temp dir. Other modes run java
 * from JAVA_HOME with a container-relative tmp dir and redirect output into the log directory.
 */
package com.pelbevex.mr3.container

import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants}
import com.pelbevex.mr3.common.OptionUtils
import com.pelbevex.mr3.common.Utils.MR3Resource
import com.pelbevex.mr3.common.security.TokenCache
import com.pelbevex.mr3.dag.ContainerContext
import com.pelbevex.mr3.worker.ContainerWorker
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.DataOutputBuffer
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.yarn.api.ApplicationConstants
import org.apache.hadoop.yarn.api.records.{ApplicationAttemptId, ContainerLaunchContext, LocalResource}

import scala.collection.mutable

private[mr3] object AMContainerUtil {
  import scala.collection.JavaConverters._

  private[container] def createContainerLaunchContext(
      appContext: AppContext,
      taskCommunicatorServerAddress: InetSocketAddress,
      initLocalResources: Map[String, LocalResource],
      containerContext: ContainerContext,
      containerId: ContainerID,
      containerResource: MR3Resource,
      maxHeapFraction: Option[Double],
      mr3Conf: MR3Conf): ContainerLaunchContext = {
    val env = containerContext.containerOptionEnv.environment
    // The resource memory key must be absent because it is added below from containerResource. The
    // native memory key must be present because the JVM command reads it.
    assert(!env.isDefinedAt(ContainerWorker.containerResourceMbEnvKey), env + " " + ContainerWorker.containerResourceMbEnvKey)
    assert(env.isDefinedAt(ContainerWorker.containerNativeMemoryMbEnvKey), env + " " + ContainerWorker.containerNativeMemoryMbEnvKey)

    // do not change env given ContainerContext; only augment env for ContainerWorker
    val environment: Map[String, String] = env +
        (ContainerWorker.containerResourceMbEnvKey -> containerResource.memoryMb.toString)

    // Splits container memory into native and non-native parts: a 4096 MB container with 1024 MB
    // native leaves 3072 MB non-native, and OptionUtils derives the heap limit from that and the
    // fraction.
    def getJvmCommandForContainerWorker(
        maxNativeMemoryMbStr: String,
        fraction: Double): List[String] = {
      val appAttemptId = appContext.appAttemptId
      // Throws NumberFormatException if the environment value is not an integer.
      val maxNativeMemoryMb: Int = maxNativeMemoryMbStr.toInt
      val nonNativeMemoryMb: Int = (containerResource.memoryMb - maxNativeMemoryMb).toInt
      val defaultJavaOpts = containerContext.containerOptionEnv.javaOpts

      // add default memory java opts
      val maxJavaHeapMemoryMb: Int =
        OptionUtils.getFractionHeapMemoryMb(nonNativeMemoryMb, fraction).toInt
      val finalJavaOpts: String =
        OptionUtils.addDefaultMemoryJavaOpts(
          defaultJavaOpts, maxJavaHeapMemoryMb, maxNativeMemoryMb)

      getJvmCommand(appAttemptId, containerId, taskCommunicatorServerAddress, finalJavaOpts, mr3Conf)
    }

    // With no maxHeapFraction the command list stays empty, so the launch context carries no
    // command.
    val command: List[String] = maxHeapFraction.map { fraction =>
      val maxNativeMemoryMbStr: String = env.apply(ContainerWorker.containerNativeMemoryMbEnvKey)
      getJvmCommandForContainerWorker(maxNativeMemoryMbStr, fraction)
    } getOrElse List.empty

    AMContainer.LOG.info("Command for launching ContainerWorker: " + command.mkString(" ").trim)

    val serviceConsumerMetaData: Map[String, ByteBuffer] =
      createServiceConsumerMetaData(appContext.amCredentials, mr3Conf)

    ContainerLaunchContext.newInstance(
      initLocalResources.asJava,
      environment.asJava,
      command.asJava,
      serviceConsumerMetaData.asJava,
      credentialsToByteBuffer(appContext.amCredentials),
      appContext.appAcls.asJava)
  }

  /**
   * Gathers the AM tokens into a new Credentials object before handing it to the runtime
   * environment; the assertion requires a session token among them.
   */
  private def createServiceConsumerMetaData(amCredentials: Credentials, mr3Conf: MR3Conf): Map[String, ByteBuffer] = {
    // Setup service consumer metadata
    val containerCredentials: Credentials = new Credentials()
    containerCredentials.addAll(amCredentials)
    assert(TokenCache.getSessionToken(containerCredentials) != null)

    MR3Runtime.env.getServiceConsumerMetaData(containerCredentials, mr3Conf.toHadoopConf)
  }

  /**
   * Writes the token storage into a Hadoop buffer and wraps only its first getLength bytes, since
   * the backing array can be longer than the data written. An IOException yields a zero-length
   * buffer and the launch continues.
   */
  private def credentialsToByteBuffer(credentials: Credentials): ByteBuffer = {
    try {
      val tempBuffer: DataOutputBuffer = new DataOutputBuffer
      credentials.writeTokenStorageToStream(tempBuffer)
      ByteBuffer.wrap(tempBuffer.getData, 0, tempBuffer.getLength)
    } catch {
      case _: IOException =>
        ByteBuffer.allocate(0)
    }
  }

  // Pass arguments to ContainerWorker in the same order as in ContainerWorker
  private def getJvmCommand(
      appAttemptId: ApplicationAttemptId,
      containerId: ContainerID,
      taskCommunicatorServerAddress: InetSocketAddress,
      javaOpts: String,
      mr3Conf: MR3Conf): List[String] = {
    val amWorkerMode: String = mr3Conf.getAmWorkerMode
    val isKubernetesWorkerMode: Boolean = amWorkerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES

    val args: mutable.ListBuffer[String] = new mutable.ListBuffer[String]

    // The first argument is the program to run: a configured command on Kubernetes, otherwise
    // JAVA_HOME/bin/java, with JAVA_HOME left for expansion inside the container.
    if (isKubernetesWorkerMode) {
      args += mr3Conf.getK8sWorkerCommand
    } else {
      // invoke "java"
      val separator = System.getProperty("file.separator")
      args += (ApplicationConstants.Environment.JAVA_HOME.$() + separator + "bin" + separator + "java")
    }

    args += javaOpts

    if (isKubernetesWorkerMode) {
      args += MR3Constants.MR3_JAVA_IO_TMPDIR_OPT + mr3Conf.getK8sJavaIoTmpDir
    } else {
      args += MR3Constants.MR3_JAVA_IO_TMPDIR_OPT +
          new Path(ApplicationConstants.Environment.PWD.$(), "./tmp").toString
    }

    // The arguments after the class name are positional, so their order must match what
    // ContainerWorker parses.
    args += classOf[ContainerWorker].getName

    if (isKubernetesWorkerMode) {
      // Kubernetes workers get the numeric IP address, while other modes get a host name.
      args += taskCommunicatorServerAddress.getAddress.getHostAddress
    } else {
      args += taskCommunicatorServerAddress.getAddress.getHostName
    }

    args += taskCommunicatorServerAddress.getPort.toString
    args += containerId.toString
    args += appAttemptId.getApplicationId.toString
    args += appAttemptId.getAttemptId.toString
    args += false.toString

    if (isKubernetesWorkerMode) {
      // stdout and stderr are not redirected
    } else {
      // YARN replaces <LOG_DIR> with the container's log directory, so the worker's stdout and
      // stderr land there.
      args += ("1><LOG_DIR>/stdout")
      args += ("2><LOG_DIR>/stderr")
    }

    args.toList
  }
}
