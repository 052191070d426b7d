/*
 * Builds the YARN ApplicationSubmissionContext that launches the MR3 DAGAppMaster. build() creates
 * a staging directory for this application and adds filesystem tokens for it to the session
 * credentials. Except in Kubernetes master mode, it then writes the configuration, the AM and
 * session LocalResource lists and the optional DAG into that directory as protobuf files,
 * registering each as an APPLICATION-visible LocalResource. These are combined with the caller's
 * resources, the AM environment, a java or Kubernetes command line, merged credentials and ACLs
 * into a ContainerLaunchContext. getAppSubmitContext wraps that context with queue, attempt and
 * token-cancellation settings.
 */
package com.pelbevex.mr3.client

import java.io.IOException
import java.nio.ByteBuffer

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.util.StringInterner
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment
import org.apache.hadoop.yarn.api.records._
import org.apache.hadoop.yarn.util.Records
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.DAGAPI.DAGProto
import com.pelbevex.mr3.api.common.MR3Conf
import com.pelbevex.mr3.api.common.MR3Exception
import com.pelbevex.mr3.api.common.MR3Constants
import com.pelbevex.mr3.api.common.Logger
import com.pelbevex.mr3.api.security.ACLManager
import com.pelbevex.mr3.common.fs.{ProtoUtils, StagingDirUtils}
import com.pelbevex.mr3.common.security.{TokenCache, TokenRenewer}
import com.pelbevex.mr3.common.{CommonUtils, EnvironmentUtils, OptionUtils, Utils}

import scala.collection.{immutable, mutable}
import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

/**
 * Holds the shared logger, named "client." followed by the builder's simple class name.
 */
private[client] object ApplicationSubmissionContextBuilder {
  val LOG: Logger = Logger(
    LoggerFactory.getLogger("client." + classOf[ApplicationSubmissionContextBuilder].getSimpleName))
}

private[client] class ApplicationSubmissionContextBuilder(
    clientName: String,
    appId: ApplicationId,
    dagProto: Option[DAGProto],
    mr3Conf: MR3Conf,
    amCredentials: Option[Credentials],
    amLocalResources: Map[String, LocalResource],
    sessionCredentials: Credentials,
    sessionLocalResources: Map[String, LocalResource],
    usingSingleArchive: Boolean) {

  import ApplicationSubmissionContextBuilder._
  import com.pelbevex.mr3.api.common.{Utils => CommonAPIUtils}

  /**
   * Hadoop Configuration derived once from mr3Conf; it is used to resolve the staging filesystem,
   * fetch tokens, serialize the configuration and obtain service metadata.
   */
  private[this] val conf = mr3Conf.toHadoopConf

  // In Kubernetes master mode build() writes nothing to staging, so any AM or session
  // LocalResources or an embedded DAG would be silently dropped; construction fails with
  // IllegalArgumentException instead.
  if (useKubernetesMaster) {
    require(amLocalResources.isEmpty && sessionLocalResources.isEmpty && dagProto.isEmpty,
      s"For Kubernetes, all LocalResources for DAGAppMaster" +
        s" ($amLocalResources/$sessionLocalResources)" +
        s" should be found in ${MR3Conf.MR3_CLUSTER_ADDITIONAL_CLASSPATH}")
  }

  LOG.info(s"ApplicationSubmissionContextBuilder for $appId:" +
    s" amLocalResources = $amLocalResources, sessionLocalResources = $sessionLocalResources")

  /**
   * Re-read from mr3Conf on each call; both the constructor check and build() depend on it.
   */
  def useKubernetesMaster: Boolean = {
    val masterMode = mr3Conf.getMasterMode
    masterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES
  }

  @throws[IOException]
  @throws[MR3Exception]
  def build(): ApplicationSubmissionContext = {
    val baseStagingDir = StagingDirUtils.createBaseStagingDir(mr3Conf)
    val checkOwnershipPermission = mr3Conf.getAmStagingDirCheckOwnershipPermission
    val fs = StagingDirUtils.getFileSystemFromBaseStagingDir(
      conf, baseStagingDir, checkOwnershipPermission)
    // The system staging directory is named after appId, so each application's protobuf and keytab
    // files land in their own directory.
    val systemStagingDir = StagingDirUtils.createSystemStagingDir(conf, baseStagingDir, appId.toString)

    // Only this path is qualified with the filesystem's scheme and authority; the other three are
    // built relative to systemStagingDir as returned.
    val binaryConfPath = fs.makeQualified(
      new Path(systemStagingDir, MR3Constants.MR3_BINARY_CONF_PB_FILE_NAME))
    val amMetaPath = new Path(systemStagingDir, MR3Constants.MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME)
    val sessionMetaPath = new Path(systemStagingDir, MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME)
    val dagProtoPath = new Path(systemStagingDir, MR3Constants.MR3_DAG_PB_FILE_NAME)

    // Tokens are added to sessionCredentials before it is merged into launchCredentials, so the AM
    // container can read the staging files it localizes.
    TokenCache.obtainTokensForFileSystems(sessionCredentials, Array(systemStagingDir), conf)

    // launchCredentials

    val launchCredentials = getLaunchCredentials(amCredentials, sessionCredentials)

    // LocalResources for keytab

    val keytabLocalResource: Map[String, LocalResource] = getKeytabLocalResource(fs, systemStagingDir)

    // These stay None in Kubernetes mode; adding a None to a Map contributes no entry, so the
    // merge below still works.
    var binaryConfLocalResource: Option[(String, LocalResource)] = None
    var amMetaLocalResource: Option[(String, LocalResource)] = None
    var sessionBinaryConfKeytabMetaLocalResource: Option[(String, LocalResource)] = None
    var dagProtoLocalResource: Option[(String, LocalResource)] = None

    if (useKubernetesMaster) {
      LOG.info("Skip computing LocalResources for DAGAppMaster on Kubernetes")
    } else {
      // create and localize pbBinaryConfFile

      val mr3ConfProto = CommonAPIUtils.createConfProto(conf)
      // The file must exist before it is registered, because a YARN LocalResource records the
      // file's size and timestamp.
      ProtoUtils.writeConfProtoFile(mr3ConfProto, fs, binaryConfPath)

      val binaryConf = CommonAPIUtils.createLocalResource(
        fs,
        binaryConfPath,
        LocalResourceType.FILE,
        LocalResourceVisibility.APPLICATION)
      binaryConfLocalResource = Some(Utils.getBinaryConfLocalResourceMapping(binaryConf))

      // pbAMFile
      val amLocalResourcesProto = CommonUtils.createLocalResourcesProto(amLocalResources)
      ProtoUtils.writeLocalResourcesProtoFile(amLocalResourcesProto, fs, amMetaPath)

      val amMeta = CommonAPIUtils.createLocalResource(
        fs, amMetaPath, LocalResourceType.FILE, LocalResourceVisibility.APPLICATION)
      amMetaLocalResource = Some(Utils.getAmMetaLocalResourceMapping(amMeta))

      // sessionMetaFile
      val sessionBinaryConfKeyTabLocalResources =
        // The session list holds the session resources plus the configuration and keytab entries,
        // but not the AM list or the DAG; with Map ++ a later key wins, so a session entry named
        // like the configuration or keytab entry is replaced.
        sessionLocalResources ++ binaryConfLocalResource ++ keytabLocalResource
      val sessionBinaryConfKeytabLocalResourcesProto =
        CommonUtils.createLocalResourcesProto(sessionBinaryConfKeyTabLocalResources)
      ProtoUtils.writeLocalResourcesProtoFile(
        sessionBinaryConfKeytabLocalResourcesProto, fs, sessionMetaPath)

      // sessionMetaPath

      val sessionMeta = CommonAPIUtils.createLocalResource(
        fs,
        sessionMetaPath,
        LocalResourceType.FILE,
        LocalResourceVisibility.APPLICATION)
      sessionBinaryConfKeytabMetaLocalResource = Some(Utils.getSessionMetaLocalResourceMapping(sessionMeta))

      // dagProtoFile
      dagProto.foreach(ProtoUtils.writeDagProtoFile(_, fs, dagProtoPath))
      // The DAG file is written and registered only when a DAG is given; otherwise
      // dagProtoLocalResource stays None.
      val dagProtoLr = dagProto.map { _ =>
        CommonAPIUtils.createLocalResource(
          fs,
          dagProtoPath,
          LocalResourceType.FILE,
          LocalResourceVisibility.APPLICATION)
      }
      dagProtoLocalResource = dagProtoLr.map(Utils.getDagProtoLocalResourceMapping)
    }

    // TreeMap keeps keys sorted, and on duplicate keys the rightmost operand wins; for example, a
    // name in both amLocalResources and sessionLocalResources takes the session value.
    val launchLocalResources = immutable.TreeMap.empty[String, LocalResource] ++
      amLocalResources ++
      sessionLocalResources ++
      binaryConfLocalResource ++
      keytabLocalResource ++
      amMetaLocalResource ++
      sessionBinaryConfKeytabMetaLocalResource ++
      dagProtoLocalResource

    // amResource

    val amResource = getAmResource

    // environment

    val environment = getEnvironment(usingSingleArchive)

    // amCommand

    val amCommand = getAmCommand(amResource, dagProto)

    // containerLaunchContext

    val serviceConsumerMetaData = MR3Runtime.env.getServiceConsumerMetaData(launchCredentials, conf)
    // All merged launch credentials are serialized into the container's token buffer.
    val securityTokens: ByteBuffer = CommonUtils.convertCredentialsToByteBuffer(launchCredentials)
    val acls = getAcls

    val containerLaunchContext = ContainerLaunchContext.newInstance(
      launchLocalResources.asJava,
      environment.asJava,
      amCommand.asJava,
      serviceConsumerMetaData.asJava,
      securityTokens,
      acls)

    LOG.info(s"Command for launching ApplicationMaster: ${amCommand.mkString(" ").trim}")

    // appSubmitContext

    getAppSubmitContext(clientName, appId, amResource, containerLaunchContext)
  }

  /**
   * AM credentials go in first with addAll, then session credentials with mergeAll, which keeps
   * existing entries; so when an alias appears in both, the AM credential is kept.
   */
  private def getLaunchCredentials(
      amCredentials: Option[Credentials],
      sessionCredentials: Credentials): Credentials = {
    val launchCredentials = new Credentials
    amCredentials.foreach { credentials =>
      launchCredentials.addAll(credentials)
    }
    launchCredentials.mergeAll(sessionCredentials)
    launchCredentials
  }

  /**
   * The HDFS and Hive renewal-interval checks run before the overall getTokenRenewalEnabled test,
   * so an enabled flag without an interval fails even when renewal as a whole is off.
   */
  @throws[IOException]
  private def getKeytabLocalResource(
      fs: FileSystem,
      systemStagingDir: Path): Map[String, LocalResource] = {

    val hdfsTokenRenewalEnabled = mr3Conf.getTokenRenewalHdfsEnabled
    val hiveTokenRenewalEnabled = mr3Conf.getTokenRenewalHiveEnabled

    if (hdfsTokenRenewalEnabled) {
      val hdfsTokenRenewalInterval = TokenRenewer.getHdfsTokenRenewalInterval(mr3Conf)
      require(hdfsTokenRenewalInterval.isDefined,
        s"HDFS token renewal interval must be specified: ${TokenRenewer.confHdfsTokenRenewalInterval}")
    }
    if (hiveTokenRenewalEnabled) {
      val hiveTokenRenewalInterval = TokenRenewer.getHiveTokenRenewalInterval(mr3Conf)
      require(hiveTokenRenewalInterval.isDefined,
        s"Hive token renewal interval must be specified: ${TokenRenewer.confHiveTokenRenewalInterval}")
    }

    if (!mr3Conf.getTokenRenewalEnabled) {
      Map.empty
    } else {
      // token renewal enabled
      val principal = mr3Conf.getPrincipal
      val keytab = mr3Conf.getKeytab
      // Renewal needs both a principal and a keytab; if either is empty, an
      // IllegalArgumentException is thrown before anything is copied.
      require(principal.nonEmpty && keytab.nonEmpty,
        s"Both ${MR3Conf.MR3_PRINCIPAL} and ${MR3Conf.MR3_KEYTAB} must be non-empty: $principal, $keytab")

      val masterMode = mr3Conf.getMasterMode
      // Only YARN master mode ships the keytab through staging; every other mode returns no keytab
      // resource.
      if (masterMode == MR3Constants.MR3_MASTER_MODE_YARN) {
        val keytabDestPath = fs.makeQualified(new Path(systemStagingDir, MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME))
        // The keytab path is read from the client's local filesystem and copied into the
        // application's staging directory, so the AM container can localize it.
        fs.copyFromLocalFile(new Path(keytab), keytabDestPath)

        val keytabLocalResource = CommonAPIUtils.createLocalResource(
          fs,
          keytabDestPath,
          LocalResourceType.FILE,
          LocalResourceVisibility.APPLICATION)

        Map(Utils.getKeytabLocalResourceMapping(keytabLocalResource))
      } else {
        Map.empty
      }
    }
  }

  /**
   * Memory in MB and vcores come directly from mr3Conf and are reused for the JVM memory split and
   * the submission context.
   */
  private def getAmResource: Resource = {
    val memory = mr3Conf.getAmResourceMemoryMb
    val cores = mr3Conf.getAmResourceCpuCores

    Resource.newInstance(memory, cores)
  }

  /**
   * The framework classpath is set first, then entries from the AM launch env string, and finally
   * the container working directory is appended to LD_LIBRARY_PATH; the NodeManager expands that
   * $PWD reference at launch.
   */
  private def getEnvironment(usingSingleArchive: Boolean): Map[String, String] = {
    val env = mutable.Map.empty[String, String]

    val classpath = EnvironmentUtils.getMasterFrameworkClasspath(mr3Conf, usingSingleArchive)
    EnvironmentUtils.appendToEnv(env, Environment.CLASSPATH.name(), classpath)

    val envString = mr3Conf.getAmLaunchEnv
    EnvironmentUtils.addFromEnvStringIfAbsent(env, envString)
    EnvironmentUtils.appendToEnv(env, Environment.LD_LIBRARY_PATH.name(), Environment.PWD.$())

    // Keys and values are weakly interned to share duplicate strings; the result is an immutable
    // copy.
    env.map { case (k, v) =>
      val internedK = StringInterner.weakIntern(k)
      val internedV = StringInterner.weakIntern(v)
      (internedK, internedV)
    }.toMap
  }

  /**
   * Arguments are emitted in this order: executable, JVM memory options, logging options, NIO
   * property, main class and, when no DAG is given, the session-mode flag.
   */
  private def getAmCommand(amResource: Resource, dagProto: Option[DAGProto]): List[String] = {
    val masterMode = mr3Conf.getMasterMode
    val isKubernetesMasterMode = masterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES

    val vargs = ListBuffer.empty[String]

    // JAVA_HOME
    if (isKubernetesMasterMode) {
      vargs += mr3Conf.getK8sMasterCommand
    } else {
      val separator = System.getProperty("file.separator")
      // On YARN the java binary is located through JAVA_HOME, which is expanded on the node at
      // container launch rather than on the client.
      vargs += (Environment.JAVA_HOME.$() + separator + "bin" + separator + "java")
    }

    // AM launch java opts
    vargs += getAmLaunchOpts(amResource)

    // log level
    val amLogParams = OptionUtils.parseLogParams(mr3Conf.getAmLogLevel)
    // The third argument is false under Kubernetes and true otherwise.
    OptionUtils.addLoggingOptsWithLogParams(vargs, amLogParams, !isKubernetesMasterMode)

    vargs += "-Dsun.nio.ch.bugLevel=''" //=~ export SUN_NIO_CH_BUGLEVEL=''

    // AM entry point
    vargs += MR3Constants.MR3_APPLICATION_MASTER_CLASS

    // Without an embedded DAG the AM starts in session mode and waits for DAGs to be submitted
    // later.
    if (dagProto.isEmpty) {
      vargs += ("--" + MR3Constants.MR3_SESSION_MODE_CLI_OPTION)
    }

    vargs.toList
  }

  /**
   * Splits AM container memory into native and non-native parts; for example, 4096 MB of AM
   * memory, a 1024 MB local scheduler maximum and a 0.5 native fraction give 512 MB native and
   * 3584 MB non-native, of which getAmMaxJavaHeapFraction sets the heap share.
   */
  private def getAmLaunchOpts(amResource: Resource): String = {
    // A null command-options setting is treated as an empty string, so the memory options are
    // still added.
    val defaultLaunchOpts = Option(mr3Conf.getAmLaunchCmdOpts).getOrElse("")
    val localMaxMemoryMb = mr3Conf.getAmLocalResourceSchedulerMaxMemoryMb
    val localNativeFraction = mr3Conf.getAmLocalResourceSchedulerNativeFraction
    val nativeMemoryMb = (localMaxMemoryMb * localNativeFraction).toInt
    val nonNativeMemoryMb = amResource.getMemorySize.toInt - nativeMemoryMb
    val maxHeapFraction = mr3Conf.getAmMaxJavaHeapFraction
    val javaHeapMemoryMb = OptionUtils.getFractionHeapMemoryMb(nonNativeMemoryMb, maxHeapFraction).toInt

    val finalLaunchOpts =
      OptionUtils.addDefaultMemoryJavaOpts(defaultLaunchOpts, javaHeapMemoryMb, nativeMemoryMb)

    LOG.info(s"getAmLaunchOpts() returns $finalLaunchOpts")
    finalLaunchOpts
  }

  @throws[IOException]
  private def getAcls: java.util.Map[ApplicationAccessType, String] = {
    // ACLs are built for the short name of the user running the client, who becomes the AM user.
    val amUser = UserGroupInformation.getCurrentUser.getShortUserName
    val aclManager = new ACLManager(amUser, mr3Conf)
    aclManager.toYARNACls
  }

  private def getAppSubmitContext(
      clientName: String,
      appId: ApplicationId,
      amResource: Resource,
      containerLaunchContext: ContainerLaunchContext): ApplicationSubmissionContext = {
    val cancelDelegationTokensOnCompletion = mr3Conf.getCancelDelegationTokenOnCompletion
    val maxAppAttempts = mr3Conf.getAmMaxAppAttempts
    val queueName = mr3Conf.getQueueName

    // The record is created through YARN's record factory, not by a constructor.
    val appSubmitContext = Records.newRecord(classOf[ApplicationSubmissionContext])
    appSubmitContext.setApplicationType(MR3Constants.MR3_APPLICATION_TYPE)
    appSubmitContext.setApplicationName(clientName)
    appSubmitContext.setApplicationId(appId)
    appSubmitContext.setResource(amResource)
    // The queue is set only when configured; otherwise the ResourceManager applies its default
    // queue.
    queueName.foreach { queue =>
      appSubmitContext.setQueue(queue)
    }
    // Controls whether YARN cancels the application's delegation tokens once it finishes.
    appSubmitContext.setCancelTokensWhenComplete(cancelDelegationTokensOnCompletion)
    appSubmitContext.setMaxAppAttempts(maxAppAttempts)
    appSubmitContext.setAMContainerSpec(containerLaunchContext)

    appSubmitContext
  }
}
