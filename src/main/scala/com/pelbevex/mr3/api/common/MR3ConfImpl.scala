/*
 * Holds an immutable string-to-string configuration map and answers typed lookups against it,
 * expanding ${name} references each time a value is read. Every typed getter goes through
 * getOption, which fetches the raw value and hands it to substitute. substitute resolves one
 * reference per round, first from JVM system properties and then from the map itself, up to a
 * fixed depth. Instances never change: add returns a new instance whose map is the old one with
 * the new pairs laid over it. The Hadoop Configuration views copy the raw, unexpanded pairs, and
 * the long tail of named getters each pairs one key constant from MR3Conf with its default.
 */
package com.pelbevex.mr3.api.common

import com.pelbevex.mr3.DAGAPI
import com.pelbevex.mr3.api.util.MR3ConfUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.util.StringUtils

import scala.annotation.tailrec
import scala.collection.immutable.HashMap
import scala.collection.JavaConverters._

/**
 * Backed by the settings map, which nothing in this class modifies after construction; the only
 * cached state is the lazy toHadoopConf.
 */
private
class MR3ConfImpl(private[this] val settings: Map[String, String])
    extends MR3Conf {

  // Rejects null keys and values at construction, which lets substitute read a null from
  // settings.get(...).orNull as "not set" rather than as a stored null. Scala's assert can be
  // elided by a compiler flag, in which case this check does not run.
  assert(settings.forall(kv => kv._1 != null && kv._2 != null))

  /**
   * Adds the pairs in order, so for a repeated key the last pair wins, e.g.
   * Array(("a","1"),("a","2")) gives a -> 2.
   */
  def this(entries: Array[(String, String)]) =
    this(HashMap.empty[String, String] ++ entries)

  /**
   * Same last-pair-wins rule as the array constructor, for any traversable of pairs.
   */
  def this(entries: Traversable[(String, String)]) =
    this(HashMap.empty[String, String] ++ entries)

  import MR3ConfUtils._
  import MR3ConfImpl._

  /**
   * Exposes the raw map with no ${...} expansion, unlike getOption, so callers that need resolved
   * values must use the getters instead.
   */
  override private[mr3]
  def keyValues: Map[String, String] = settings

  /**
   * Expands references on every call and caches nothing, so a system property changed between two
   * reads shows up in the second one. An absent key gives None without calling substitute.
   */
  override def getOption(key: String): Option[String] = {
    settings.get(key).map(substitute(_, 0))
  }

  /**
   * Expands one ${name} reference per call and recurses on the result, so text pulled in from the
   * map is itself expanded in later rounds. Each successful replacement adds one to depth, and
   * reaching MAX_SUBST throws; this stops a cycle such as a = "${a}". The check runs before
   * looking for a reference, so a value that needs exactly 20 replacements also throws, even
   * without a cycle.
   */
  @tailrec
  private
  def substitute(eval: String, depth: Int): String = {
    // Checked first, so the round entered after the 20th replacement fails even if no reference
    // remains in eval.
    if (depth >= MAX_SUBST) {
      throw new IllegalStateException(s"Variable substitution depth too large: $MAX_SUBST $eval")
    }

    // As used here, the returned array holds the index of the first character of the name in its
    // SUB_START_IDX slot and the index just past the name in its SUB_END_IDX slot, with -1 in the
    // start slot when nothing is left to expand.
    val varBounds = findSubVariable(eval)

    // Only the start slot is tested; -1 there ends the recursion.
    if (varBounds(SUB_START_IDX) == -1) {
      // return eval if there is no variable to substitute
      eval
    } else {
      // Takes the bare name, without the surrounding ${ and }.
      val svar = eval.substring(varBounds(SUB_START_IDX), varBounds(SUB_END_IDX))
      val value = {
        /* System.getProperty() may throw SecurityException */
        var v: String = null
        // System properties are tried before the map, so a property set on the JVM command line
        // overrides a stored value under the same key.
        try {
          v = System.getProperty(svar)
        } catch {
          // A refused property read is logged and treated like an unset property, so the lookup
          // falls through to the map.
          case e: SecurityException =>
            MR3Conf.LOG.warn("Unexpected SecurityException in Configuration", e)
        }
        if (v == null)
          // Inserts the map value raw; any references inside it are handled by the next recursive
          // round.
          v = settings.get(svar).orNull
        v
      }

      // An unresolvable name stops expansion without an exception: the current string comes back
      // as it stands, still holding the literal ${name} and whatever follows it.
      if (value == null) {
        // return eval if the variable to substitute cannot be resolved
        eval
      } else {
        // Worked example: eval = "a${x}b" gives name bounds 3 and 4, so dollar = 3 - 2 = 1 and
        // afterRightBrace = 4 + 1 = 5. The new string is "a" + value + "b".
        val dollar = varBounds(SUB_START_IDX) - "${".length
        val afterRightBrace = varBounds(SUB_END_IDX) + "}".length
        val newEval = eval.substring(0, dollar) + value + eval.substring(afterRightBrace)
        // A tail call, verified by @tailrec, so long chains of references do not grow the stack.
        substitute(newEval, depth + 1)
      }
    }
  }

  /**
   * The default applies only when the key is absent; a key stored with an empty value returns the
   * empty string.
   */
  override def get(key: String, defaultValue: String): String =
    getOption(key).getOrElse(defaultValue)

  /**
   * Absent keys read as the empty string rather than null, which is what every default-less string
   * getter below returns for an unset key.
   */
  override def get(key: String): String =
    get(key, "")

  /**
   * Splits the expanded value on commas with Hadoop StringUtils.getStrings. When that returns
   * null, as it does for an empty value, the default is returned rather than null.
   */
  override def getStrings(key: String, defaultValue: Array[String]): Array[String] =
    getOption(key).flatMap(s => Option(StringUtils.getStrings(s))).getOrElse(defaultValue)

  /**
   * An unset key gives an empty array, never null.
   */
  override def getStrings(key: String): Array[String] =
    getStrings(key, Array.empty[String])

  /**
   * Uses Scala's toBoolean, which accepts only "true" or "false" in any case. Any other present
   * value, including "" or "yes", throws IllegalArgumentException instead of falling back to the
   * default.
   */
  override def getBoolean(key: String, defaultValue: Boolean): Boolean =
    getOption(key).map(_.toBoolean).getOrElse(defaultValue)

  /**
   * A present value that is not a plain Int, e.g. "10 " with a trailing space or "3000000000",
   * throws NumberFormatException. Only an absent key yields the default.
   */
  override def getInt(key: String, defaultValue: Int): Int =
    getOption(key).map(_.toInt).getOrElse(defaultValue)

  /**
   * Same rule as getInt, with the wider Long range.
   */
  override def getLong(key: String, defaultValue: Long): Long =
    getOption(key).map(_.toLong).getOrElse(defaultValue)

  /**
   * A present but unparsable value throws NumberFormatException rather than returning the default.
   */
  override def getDouble(key: String, defaultValue: Double): Double =
    getOption(key).map(_.toDouble).getOrElse(defaultValue)

  /**
   * Built once on first access and then shared by every caller, so changes a caller makes to the
   * returned Configuration are seen by later readers of toHadoopConf.
   */
  override lazy val toHadoopConf: Configuration =
    createHadoopConf

  /**
   * Returns a fresh Configuration on each call. Passing false skips Hadoop's default resource
   * files, so the result holds only these pairs. Values are copied raw, leaving any ${...} in them
   * to Configuration's own expansion when read.
   */
  override def createHadoopConf: Configuration = {
    val conf = new Configuration(false)
    for ((k, v) <- settings) conf.set(k, v)
    conf
  }

  /**
   * Pairs on the right of ++ replace existing keys, e.g. a -> 1 plus Seq(("a","2")) gives a -> 2.
   * This instance is left unchanged, and the constructor's assert applies to the merged map.
   */
  override def add(keyValues: Seq[(String, String)]): MR3Conf =
    new MR3ConfImpl(settings ++ keyValues)

  /**
   * Same override rule for pairs from the protocol message; between duplicate keys inside the
   * message, the later entry in the list wins.
   */
  override def add(confProto: DAGAPI.ConfigurationProto): MR3Conf = {
    val keyValues = confProto.getConfKeyValuesList.asScala.toList.map(kv => (kv.getKey, kv.getValue))
    new MR3ConfImpl(settings ++ keyValues)
  }

  import MR3Conf._

  /**
   * Each named getter from here on reads one key constant from MR3Conf with its matching default.
   * Its parsing and failure behaviour is that of the typed reader it calls above.
   */
  override def getRuntime: String =
    get(MR3_RUNTIME, MR3_RUNTIME_DEFAULT)

  override def getMasterMode: String =
    get(MR3_MASTER_MODE, MR3_MASTER_MODE_DEFAULT)

  override def getAmWorkerMode: String =
    get(MR3_AM_WORKER_MODE, MR3_AM_WORKER_MODE_DEFAULT)

  override def getAmStagingDir: String =
    get(MR3_AM_STAGING_DIR, MR3_AM_STAGING_DIR_DEFAULT)

  override def getAmStagingDirCheckOwnershipPermission: Boolean =
    getBoolean(MR3_AM_STAGING_DIR_CHECK_OWNERSHIP_PERMISSION, MR3_AM_STAGING_DIR_CHECK_OWNERSHIP_PERMISSION_DEFAULT)

  /**
   * Unset lib or aux URI keys give an empty array.
   */
  override def getLibUris: Array[String] =
    getStrings(MR3_LIB_URIS)

  override def getAuxUris: Array[String] =
    getStrings(MR3_AUX_URIS)

  /**
   * Returned as Option with no default, so an unset queue name or credentials path is None, while
   * a stored empty value is Some("").
   */
  override def getQueueName: Option[String] =
    getOption(MR3_QUEUE_NAME)

  override def getCredentialsPath: Option[String] =
    getOption(MR3_CREDENTIALS_PATH)

  /**
   * Plain Int reads with no range check here, so zero or negative values pass through unchanged.
   */
  override def getAmResourceMemoryMb: Int =
    getInt(MR3_AM_RESOURCE_MEMORY_MB, MR3_AM_RESOURCE_MEMORY_MB_DEFAULT)

  override def getAmResourceCpuCores: Int =
    getInt(MR3_AM_RESOURCE_CPU_CORES, MR3_AM_RESOURCE_CPU_CORES_DEFAULT)

  override def getAmLaunchCmdOpts: String =
    get(MR3_AM_LAUNCH_CMD_OPTS, MR3_AM_LAUNCH_CMD_OPTS_DEFAULT)

  override def getAmLaunchEnv: String =
    get(MR3_AM_LAUNCH_ENV, MR3_AM_LAUNCH_ENV_DEFAULT)

  override def getAmMaxAppAttempts: Int =
    getInt(MR3_AM_MAX_APP_ATTEMPTS, MR3_AM_MAX_APP_ATTEMPTS_DEFAULT)

  override def getAmLogLevel: String =
    get(MR3_AM_LOG_LEVEL, MR3_AM_LOG_LEVEL_DEFAULT)

  override def getAmLocalWorkingDir: String =
    get(MR3_AM_LOCAL_WORKING_DIR, MR3_AM_LOCAL_WORKING_DIR_DEFAULT)

  override def getAmLocalLogDir: String =
    get(MR3_AM_LOCAL_LOG_DIR, MR3_AM_LOCAL_LOG_DIR_DEFAULT)

  override def getCancelDelegationTokenOnCompletion: Boolean =
    getBoolean(MR3_CANCEL_DELEGATION_TOKENS_ON_COMPLETION, MR3_CANCEL_DELEGATION_TOKENS_ON_COMPLETION_DEFAULT)

  /**
   * Returned without any unit conversion.
   */
  override def getDagStatusPollInterval: Int =
    getInt(MR3_DAG_STATUS_POLLINTERVAL_MS, MR3_DAG_STATUS_POLLINTERVAL_MS_DEFAULT)

  override def getSessionClientTimeout: Int =
    getInt(MR3_SESSION_CLIENT_TIMEOUT_SECS, MR3_SESSION_CLIENT_TIMEOUT_SECS_DEFAULT)

  /**
   * No default constant is passed, so an unset key reads as the empty string.
   */
  override def getClusterAdditionalClasspath: String =
    get(MR3_CLUSTER_ADDITIONAL_CLASSPATH)

  override def getClusterUseHadoopLibs: Boolean =
    getBoolean(MR3_CLUSTER_USE_HADOOP_LIBS, MR3_CLUSTER_USE_HADOOP_LIBS_DEFAULT)

  /**
   * Fractions are returned as parsed, with no check that they lie between 0 and 1.
   */
  override def getAmMaxJavaHeapFraction: Double =
    getDouble(MR3_AM_MAX_JAVA_HEAP_FRACTION, MR3_AM_MAX_JAVA_HEAP_FRACTION_DEFAULT)

  override def getContainerMaxJavaHeapFraction: Double =
    getDouble(MR3_CONTAINER_MAX_JAVA_HEAP_FRACTION, MR3_CONTAINER_MAX_JAVA_HEAP_FRACTION_DEFAULT)

  override def getAsyncLogging: Boolean =
    getBoolean(MR3_ASYNC_LOGGING, MR3_ASYNC_LOGGING_DEFAULT)

  override def getAmSessionMode: Boolean =
    getBoolean(MR3_AM_SESSION_MODE, MR3_AM_SESSION_MODE_DEFAULT)

  override def getAmMaxNumConcurrentDags: Int =
    getInt(MR3_AM_MAX_NUM_CONCURRENT_DAGS, MR3_AM_MAX_NUM_CONCURRENT_DAGS_DEFAULT)

  override def getAmShutdownRightaway: Boolean =
    getBoolean(MR3_AM_SHUTDOWN_RIGHTAWAY, MR3_AM_SHUTDOWN_RIGHTAWAY_DEFAULT)

  override def getAmShutdownSleepMax: Int =
    getInt(MR3_AM_SHUTDOWN_SLEEP_MAX_MS, MR3_AM_SHUTDOWN_SLEEP_MAX_MS_DEFAULT)

  override def getAmMinClusterResourceMemoryMb: Int =
    getInt(MR3_AM_MIN_CLUSTER_RESOURCE_MEMORY_MB, MR3_AM_MIN_CLUSTER_RESOURCE_MEMORY_MB_DEFAULT)

  override def getAmMinClusterResourceCpuCores: Int =
    getInt(MR3_AM_MIN_CLUSTER_RESOURCE_CPU_CORES, MR3_AM_MIN_CLUSTER_RESOURCE_CPU_CORES_DEFAULT)

  override def getAmLocalResourceSchedulerMinMemoryMb: Int =
    getInt(MR3_AM_LOCAL_RESOURCESCHEDULER_MIN_MEMORY_MB, MR3_AM_LOCAL_RESOURCESCHEDULER_MIN_MEMORY_MB_DEFAULT)

  override def getAmLocalResourceSchedulerMaxMemoryMb: Int =
    getInt(MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB, MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB_DEFAULT)

  override def getAmLocalResourceSchedulerCpuCores: Int =
    getInt(MR3_AM_LOCAL_RESOURCESCHEDULER_CPU_CORES, MR3_AM_LOCAL_RESOURCESCHEDULER_CPU_CORES_DEFAULT)

  override def getAmLocalResourceSchedulerNativeFraction: Double =
    getDouble(MR3_AM_LOCAL_RESOURCESCHEDULER_NATIVE_FRACTION, MR3_AM_LOCAL_RESOURCESCHEDULER_NATIVE_FRACTION_DEFAULT)

  override def getAmDeleteLocalWorkingDir: Boolean =
    getBoolean(MR3_AM_DELETE_LOCAL_WORKING_DIR, MR3_AM_DELETE_LOCAL_WORKING_DIR_DEFAULT)

  override def getNodeBlacklistingEnabled: Boolean =
    getBoolean(MR3_AM_NODE_BLACKLISTING_ENABLED, MR3_AM_NODE_BLACKLISTING_ENABLED_DEFAULT)

  /**
   * Percent values are returned as parsed, with no clamping to 0 through 100.
   */
  override def getMaxTaskFailurePercent: Int =
    getInt(MR3_AM_MAX_TASK_FAILURE_PERCENT, MR3_AM_MAX_TASK_FAILURE_PERCENT_DEFAULT)

  override def getMaxSafeResourcePercentBlacklisted: Int =
    getInt(MR3_AM_MAX_SAFE_RESOURCE_PERCENT_BLACKLISTED, MR3_AM_MAX_SAFE_RESOURCE_PERCENT_BLACKLISTED_DEFAULT)

  override def getMinSafeResourcePercentBlacklisted: Int =
    getInt(MR3_AM_MIN_SAFE_RESOURCE_PERCENT_BLACKLISTED, MR3_AM_MIN_SAFE_RESOURCE_PERCENT_BLACKLISTED_DEFAULT)

  override def getSessionDagSubmitTimeout: Int =
    getInt(MR3_SESSION_DAG_SUBMIT_TIMEOUT_SECS, MR3_SESSION_DAG_SUBMIT_TIMEOUT_SECS_DEFAULT)

  override def getDagRecoveryEnabled: Boolean =
    getBoolean(MR3_DAG_RECOVERY_ENABLED, MR3_DAG_RECOVERY_ENABLED_DEFAULT)

  override def getMaxFinishedReportedDags: Int =
    getInt(MR3_AM_MAX_FINISHED_REPORTED_DAGS, MR3_AM_MAX_FINISHED_REPORTED_DAGS_DEFAULT)

  override def getGenerateDagGraphViz: Boolean =
    getBoolean(MR3_AM_GENERATE_DAG_GRAPH_VIZ, MR3_AM_GENERATE_DAG_GRAPH_VIZ_DEFAULT)

  override def getAmPermitCustomUserClass: Boolean =
    getBoolean(MR3_AM_PERMIT_CUSTOM_USER_CLASS, MR3_AM_PERMIT_CUSTOM_USER_CLASS_DEFAULT)

  override def getTaskCommunicatorType: String =
    get(MR3_AM_TASKCOMMUNICATOR_TYPE, MR3_AM_TASKCOMMUNICATOR_TYPE_DEFAULT)

  override def getTaskCommunicatorThreadCount: Int =
    getInt(MR3_AM_TASKCOMMUNICATOR_THREAD_COUNT, MR3_AM_TASKCOMMUNICATOR_THREAD_COUNT_DEFAULT)

  override def getResourceSchedulerMaxRequestsPerTaskScheduler: Int =
    getInt(MR3_AM_RESOURCESCHEDULER_MAX_REQUESTS_PER_TASKSCHEDULER, MR3_AM_RESOURCESCHEDULER_MAX_REQUESTS_PER_TASKSCHEDULER_DEFAULT)

  override def getAmRmHeartbeatInterval: Int =
    getInt(MR3_AM_RM_HEARTBEAT_INTERVAL_MS, MR3_AM_RM_HEARTBEAT_INTERVAL_MS_DEFAULT)

  override def getContainerStopCrossDagReuse: Boolean =
    getBoolean(MR3_CONTAINER_STOP_CROSS_DAG_REUSE, MR3_CONTAINER_STOP_CROSS_DAG_REUSE_DEFAULT)

  override def getContainerResourceSchedulerType: String =
    get(MR3_CONTAINER_RESOURCESCHEDULER_TYPE, MR3_CONTAINER_RESOURCESCHEDULER_TYPE_DEFAULT)

  override def getContainerReuse: Boolean =
    getBoolean(MR3_CONTAINER_REUSE, MR3_CONTAINER_REUSE_DEFAULT)

  override def getContainerCombineTaskAttempts: Boolean =
    getBoolean(MR3_CONTAINER_COMBINE_TASKATTEMPTS, MR3_CONTAINER_COMBINE_TASKATTEMPTS_DEFAULT)

  override def getContainerMixTaskAttempts: Boolean =
    getBoolean(MR3_CONTAINER_MIX_TASKATTEMPTS, MR3_CONTAINER_MIX_TASKATTEMPTS_DEFAULT)

  override def getContainerLaunchCmdOpts: String =
    get(MR3_CONTAINER_LAUNCH_CMD_OPTS, MR3_CONTAINER_LAUNCH_CMD_OPTS_DEFAULT)

  override def getContainerLaunchEnv: String =
    get(MR3_CONTAINER_LAUNCH_ENV, MR3_CONTAINER_LAUNCH_ENV_DEFAULT)

  override def getContainerLogLevel: String =
    get(MR3_CONTAINER_LOG_LEVEL, MR3_CONTAINER_LOG_LEVEL_DEFAULT)

  override def getContainerKillPolicy: String =
    get(MR3_CONTAINER_KILL_POLICY, MR3_CONTAINER_KILL_POLICY_DEFAULT)

  override def getDagQueueScheme: String =
    get(MR3_DAG_QUEUE_SCHEME, MR3_DAG_QUEUE_SCHEME_DEFAULT)

  override def getTaskAttemptQueueScheme: String =
    get(MR3_TASKATTEMPT_QUEUE_SCHEME, MR3_TASKATTEMPT_QUEUE_SCHEME_DEFAULT)

  override def getConvertContainerAddressToHostName: Boolean =
    getBoolean(MR3_CONVERT_CONTAINER_ADDRESS_TO_HOST_NAME, MR3_CONVERT_CONTAINER_ADDRESS_TO_HOST_NAME_DEFAULT)

  override def getDagPriorityScheme: String =
    get(MR3_DAG_PRIORITY_SCHEME, MR3_DAG_PRIORITY_SCHEME_DEFAULT)

  override def getVertexPriorityScheme: String =
    get(MR3_VERTEX_PRIORITY_SCHEME, MR3_VERTEX_PRIORITY_SCHEME_DEFAULT)

  override def getTaskMaxFailedAttempts: Int =
    getInt(MR3_AM_TASK_MAX_FAILED_ATTEMPTS, MR3_AM_TASK_MAX_FAILED_ATTEMPTS_DEFAULT)

  override def getTaskRetryOnFatalError: Boolean =
    getBoolean(MR3_AM_TASK_RETRY_ON_FATAL_ERROR, MR3_AM_TASK_RETRY_ON_FATAL_ERROR_DEFAULT)

  override def getTaskConcurrentRunThresholdPercent: Int =
    getInt(MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT, MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT_DEFAULT)

  override def getTaskConcurrentRunMinThreshold: Int =
    getInt(MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS, MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS_DEFAULT)

  override def getTaskConcurrentRunMultiplier: Double =
    getDouble(MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER, MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER_DEFAULT)

  override def getNotifyDestinationVertexComplete: Boolean =
    getBoolean(MR3_AM_NOTIFY_DESTINATION_VERTEX_COMPLETE, MR3_AM_NOTIFY_DESTINATION_VERTEX_COMPLETE_DEFAULT)

  override def getCommitAllOutputsOnDagSuccess: Boolean =
    getBoolean(MR3_AM_COMMIT_ALL_OUTPUTS_ON_DAG_SUCCESS, MR3_AM_COMMIT_ALL_OUTPUTS_ON_DAG_SUCCESS_DEFAULT)

  override def getAmClientThreadCount: Int =
    getInt(MR3_AM_CLIENT_THREAD_COUNT, MR3_AM_CLIENT_THREAD_COUNT_DEFAULT)

  override def getHeartbeatTaskTimeout: Int =
    getInt(MR3_HEARTBEAT_TASK_TIMEOUT_MS, MR3_HEARTBEAT_TASK_TIMEOUT_MS_DEFAULT)

  override def getHeartbeatContainerTimeout: Int =
    getInt(MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS, MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS_DEFAULT)

  override def getTaskHeartbeatTimeoutCheck: Int =
    getInt(MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS, MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT)

  override def getContainerHeartbeatTimeoutCheck: Int =
    getInt(MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS, MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT)

  override def getContainerIdleTimeout: Int =
    getInt(MR3_CONTAINER_IDLE_TIMEOUT_MS, MR3_CONTAINER_IDLE_TIMEOUT_MS_DEFAULT)

  override def getMemoryUsageCheckScheme: String =
    get(MR3_MEMORY_USAGE_CHECK_SCHEME, MR3_MEMORY_USAGE_CHECK_SCHEME_DEFAULT)

  override def getMemoryUsageCheckWindowLength: Int =
    getInt(MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS, MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS_DEFAULT)

  override def getCheckMemoryUsageEventInterval: Int =
    getInt(MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS, MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS_DEFAULT)

  override def getEnableAutoScaling: Boolean =
    getBoolean(MR3_ENABLE_AUTO_SCALING, MR3_ENABLE_AUTO_SCALING_DEFAULT)

  override def getAutoScaleOutThresholdPercent: Int =
    getInt(MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT, MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT_DEFAULT)

  override def getAutoScaleInThresholdPercent: Int =
    getInt(MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT, MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT_DEFAULT)

  override def getAutoScaleOutGracePeriod: Int =
    getInt(MR3_AUTO_SCALE_OUT_GRACE_PERIOD_SECS, MR3_AUTO_SCALE_OUT_GRACE_PERIOD_SECS_DEFAULT)

  override def getAutoScaleInDelayAfterScaleOut: Int =
    getInt(MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS, MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS_DEFAULT)

  override def getAutoScaleInGracePeriod: Int =
    getInt(MR3_AUTO_SCALE_IN_GRACE_PERIOD_SECS, MR3_AUTO_SCALE_IN_GRACE_PERIOD_SECS_DEFAULT)

  override def getAutoScaleInWaitDagFinished: Boolean =
    getBoolean(MR3_AUTO_SCALE_IN_WAIT_DAG_FINISHED, MR3_AUTO_SCALE_IN_WAIT_DAG_FINISHED_DEFAULT)

  override def getAutoScaleOutNumIncrementContainers: Int =
    getInt(MR3_AUTO_SCALE_OUT_NUM_INCREMENT_CONTAINERS, MR3_AUTO_SCALE_OUT_NUM_INCREMENT_CONTAINERS_DEFAULT)

  override def getAutoScaleInNumDecrementHosts: Int =
    getInt(MR3_AUTO_SCALE_IN_NUM_DECREMENT_HOSTS, MR3_AUTO_SCALE_IN_NUM_DECREMENT_HOSTS_DEFAULT)

  override def getAutoScaleInMinHosts: Int =
    getInt(MR3_AUTO_SCALE_IN_MIN_HOSTS, MR3_AUTO_SCALE_IN_MIN_HOSTS_DEFAULT)

  override def getContainerUseAmCredentialsForDaemon: Boolean =
    getBoolean(MR3_CONTAINER_USE_AM_CREDENTIALS_FOR_DAEMON, MR3_CONTAINER_USE_AM_CREDENTIALS_FOR_DAEMON_DEFAULT)

  override def getContainerGetCommandInterval: Int =
    getInt(MR3_CONTAINER_GET_COMMAND_INTERVAL_MS, MR3_CONTAINER_GET_COMMAND_INTERVAL_MS_DEFAULT)

  override def getContainerBusyWaitInterval: Int =
    getInt(MR3_CONTAINER_BUSY_WAIT_INTERVAL_MS, MR3_CONTAINER_BUSY_WAIT_INTERVAL_MS_DEFAULT)

  override def getTaskAmHeartbeatInterval: Int =
    getInt(MR3_TASK_AM_HEARTBEAT_INTERVAL_MS, MR3_TASK_AM_HEARTBEAT_INTERVAL_MS_DEFAULT)

  override def getTaskAmHeartbeatDurationInterval: Int =
    getInt(MR3_TASK_AM_HEARTBEAT_DURATION_INTERVAL_MS, MR3_TASK_AM_HEARTBEAT_DURATION_INTERVAL_MS_DEFAULT)

  override def getTaskAmHeartbeatCounterInterval: Int =
    getInt(MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS, MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS_DEFAULT)

  override def getTaskMaxEventsPerHeartbeat: Int =
    getInt(MR3_TASK_MAX_EVENTS_PER_HEARTBEAT, MR3_TASK_MAX_EVENTS_PER_HEARTBEAT_DEFAULT)

  /**
   * The return type is inferred as Int from getInt.
   */
  override def getContainerThreadKeepAliveTime =
    getInt(MR3_CONTAINER_THREAD_KEEP_ALIVE_TIME_MS, MR3_CONTAINER_THREAD_KEEP_ALIVE_TIME_MS_DEFAULT)

  override def getContainerUseTerminationChecker: Boolean =
    getBoolean(MR3_CONTAINER_USE_TERMINATION_CHECKER, MR3_CONTAINER_USE_TERMINATION_CHECKER_DEFAULT)

  override def getContainerTerminateOnFatalError: Boolean =
    getBoolean(MR3_CONTAINER_TERMINATE_ON_FATAL_ERROR, MR3_CONTAINER_TERMINATE_ON_FATAL_ERROR_DEFAULT)

  override def getContainerTerminationCheckerTimeout: Int =
    getInt(MR3_CONTAINER_TERMINATION_CHECKER_TIMEOUT_MS, MR3_CONTAINER_TERMINATION_CHECKER_TIMEOUT_MS_DEFAULT)

  override def getContainerElasticExecutionMemoryThresholdPercent: Int =
    getInt(MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_THRESHOLD_PERCENT, MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_THRESHOLD_PERCENT_DEFAULT)

  override def getContainerElasticExecutionMemoryCommitRatio: Double =
    getDouble(MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_COMMIT_RATIO, MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_COMMIT_RATIO_DEFAULT)

  override def getContainerTaskFailureNumSleeps: Int =
    getInt(MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS, MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS_DEFAULT)

  override def getK8sApiServerUrl: String =
    get(MR3_KUBERNETES_API_SERVER_URL, MR3_KUBERNETES_API_SERVER_URL_DEFAULT)

  override def getK8sNamespace: String =
    get(MR3_KUBERNETES_NAMESPACE, MR3_KUBERNETES_NAMESPACE_DEFAULT)

  override def getK8sServiceAccountTokenPath: String =
    get(MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH, MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH_DEFAULT)

  override def getK8sServiceAccountCaCertPath: String =
    get(MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH, MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH_DEFAULT)

  override def getK8sNodesPollingInterval: Int =
    getInt(MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS, MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS_DEFAULT)

  override def getK8sPodsPollingInterval: Int =
    getInt(MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS, MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS_DEFAULT)

  override def getK8sPodCreationTimeout: Int =
    getInt(MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS, MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS_DEFAULT)

  override def getK8sPodImagePullPolicy: String =
    get(MR3_KUBERNETES_POD_IMAGE_PULL_POLICY, MR3_KUBERNETES_POD_IMAGE_PULL_POLICY_DEFAULT)

  /**
   * This getter, and each getter below that passes no default, returns the empty string when its
   * key is unset.
   */
  override def getK8sPodImagePullSecrets: String =
    get(MR3_KUBERNETES_POD_IMAGE_PULL_SECRETS)

  override def getK8sPodMasterServiceAccount: String =
    get(MR3_KUBERNETES_POD_MASTER_SERVICE_ACCOUNT)

  override def getK8sPodMasterImage: String =
    get(MR3_KUBERNETES_POD_MASTER_IMAGE)

  override def getK8sPodMasterUser: String =
    get(MR3_KUBERNETES_POD_MASTER_USER)

  override def getK8sPodMasterEmptyDirs: String =
    get(MR3_KUBERNETES_POD_MASTER_EMPTYDIRS)

  override def getK8sPodMasterHostPaths: String =
    get(MR3_KUBERNETES_POD_MASTER_HOSTPATHS)

  override def getK8sPodMasterNodeSelector: String =
    get(MR3_KUBERNETES_POD_MASTER_NODE_SELECTOR)

  override def getK8sMasterWorkingDir: String =
    get(MR3_KUBERNETES_MASTER_WORKING_DIR)

  override def getK8sMasterPersistentVolumeClaimMounts: String =
    get(MR3_KUBERNETES_MASTER_PERSISTENTVOUMECLAIM_MOUNTS)

  override def getK8sMasterCommand: String =
    get(MR3_KUBERNETES_MASTER_COMMAND, MR3_KUBERNETES_MASTER_COMMAND_DEFAULT)

  override def getK8sMasterPodAffinityMatchLabel: String =
    get(MR3_KUBERNETES_MASTER_POD_AFFINITY_MATCH_LABEL)

  override def getK8sPodWorkerImage: String =
    get(MR3_KUBERNETES_POD_WORKER_IMAGE)

  override def getK8sPodWorkerUser: String =
    get(MR3_KUBERNETES_POD_WORKER_USER)

  override def getK8sPodWorkerEmptyDirs: String =
    get(MR3_KUBERNETES_POD_WORKER_EMPTYDIRS)

  override def getK8sPodWorkerHostPaths: String =
    get(MR3_KUBERNETES_POD_WORKER_HOSTPATHS)

  override def getK8sPodWorkerNodeSelector: String =
    get(MR3_KUBERNETES_POD_WORKER_NODE_SELECTOR)

  override def getK8sPodWorkerSecurityContextSysctls: String =
    get(MR3_KUBERNETES_POD_WORKER_SECURITY_CONTEXT_SYSCTLS)

  override def getK8sPodWorkerInitContainerImage: String =
    get(MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_IMAGE)

  override def getK8sWorkerWorkingDir: String =
    get(MR3_KUBERNETES_WORKER_WORKING_DIR)

  override def getK8sJavaIoTmpDir: String =
    get(MR3_KUBERNETES_JAVA_IO_TMP_DIR, MR3_KUBERNETES_JAVA_IO_TMP_DIR_DEFAULT)

  override def getK8sWorkerPersistentVolumeClaimMounts: String =
    get(MR3_KUBERNETES_WORKER_PERSISTENTVOUMECLAIM_MOUNTS)

  override def getK8sWorkerCommand: String =
    get(MR3_KUBERNETES_WORKER_COMMAND, MR3_KUBERNETES_WORKER_COMMAND_DEFAULT)

  override def getK8sWorkerTotalMaxMemoryGb: Int =
    getInt(MR3_KUBERNETES_WORKER_TOTAL_MAX_MEMORY_GB, MR3_KUBERNETES_WORKER_TOTAL_MAX_MEMORY_GB_DEFAULT)

  override def getK8sWorkerTotalMaxCpuCores: Int =
    getInt(MR3_KUBERNETES_WORKER_TOTAL_MAX_CPU_CORES, MR3_KUBERNETES_WORKER_TOTAL_MAX_CPU_CORES_DEFAULT)

  /**
   * Multipliers are returned as parsed Doubles, with no lower or upper bound applied.
   */
  override def getK8sPodCpuCoresMaxMultiplier: Double =
    getDouble(MR3_KUBERNETES_POD_CPU_CORES_MAX_MULTIPLER, MR3_KUBERNETES_POD_CPU_CORES_MAX_MULTIPLER_DEFAULT)

  override def getK8sPodMemoryMaxMultiplier: Double =
    getDouble(MR3_KUBERNETES_POD_MEMORY_MAX_MULTIPLER, MR3_KUBERNETES_POD_MEMORY_MAX_MULTIPLER_DEFAULT)

  override def getK8sShuffleHandlerProcessMemoryMb: Int =
    getInt(MR3_KUBERNETES_SHUFFLEHANDLER_PROCESS_MEMORY_MB, MR3_KUBERNETES_SHUFFLEHANDLER_PROCESS_MEMORY_MB_DEFAULT)

  override def getK8sConfDirConfigMap: String =
    get(MR3_KUBERNETES_CONF_DIR_CONFIGMAP)

  override def getK8sConfDirMountDir: String =
    get(MR3_KUBERNETES_CONF_DIR_MOUNT_DIR)

  override def getK8sKeytabSecret: String =
    get(MR3_KUBERNETES_KEYTAB_SECRET)

  override def getK8sKeytabMountDir: String =
    get(MR3_KUBERNETES_KEYTAB_MOUNT_DIR)

  override def getK8sKeytabMountFile: String =
    get(MR3_KUBERNETES_KEYTAB_MOUNT_FILE)

  /**
   * Like every Boolean getter, a present value other than true or false throws instead of using
   * the default.
   */
  override def getK8sMountKeytabSecret: Boolean =
    getBoolean(MR3_KUBERNETES_MOUNT_KEYTAB_SECRET, MR3_KUBERNETES_MOUNT_KEYTAB_SECRET_DEFAULT)

  override def getK8sHostAliases: String =
    get(MR3_KUBERNETES_HOST_ALIASES)

  override def getK8sShuffleProcessPorts: String =
    get(MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS, MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS_DEFAULT)

  override def getK8sReadinessProbeInitialDelay: Int =
    getInt(MR3_KUBERNETES_READINESS_PROBE_INITIAL_DELAY_SECS, MR3_KUBERNETES_READINESS_PROBE_INITIAL_DELAY_SECS_DEFAULT)

  override def getK8sReadinessProbePeriod: Int =
    getInt(MR3_KUBERNETES_READINESS_PROBE_PERIOD_SECS, MR3_KUBERNETES_READINESS_PROBE_PERIOD_SECS_DEFAULT)

  override def getK8sLivenessProbeInitialDelay: Int =
    getInt(MR3_KUBERNETES_LIVENESS_PROBE_INITIAL_DELAY_SECS, MR3_KUBERNETES_LIVENESS_PROBE_INITIAL_DELAY_SECS_DEFAULT)

  override def getK8sLivenessProbePeriod: Int =
    getInt(MR3_KUBERNETES_LIVENESS_PROBE_PERIOD_SECS, MR3_KUBERNETES_LIVENESS_PROBE_PERIOD_SECS_DEFAULT)

  override def getK8sMasterLocalDirPersistentVolumes: String =
    get(MR3_KUBERNETES_MASTER_LOCAL_DIR_PERSISTENTVOLUMES)

  override def getK8sWorkerLocalDirPersistentVolumes: String =
    get(MR3_KUBERNETES_WORKER_LOCAL_DIR_PERSISTENTVOLUMES)

  override def getK8sLocalDirPersistentVolumeStorageClass: String =
    get(MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGECLASS)

  override def getK8sLocalDirPersistentVolumeStorage: String =
    get(MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGE)

  override def getAmAclsEnabled: Boolean =
    getBoolean(MR3_AM_ACLS_ENABLED, MR3_AM_ACLS_ENABLED_DEFAULT)

  override def getPrincipal: String =
    get(MR3_PRINCIPAL, MR3_PRINCIPAL_DEFAULT)

  override def getKeytab: String =
    get(MR3_KEYTAB, MR3_KEYTAB_DEFAULT)

  override def getTokenRenewalFraction: Double =
    getDouble(MR3_TOKEN_RENEWAL_FRACTION, MR3_TOKEN_RENEWAL_FRACTION_DEFAULT)

  /**
   * The only named getter that reads a Long.
   */
  override def getTokenRenewalRetryInterval: Long =
    getLong(MR3_TOKEN_RENEWAL_RETRY_INTERVAL_MS, MR3_TOKEN_RENEWAL_RETRY_INTERVAL_MS_DEFAULT)

  override def getTokenRenewalNumCredentialsFile: Int =
    getInt(MR3_TOKEN_RENEWAL_NUM_CREDENTIALS_FILES, MR3_TOKEN_RENEWAL_NUM_CREDENTIALS_FILES_DEFAULT)

  override def getTokenRenewalHdfsEnabled: Boolean =
    getBoolean(MR3_TOKEN_RENEWAL_HDFS_ENABLED, MR3_TOKEN_RENEWAL_HDFS_ENABLED_DEFAULT)

  override def getTokenRenewalHiveEnabled: Boolean =
    getBoolean(MR3_TOKEN_RENEWAL_HIVE_ENABLED, MR3_TOKEN_RENEWAL_HIVE_ENABLED_DEFAULT)

  override def getAmTokenRenewalPaths: String =
    get(MR3_AM_TOKEN_RENEWAL_PATHS)

  override def getTokenRenewalPassCredentialsViaMemory: Boolean =
    getBoolean(MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY, MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY_DEFAULT)

  /**
   * The three history-logging flags are read independently; none of them depends on the others
   * here.
   */
  override def getAppHistoryLoggingEnabled: Boolean =
    getBoolean(MR3_APP_HISTORY_LOGGING_ENABLED, MR3_APP_HISTORY_LOGGING_ENABLED_DEFAULT)

  override def getDagHistoryLoggingEnabled: Boolean =
    getBoolean(MR3_DAG_HISTORY_LOGGING_ENABLED, MR3_DAG_HISTORY_LOGGING_ENABLED_DEFAULT)

  override def getTaskHistoryLoggingEnabled: Boolean =
    getBoolean(MR3_TASK_HISTORY_LOGGING_ENABLED, MR3_TASK_HISTORY_LOGGING_ENABLED_DEFAULT)
}

/**
 * Constants used by substitute: the depth limit and the two slots of the bounds array.
 */
private[common]
object MR3ConfImpl {

  /**
   * At most 20 replacements per lookup. After the 20th successful one, the next round throws
   * IllegalStateException.
   */
  val MAX_SUBST = 20
  val SUB_START_IDX = 0
  /**
   * Places the end slot right after the start slot, so bounds(0) is where the name starts and
   * bounds(1) is just past its end.
   */
  val SUB_END_IDX = SUB_START_IDX + 1
}
