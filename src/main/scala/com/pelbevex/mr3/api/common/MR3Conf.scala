/*
 * Names every MR3 configuration setting and gives its default value. The companion object pairs
 * each key string with a `_DEFAULT` constant where a default exists, and the trait declares one
 * typed accessor per setting plus generic lookups by key. Implementations answer a getter by
 * reading the key and falling back to the matching constant. The object's vals are set in source
 * order the first time MR3Conf is touched. At that point four asserts check orderings between
 * default timeouts, so an edit that breaks one fails at class initialisation. Only
 * `getTokenRenewalEnabled` and `getHistoryLoggingEnabled` have bodies here, each OR-ing two other
 * getters.
 */
package com.pelbevex.mr3.api.common

import com.pelbevex.mr3.DAGAPI
import org.apache.hadoop.conf._
import org.slf4j.LoggerFactory

/**
 * The object's body runs top to bottom on first access, and Scala allows forward references here.
 * If a `_DEFAULT` val were moved below an assert that reads it, the assert would see the Int
 * default 0 and not the intended value. For example, `120000 < 0` would fail and throw on first
 * use of any member.
 */
object MR3Conf {
  /**
   * The logger name is "common." plus the runtime simple name of this object's class. For a Scala
   * object that class is `MR3Conf$`, so the name becomes "common.MR3Conf$".
   */
  val LOG = Logger(LoggerFactory.getLogger("common." + this.getClass.getSimpleName))

  val MR3_RUNTIME = "mr3.runtime"
  /**
   * The default is taken from MR3Constants, so changing that constant also changes the runtime
   * chosen when the key is absent.
   */
  val MR3_RUNTIME_DEFAULT = MR3Constants.MR3_RUNTIME_TEZ

  val MR3_MASTER_MODE = "mr3.master.mode"

  /**
   * Like the runtime, the master mode default comes from MR3Constants rather than a literal string
   * here.
   */
  val MR3_MASTER_MODE_DEFAULT = MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD

  val MR3_AM_STAGING_DIR = "mr3.am.staging-dir"
  /**
   * The path is concatenated once, at object initialisation, from the JVM property `user.name`.
   * For user u it is "/tmp/u/mr3/staging". If the property is null, Java string concatenation
   * inserts the text "null".
   */
  val MR3_AM_STAGING_DIR_DEFAULT = "/tmp/" + System.getProperty("user.name") + "/mr3/staging"

  /**
   * The key is spelled `staging.dir` with a dot, while the directory key above uses `staging-dir`.
   * Settings must use each exact string.
   */
  val MR3_AM_STAGING_DIR_CHECK_OWNERSHIP_PERMISSION = "mr3.am.staging.dir.check.ownership.permission"
  val MR3_AM_STAGING_DIR_CHECK_OWNERSHIP_PERMISSION_DEFAULT = true

  /**
   * These two keys and `mr3.queue.name` and `mr3.credentials.path` have no default constant. The
   * trait exposes the URIs as `Array[String]` and the other two as `Option[String]`, so absence
   * can be told apart from a value.
   */
  val MR3_LIB_URIS = "mr3.lib.uris"
  val MR3_AUX_URIS = "mr3.aux.uris"

  val MR3_QUEUE_NAME = "mr3.queue.name"
  val MR3_CREDENTIALS_PATH = "mr3.credentials.path"

  val MR3_AM_RESOURCE_MEMORY_MB = "mr3.am.resource.memory.mb"
  /**
   * Memory is in megabytes as an Int, so 4096 is 4 GB. The CPU default below is a whole core
   * count.
   */
  val MR3_AM_RESOURCE_MEMORY_MB_DEFAULT = 4096
  val MR3_AM_RESOURCE_CPU_CORES = "mr3.am.resource.cpu.cores"
  val MR3_AM_RESOURCE_CPU_CORES_DEFAULT = 1
  val MR3_AM_LAUNCH_CMD_OPTS = "mr3.am.launch.cmd-opts"

  /**
   * Each fragment begins with a space, so the concatenation gives one space-separated JVM option
   * string starting with "-server". The container default later in the file is a separate but
   * identical string, so editing one leaves the other unchanged.
   */
  val MR3_AM_LAUNCH_CMD_OPTS_DEFAULT: String = "-server" +
    " -Djava.net.preferIPv4Stack=true" +
    " -Dhadoop.metrics.log.level=WARN" +
    " -XX:+PrintGCDetails" +
    " -verbose:gc" +
    " -XX:+PrintGCTimeStamps" +
    " -XX:+UseNUMA" +
    " -XX:+UseParallelGC"

  val MR3_AM_LAUNCH_ENV = "mr3.am.launch.env"
  /**
   * This is a plain Scala string with no `s` interpolator, so `$LD_LIBRARY_PATH` and
   * `$HADOOP_HOME` stay as literal text here and are not expanded when this object is initialised.
   */
  val MR3_AM_LAUNCH_ENV_DEFAULT = "LD_LIBRARY_PATH=$LD_LIBRARY_PATH:$HADOOP_HOME/lib/native/"

  val MR3_AM_MAX_APP_ATTEMPTS = "mr3.am.max.app.attempts"
  /**
   * An Int count of application attempts. The AM log level below is a level name held as a String.
   */
  val MR3_AM_MAX_APP_ATTEMPTS_DEFAULT = 2
  val MR3_AM_LOG_LEVEL = "mr3.am.log.level"
  val MR3_AM_LOG_LEVEL_DEFAULT = "INFO"

  val MR3_AM_LOCAL_WORKING_DIR = "mr3.am.local.working-dir"
  /**
   * It is built the same way as the staging default, so user u gets "/tmp/u/mr3/working-dir". The
   * log directory below follows the same pattern with "log-dir".
   */
  val MR3_AM_LOCAL_WORKING_DIR_DEFAULT = "/tmp/" + System.getProperty("user.name") + "/mr3/working-dir"

  val MR3_AM_LOCAL_LOG_DIR = "mr3.am.local.log-dir"
  val MR3_AM_LOCAL_LOG_DIR_DEFAULT = "/tmp/" + System.getProperty("user.name") + "/mr3/log-dir"

  val MR3_CANCEL_DELEGATION_TOKENS_ON_COMPLETION = "mr3.cancel.delegation.tokens.on.completion"
  /**
   * Boolean defaults such as this one are plain `true`/`false`, and the matching trait getters
   * return Boolean.
   */
  val MR3_CANCEL_DELEGATION_TOKENS_ON_COMPLETION_DEFAULT = true

  val MR3_DAG_STATUS_POLLINTERVAL_MS = "mr3.dag.status.pollinterval.ms"
  /**
   * Milliseconds, so 1000 polls once per second.
   */
  val MR3_DAG_STATUS_POLLINTERVAL_MS_DEFAULT = 1000

  val MR3_SESSION_CLIENT_TIMEOUT_SECS = "mr3.session.client.timeout.secs"
  /**
   * Seconds, not milliseconds: 120 means two minutes.
   */
  val MR3_SESSION_CLIENT_TIMEOUT_SECS_DEFAULT = 120

  /**
   * No default constant exists, and `getClusterAdditionalClasspath` returns a plain String.
   */
  val MR3_CLUSTER_ADDITIONAL_CLASSPATH = "mr3.cluster.additional.classpath"

  val MR3_CLUSTER_USE_HADOOP_LIBS = "mr3.cluster.use.hadoop-libs"
  val MR3_CLUSTER_USE_HADOOP_LIBS_DEFAULT = false

  val MR3_AM_MAX_JAVA_HEAP_FRACTION = "mr3.am.max.java.heap.fraction"
  /**
   * The `d` suffix makes these Double literals, matching the Double getters for the AM and
   * container heap fractions.
   */
  val MR3_AM_MAX_JAVA_HEAP_FRACTION_DEFAULT = 0.8d

  val MR3_CONTAINER_MAX_JAVA_HEAP_FRACTION = "mr3.container.max.java.heap.fraction"
  val MR3_CONTAINER_MAX_JAVA_HEAP_FRACTION_DEFAULT = 0.8d

  val MR3_ASYNC_LOGGING = "mr3.async.logging"
  val MR3_ASYNC_LOGGING_DEFAULT = true

  val MR3_AM_WORKER_MODE = "mr3.am.worker.mode"
  /**
   * This default is also delegated to MR3Constants.
   */
  val MR3_AM_WORKER_MODE_DEFAULT = MR3Constants.MR3_WORKER_MODE_LOCAL

  /* session mode configuration */

  val MR3_AM_SESSION_MODE = "mr3.am.session.mode"
  /**
   * Session-mode settings start here. Session mode is off by default.
   */
  val MR3_AM_SESSION_MODE_DEFAULT = false

  val MR3_AM_MAX_NUM_CONCURRENT_DAGS = "mr3.am.max.num.concurrent.dags"
  /**
   * An Int cap on DAGs run at once in session mode, 128 by default.
   */
  val MR3_AM_MAX_NUM_CONCURRENT_DAGS_DEFAULT = 128

  val MR3_AM_SHUTDOWN_RIGHTAWAY = "mr3.am.shutdown.rightaway"
  val MR3_AM_SHUTDOWN_RIGHTAWAY_DEFAULT = true

  val MR3_AM_SHUTDOWN_SLEEP_MAX_MS = "mr3.am.shutdown.sleep.max.ms"
  /**
   * Milliseconds, so 5000 is five seconds.
   */
  val MR3_AM_SHUTDOWN_SLEEP_MAX_MS_DEFAULT = 5000

  val MR3_AM_MIN_CLUSTER_RESOURCE_MEMORY_MB = "mr3.am.min.cluster.resource.memory.mb"
  /**
   * 40960 MB is 40 GB. Paired with the 160-core default below, these are the minimum cluster
   * resources the AM is configured with.
   */
  val MR3_AM_MIN_CLUSTER_RESOURCE_MEMORY_MB_DEFAULT = 40960
  val MR3_AM_MIN_CLUSTER_RESOURCE_CPU_CORES = "mr3.am.min.cluster.resource.cpu.cores"
  val MR3_AM_MIN_CLUSTER_RESOURCE_CPU_CORES_DEFAULT = 160

  val MR3_AM_LOCAL_RESOURCESCHEDULER_MIN_MEMORY_MB = "mr3.am.local.resourcescheduler.min.memory.mb"
  /**
   * Bounds for the local resource scheduler in MB: a minimum of 256 and a maximum of 4096. It also
   * has a default of 16 cores.
   */
  val MR3_AM_LOCAL_RESOURCESCHEDULER_MIN_MEMORY_MB_DEFAULT = 256
  val MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB = "mr3.am.local.resourcescheduler.max.memory.mb"
  val MR3_AM_LOCAL_RESOURCESCHEDULER_MAX_MEMORY_MB_DEFAULT = 4096
  /**
   * The constant name has no MAX, but the key text is
   * `mr3.am.local.resourcescheduler.max.cpu.cores`. Configuration files must use the key text.
   */
  val MR3_AM_LOCAL_RESOURCESCHEDULER_CPU_CORES = "mr3.am.local.resourcescheduler.max.cpu.cores"
  val MR3_AM_LOCAL_RESOURCESCHEDULER_CPU_CORES_DEFAULT = 16
  val MR3_AM_LOCAL_RESOURCESCHEDULER_NATIVE_FRACTION = "mr3.am.local.resourcescheduler.native.fraction"
  /**
   * A Double fraction whose default is 0.0d.
   */
  val MR3_AM_LOCAL_RESOURCESCHEDULER_NATIVE_FRACTION_DEFAULT = 0.0d
  val MR3_AM_DELETE_LOCAL_WORKING_DIR = "mr3.am.delete.local.working-dir"
  /**
   * Working-directory deletion is on by default.
   */
  val MR3_AM_DELETE_LOCAL_WORKING_DIR_DEFAULT = true

  val MR3_AM_TASKCOMMUNICATOR_TYPE = "mr3.am.taskcommunicator.type"
  /**
   * The task communicator type is chosen by a MR3Constants value. The thread count below defaults
   * to 30.
   */
  val MR3_AM_TASKCOMMUNICATOR_TYPE_DEFAULT = MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOBUF

  val MR3_AM_TASKCOMMUNICATOR_THREAD_COUNT = "mr3.am.taskcommunicator.thread.count"
  val MR3_AM_TASKCOMMUNICATOR_THREAD_COUNT_DEFAULT = 30

  val MR3_AM_RESOURCESCHEDULER_MAX_REQUESTS_PER_TASKSCHEDULER = "mr3.am.resourcescheduler.max.requests.per.taskscheduler"
  /**
   * An Int cap of 10 requests per task scheduler.
   */
  val MR3_AM_RESOURCESCHEDULER_MAX_REQUESTS_PER_TASKSCHEDULER_DEFAULT = 10

  val MR3_AM_RM_HEARTBEAT_INTERVAL_MS = "mr3.am.rm.heartbeat.interval.ms"
  /**
   * Milliseconds, so 1000 is one second between heartbeats.
   */
  val MR3_AM_RM_HEARTBEAT_INTERVAL_MS_DEFAULT = 1000

  val MR3_CONTAINER_STOP_CROSS_DAG_REUSE = "mr3.container.stop.cross.dag.reuse"
  /**
   * Cross-DAG reuse stopping is on by default, while container reuse itself, defined below, is off
   * by default.
   */
  val MR3_CONTAINER_STOP_CROSS_DAG_REUSE_DEFAULT = true

  val MR3_CONTAINER_RESOURCESCHEDULER_TYPE = "mr3.container.resourcescheduler.type"
  /**
   * The resource scheduler type defaults to the local scheduler constant from MR3Constants.
   */
  val MR3_CONTAINER_RESOURCESCHEDULER_TYPE_DEFAULT = MR3Constants.MR3_RESOURCESCHEDULER_LOCAL

  val MR3_CONTAINER_REUSE = "mr3.container.reuse"
  val MR3_CONTAINER_REUSE_DEFAULT = false

  val MR3_CONTAINER_COMBINE_TASKATTEMPTS = "mr3.container.combine.taskattempts"
  /**
   * Combining task attempts is off by default, and mixing them is on.
   */
  val MR3_CONTAINER_COMBINE_TASKATTEMPTS_DEFAULT = false

  val MR3_CONTAINER_MIX_TASKATTEMPTS = "mr3.container.mix.taskattempts"
  val MR3_CONTAINER_MIX_TASKATTEMPTS_DEFAULT = true

  val MR3_CONTAINER_LAUNCH_CMD_OPTS = "mr3.container.launch.cmd-opts"

  /**
   * This is byte-for-byte the same option list as the AM default but defined separately. Keep both
   * in step if the same JVM flags are wanted on both sides.
   */
  val MR3_CONTAINER_LAUNCH_CMD_OPTS_DEFAULT: String = "-server" +
    " -Djava.net.preferIPv4Stack=true" +
    " -Dhadoop.metrics.log.level=WARN" +
    " -XX:+PrintGCDetails" +
    " -verbose:gc" +
    " -XX:+PrintGCTimeStamps" +
    " -XX:+UseNUMA" +
    " -XX:+UseParallelGC"

  val MR3_CONTAINER_LAUNCH_ENV = "mr3.container.launch.env"
  /**
   * As with the AM environment, `$` references stay literal text in this uninterpolated string.
   */
  val MR3_CONTAINER_LAUNCH_ENV_DEFAULT = "LD_LIBRARY_PATH=$LD_LIBRARY_PATH:$HADOOP_HOME/lib/native/"

  val MR3_CONTAINER_LOG_LEVEL = "mr3.container.log.level"
  val MR3_CONTAINER_LOG_LEVEL_DEFAULT = "INFO"

  val MR3_CONTAINER_KILL_POLICY = "mr3.container.kill.policy"
  /**
   * The kill policy, DAG queue scheme and task-attempt queue scheme defaults all come from
   * MR3Constants.
   */
  val MR3_CONTAINER_KILL_POLICY_DEFAULT = MR3Constants.MR3_CONTAINER_KILL_WAIT_WORKERVERTEX

  val MR3_DAG_QUEUE_SCHEME = "mr3.dag.queue.scheme"
  val MR3_DAG_QUEUE_SCHEME_DEFAULT = MR3Constants.MR3_DAG_QUEUE_SCHEME_COMMON
  val MR3_TASKATTEMPT_QUEUE_SCHEME = "mr3.taskattempt.queue.scheme"
  val MR3_TASKATTEMPT_QUEUE_SCHEME_DEFAULT = MR3Constants.MR3_TASKATTEMPT_QUEUE_SCHEME_SIMPLE

  val MR3_CONVERT_CONTAINER_ADDRESS_TO_HOST_NAME = "mr3.convert.container.address.host.name"
  /**
   * Converting container addresses to host names is off by default.
   */
  val MR3_CONVERT_CONTAINER_ADDRESS_TO_HOST_NAME_DEFAULT = false

  val MR3_DAG_PRIORITY_SCHEME = "mr3.dag.priority.scheme"
  /**
   * The DAG and vertex priority schemes default to MR3Constants values.
   */
  val MR3_DAG_PRIORITY_SCHEME_DEFAULT = MR3Constants.MR3_DAG_PRIORITY_SCHEME_FIFO

  val MR3_VERTEX_PRIORITY_SCHEME = "mr3.vertex.priority.scheme"
  val MR3_VERTEX_PRIORITY_SCHEME_DEFAULT = MR3Constants.VERTEX_PRIORITY_SCHEME_INTACT

  val MR3_AM_TASK_MAX_FAILED_ATTEMPTS = "mr3.am.task.max.failed.attempts"
  /**
   * An Int count of failed attempts, 3 by default. Retrying on a fatal error, defined below, is
   * off by default.
   */
  val MR3_AM_TASK_MAX_FAILED_ATTEMPTS_DEFAULT = 3

  val MR3_AM_TASK_RETRY_ON_FATAL_ERROR = "mr3.am.task.retry.on.fatal.error"
  val MR3_AM_TASK_RETRY_ON_FATAL_ERROR_DEFAULT = false

  val MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT = "mr3.am.task.concurrent.run.threshold.percent"
  /**
   * Percent as an Int; the default is 100.
   */
  val MR3_AM_TASK_CONCURRENT_RUN_THRESHOLD_PERCENT_DEFAULT = 100

  val MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS = "mr3.am.task.concurrent.run.min.threshold.ms"
  /**
   * Milliseconds, so 10000 is ten seconds.
   */
  val MR3_AM_TASK_CONCURRENT_RUN_MIN_THRESHOLD_MS_DEFAULT = 10000

  val MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER = "mr3.am.task.concurrent.run.multiplier"
  /**
   * `2.0` has no `d` suffix but is still a Double literal in Scala, matching the Double getter.
   */
  val MR3_AM_TASK_CONCURRENT_RUN_MULTIPLIER_DEFAULT = 2.0

  val MR3_AM_NOTIFY_DESTINATION_VERTEX_COMPLETE = "mr3.am.notify.destination.vertex.complete"
  val MR3_AM_NOTIFY_DESTINATION_VERTEX_COMPLETE_DEFAULT = false

  val MR3_AM_COMMIT_ALL_OUTPUTS_ON_DAG_SUCCESS = "mr3.am.commit-all-outputs-on-dag-success"
  /**
   * Committing all outputs on DAG success is on by default.
   */
  val MR3_AM_COMMIT_ALL_OUTPUTS_ON_DAG_SUCCESS_DEFAULT = true

  val MR3_AM_CLIENT_THREAD_COUNT = "mr3.am.client.thread-count"
  /**
   * Eight client threads by default. The port-range key below has no default constant.
   */
  val MR3_AM_CLIENT_THREAD_COUNT_DEFAULT = 8

  val MR3_AM_CLIENT_PORT_RANGE = "mr3.am.client.port-range"

  val MR3_HEARTBEAT_TASK_TIMEOUT_MS = "mr3.heartbeat.task.timeout.ms"
  /**
   * 120000 ms is two minutes for tasks. The container timeout below is 600000 ms, ten minutes.
   */
  val MR3_HEARTBEAT_TASK_TIMEOUT_MS_DEFAULT = 120000

  val MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS = "mr3.heartbeat.container.timeout.ms"
  val MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS_DEFAULT = 600000

  // Checked at object initialisation: 120000 < 600000 holds. It checks only these defaults, not
  // values later read from a configuration. Scala's `assert` can be elided by a compiler flag.
  assert (MR3_HEARTBEAT_TASK_TIMEOUT_MS_DEFAULT < MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS_DEFAULT)

  val MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS = "mr3.task.heartbeat.timeout.check.ms"
  /**
   * The task timeout is checked every 30000 ms, and the container timeout every 15000 ms.
   */
  val MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT = 30000

  val MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS = "mr3.container.heartbeat.timeout.check.ms"
  val MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT = 15000

  // 15000 < 30000, so by default container heartbeats are checked twice as often as task
  // heartbeats.
  assert (MR3_CONTAINER_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT <
    MR3_TASK_HEARTBEAT_TIMEOUT_CHECK_MS_DEFAULT)

  val MR3_CONTAINER_IDLE_TIMEOUT_MS = "mr3.container.idle.timeout.ms"
  /**
   * 300000 ms is five minutes.
   */
  val MR3_CONTAINER_IDLE_TIMEOUT_MS_DEFAULT = 300000

  val MR3_AM_NODE_BLACKLISTING_ENABLED = "mr3.am.node-blacklisting.enabled"
  /**
   * Node blacklisting is off by default. The three percentages below are Ints.
   */
  val MR3_AM_NODE_BLACKLISTING_ENABLED_DEFAULT = false

  val MR3_AM_MAX_TASK_FAILURE_PERCENT = "mr3.am.maxtaskfailure.percent"
  /**
   * A percentage whose default is 5.
   */
  val MR3_AM_MAX_TASK_FAILURE_PERCENT_DEFAULT = 5

  val MR3_AM_MAX_SAFE_RESOURCE_PERCENT_BLACKLISTED = "mr3.am.max.safe.resource.percent.blacklisted"
  /**
   * The maximum safe blacklisted percentage (50) and the minimum (10) are percent Ints. The
   * defaults keep the maximum above the minimum.
   */
  val MR3_AM_MAX_SAFE_RESOURCE_PERCENT_BLACKLISTED_DEFAULT = 50

  val MR3_AM_MIN_SAFE_RESOURCE_PERCENT_BLACKLISTED = "mr3.am.min.safe.resource.percent.blacklisted"
  val MR3_AM_MIN_SAFE_RESOURCE_PERCENT_BLACKLISTED_DEFAULT = 10

  val MR3_SESSION_DAG_SUBMIT_TIMEOUT_SECS = "mr3.session.dag.submit.timeout.secs"
  /**
   * Seconds: 300 is five minutes.
   */
  val MR3_SESSION_DAG_SUBMIT_TIMEOUT_SECS_DEFAULT = 300

  val MR3_DAG_RECOVERY_ENABLED = "mr3.dag.recovery.enabled"
  /**
   * DAG recovery is on by default, and up to 10 finished DAGs are kept for reporting.
   */
  val MR3_DAG_RECOVERY_ENABLED_DEFAULT = true

  val MR3_AM_MAX_FINISHED_REPORTED_DAGS = "mr3.am.max.finished.reported.dags"
  val MR3_AM_MAX_FINISHED_REPORTED_DAGS_DEFAULT = 10

  val MR3_AM_GENERATE_DAG_GRAPH_VIZ = "mr3.am.generate.dag.graph.viz"
  /**
   * Graph generation is off by default.
   */
  val MR3_AM_GENERATE_DAG_GRAPH_VIZ_DEFAULT = false

  /* custom user class loading */

  val MR3_AM_PERMIT_CUSTOM_USER_CLASS = "mr3.am.permit.custom.user.class"
  /**
   * Custom user classes are not permitted by default.
   */
  val MR3_AM_PERMIT_CUSTOM_USER_CLASS_DEFAULT = false

  /* kerberos cluster */

  val MR3_CONTAINER_USE_AM_CREDENTIALS_FOR_DAEMON =
    "mr3.container.use.am.credentials.for.daemon"
  /**
   * True by default.
   */
  val MR3_CONTAINER_USE_AM_CREDENTIALS_FOR_DAEMON_DEFAULT = true

  /* DAGAppMaster */

  val MR3_CONTAINER_GET_COMMAND_INTERVAL_MS = "mr3.container.get.command.interval.ms"
  /**
   * 2000 ms between command fetches.
   */
  val MR3_CONTAINER_GET_COMMAND_INTERVAL_MS_DEFAULT = 2000

  // 2000 < 600000 holds for the defaults, so many command intervals fit inside one container
  // heartbeat timeout.
  assert (MR3_CONTAINER_GET_COMMAND_INTERVAL_MS_DEFAULT <
    MR3_HEARTBEAT_CONTAINER_TIMEOUT_MS_DEFAULT)

  val MR3_CONTAINER_BUSY_WAIT_INTERVAL_MS = "mr3.container.busy.wait.interval.ms"
  /**
   * Milliseconds: 100.
   */
  val MR3_CONTAINER_BUSY_WAIT_INTERVAL_MS_DEFAULT = 100

  /* ContainerWorker */

  val MR3_TASK_AM_HEARTBEAT_INTERVAL_MS = "mr3.task.am.heartbeat.interval.ms"
  /**
   * 250 ms means four heartbeats a second by default.
   */
  val MR3_TASK_AM_HEARTBEAT_INTERVAL_MS_DEFAULT = 250

  val MR3_TASK_AM_HEARTBEAT_DURATION_INTERVAL_MS = "mr3.task.am.heartbeat.duration.interval.ms"
  /**
   * The duration interval defaults to 15000 ms and the counter interval to 60000 ms.
   */
  val MR3_TASK_AM_HEARTBEAT_DURATION_INTERVAL_MS_DEFAULT = 15000

  val MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS = "mr3.task.am.heartbeat.counter.interval.ms"
  val MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS_DEFAULT = 60000

  // 60000 < 120000, so by default counters are sent at least twice within one task heartbeat
  // timeout.
  assert (MR3_TASK_AM_HEARTBEAT_COUNTER_INTERVAL_MS_DEFAULT <
    MR3_HEARTBEAT_TASK_TIMEOUT_MS_DEFAULT)

  val MR3_TASK_MAX_EVENTS_PER_HEARTBEAT = "mr3.task.max.events.per.heartbeat"
  /**
   * An Int cap of 500 events per heartbeat.
   */
  val MR3_TASK_MAX_EVENTS_PER_HEARTBEAT_DEFAULT = 500

  /* ContainerRunner */

  val MR3_CONTAINER_THREAD_KEEP_ALIVE_TIME_MS = "mr3.container.thread.keep.alive.time.ms"
  /**
   * Milliseconds: 4000.
   */
  val MR3_CONTAINER_THREAD_KEEP_ALIVE_TIME_MS_DEFAULT = 4000

  val MR3_CONTAINER_USE_TERMINATION_CHECKER = "mr3.container.use.termination.checker"
  /**
   * The termination checker is on by default, and terminating on a fatal error is off.
   */
  val MR3_CONTAINER_USE_TERMINATION_CHECKER_DEFAULT = true

  val MR3_CONTAINER_TERMINATE_ON_FATAL_ERROR = "mr3.container.terminate.on.fatal.error"
  val MR3_CONTAINER_TERMINATE_ON_FATAL_ERROR_DEFAULT = false

  val MR3_CONTAINER_TERMINATION_CHECKER_TIMEOUT_MS = "mr3.container.termination.checker.timeout.ms"
  /**
   * 120000 ms is two minutes.
   */
  val MR3_CONTAINER_TERMINATION_CHECKER_TIMEOUT_MS_DEFAULT = 120000

  val MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_THRESHOLD_PERCENT = "mr3.container.elastic.execution.memory.threshold.percent"
  /**
   * The elastic execution threshold defaults to 0 percent, an Int. The commit ratio below is a
   * Double whose default is 1.0.
   */
  val MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_THRESHOLD_PERCENT_DEFAULT = 0

  val MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_COMMIT_RATIO = "mr3.container.elastic.execution.memory.commit.ratio"
  val MR3_CONTAINER_ELASTIC_EXECUTION_MEMORY_COMMIT_RATIO_DEFAULT = 1.0

  val MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS = "mr3.container.task.failure.num.sleeps"
  /**
   * An Int count of sleeps, 2 by default.
   */
  val MR3_CONTAINER_TASK_FAILURE_NUM_SLEEPS_DEFAULT = 2

  /* K8s configuration */
  val MR3_KUBERNETES_API_SERVER_URL = "mr3.k8s.api.server.url"
  /**
   * Kubernetes settings start here. The API server URL default comes from MR3Constants.
   */
  val MR3_KUBERNETES_API_SERVER_URL_DEFAULT = MR3Constants.KUBERNETES_MASTER_INTERNAL_URL

  val MR3_KUBERNETES_NAMESPACE = "mr3.k8s.namespace"
  /**
   * The default namespace is the literal "mr3".
   */
  val MR3_KUBERNETES_NAMESPACE_DEFAULT = "mr3"

  val MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH =
    "mr3.k8s.service.account.token.path"
  /**
   * The default paths are the well-known locations where Kubernetes mounts a pod's service-account
   * token and CA certificate.
   */
  val MR3_KUBERNETES_SERVICE_ACCOUNT_TOKEN_PATH_DEFAULT =
    "/var/run/secrets/kubernetes.io/serviceaccount/token"

  val MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH =
    "mr3.k8s.service.account.token.ca.cert.path"
  val MR3_KUBERNETES_SERVICE_ACCOUNT_CA_CERT_PATH_DEFAULT =
    "/var/run/secrets/kubernetes.io/serviceaccount/ca.crt"

  val MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS =
    "mr3.k8s.nodes.polling.interval.ms"
  /**
   * Node polling defaults to 60000 ms, pod polling to 15000 ms and pod creation timeout to 60000
   * ms.
   */
  val MR3_KUBERNETES_NODES_POLLING_INTERVAL_MS_DEFAULT = 60000

  val MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS =
    "mr3.k8s.pods.polling.interval.ms"
  val MR3_KUBERNETES_PODS_POLLING_INTERVAL_MS_DEFAULT = 15000

  val MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS =
    "mr3.k8s.pod.creation.timeout.ms"
  val MR3_KUBERNETES_POD_CREATION_TIMEOUT_MS_DEFAULT = 60000

  val MR3_KUBERNETES_POD_IMAGE_PULL_POLICY =
    "mr3.k8s.pod.image.pull.policy"
  /**
   * The three names are Kubernetes image pull policy values, and the trailing comment lists the
   * alternatives to the default.
   */
  val MR3_KUBERNETES_POD_IMAGE_PULL_POLICY_DEFAULT = "IfNotPresent"  // "Always", "Never"

  /**
   * This key and the pod, volume and selector keys that follow through the worker PVC mounts have
   * no default constants. Their trait getters return plain String.
   */
  val MR3_KUBERNETES_POD_IMAGE_PULL_SECRETS =
    "mr3.k8s.pod.image.pull.secrets"

  val MR3_KUBERNETES_POD_MASTER_SERVICE_ACCOUNT =
    "mr3.k8s.pod.master.serviceaccount"

  val MR3_KUBERNETES_POD_MASTER_IMAGE =
    "mr3.k8s.pod.master.image"

  val MR3_KUBERNETES_POD_MASTER_USER =
    "mr3.k8s.pod.master.user"

  val MR3_KUBERNETES_POD_MASTER_EMPTYDIRS =
    "mr3.k8s.pod.master.emptydirs"

  val MR3_KUBERNETES_POD_MASTER_HOSTPATHS =
    "mr3.k8s.pod.master.hostpaths"

  val MR3_KUBERNETES_POD_MASTER_NODE_SELECTOR =
    "mr3.k8s.pod.master.node.selector"

  val MR3_KUBERNETES_MASTER_WORKING_DIR =
    "mr3.k8s.master.working.dir"

  val MR3_KUBERNETES_MASTER_PERSISTENTVOUMECLAIM_MOUNTS =
    "mr3.k8s.master.persistentvolumeclaim.mounts"

  val MR3_KUBERNETES_MASTER_COMMAND =
    "mr3.k8s.master.command"
  val MR3_KUBERNETES_MASTER_COMMAND_DEFAULT = "/usr/bin/java"

  val MR3_KUBERNETES_MASTER_POD_AFFINITY_MATCH_LABEL =
    "mr3.k8s.master.pod.affinity.match.label"

  val MR3_KUBERNETES_POD_WORKER_IMAGE =
    "mr3.k8s.pod.worker.image"

  val MR3_KUBERNETES_POD_WORKER_USER =
    "mr3.k8s.pod.worker.user"

  val MR3_KUBERNETES_POD_WORKER_EMPTYDIRS =
    "mr3.k8s.pod.worker.emptydirs"

  val MR3_KUBERNETES_POD_WORKER_HOSTPATHS =
    "mr3.k8s.pod.worker.hostpaths"

  val MR3_KUBERNETES_MASTER_LOCAL_DIR_PERSISTENTVOLUMES =
    "mr3.k8s.master.local.dir.persistentvolumes"

  val MR3_KUBERNETES_WORKER_LOCAL_DIR_PERSISTENTVOLUMES =
    "mr3.k8s.worker.local.dir.persistentvolumes"

  val MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGECLASS =
    "mr3.k8s.local.dir.persistentvolume.storageclass"

  val MR3_KUBERNETES_LOCAL_DIR_PERSISTENTVOLUME_STORAGE =
    "mr3.k8s.local.dir.persistentvolume.storage"

  val MR3_KUBERNETES_POD_WORKER_NODE_SELECTOR =
    "mr3.k8s.pod.worker.node.selector"

  val MR3_KUBERNETES_POD_WORKER_SECURITY_CONTEXT_SYSCTLS =
    "mr3.k8s.pod.worker.security.context.sysctls"

  val MR3_KUBERNETES_POD_WORKER_INIT_CONTAINER_IMAGE =
    "mr3.k8s.pod.worker.init.container.image"

  val MR3_KUBERNETES_WORKER_WORKING_DIR =
    "mr3.k8s.worker.working.dir"

  val MR3_KUBERNETES_WORKER_PERSISTENTVOUMECLAIM_MOUNTS =
    "mr3.k8s.worker.persistentvolumeclaim.mounts"

  val MR3_KUBERNETES_JAVA_IO_TMP_DIR =
    "mr3.k8s.java.io.tmpdir"
  /**
   * Both `java.io.tmpdir` and the master and worker commands have literal defaults: "/tmp" and
   * "/usr/bin/java".
   */
  val MR3_KUBERNETES_JAVA_IO_TMP_DIR_DEFAULT = "/tmp"

  val MR3_KUBERNETES_WORKER_COMMAND =
    "mr3.k8s.worker.command"
  val MR3_KUBERNETES_WORKER_COMMAND_DEFAULT = "/usr/bin/java"

  val MR3_KUBERNETES_WORKER_TOTAL_MAX_MEMORY_GB =
    "mr3.k8s.worker.total.max.memory.gb"
  /**
   * 1024 * 1024 = 1048576 GB, which fits in an Int. Converted to MB (×1024) it is 1073741824,
   * still within Int range, but one more ×1024 would overflow Int.
   */
  val MR3_KUBERNETES_WORKER_TOTAL_MAX_MEMORY_GB_DEFAULT = 1024 * 1024   // 1PB

  val MR3_KUBERNETES_WORKER_TOTAL_MAX_CPU_CORES =
    "mr3.k8s.worker.total.max.cpu.cores"
  /**
   * The same product, 1048576, here counted in cores.
   */
  val MR3_KUBERNETES_WORKER_TOTAL_MAX_CPU_CORES_DEFAULT = 1024 * 1024   // 1M cores

  val MR3_KUBERNETES_POD_CPU_CORES_MAX_MULTIPLER =
    "mr3.k8s.pod.cpu.cores.max.multiplier"
  /**
   * Both pod max multipliers default to 1.0d, as Doubles.
   */
  val MR3_KUBERNETES_POD_CPU_CORES_MAX_MULTIPLER_DEFAULT = 1.0d

  val MR3_KUBERNETES_POD_MEMORY_MAX_MULTIPLER =
    "mr3.k8s.pod.memory.max.multiplier"
  val MR3_KUBERNETES_POD_MEMORY_MAX_MULTIPLER_DEFAULT = 1.0d

  val MR3_KUBERNETES_SHUFFLEHANDLER_PROCESS_MEMORY_MB =
    "mr3.k8s.shufflehandler.process.memory.mb"
  /**
   * Megabytes as an Int.
   */
  val MR3_KUBERNETES_SHUFFLEHANDLER_PROCESS_MEMORY_MB_DEFAULT = 1024   // 1GB

  /**
   * The config-map, mount-directory and keytab keys up to the mount flag have no defaults and are
   * returned as String.
   */
  val MR3_KUBERNETES_CONF_DIR_CONFIGMAP =
    "mr3.k8s.conf.dir.configmap"

  val MR3_KUBERNETES_CONF_DIR_MOUNT_DIR =
    "mr3.k8s.conf.dir.mount.dir"

  val MR3_KUBERNETES_KEYTAB_SECRET =
    "mr3.k8s.keytab.secret"

  val MR3_KUBERNETES_KEYTAB_MOUNT_DIR =
    "mr3.k8s.keytab.mount.dir"

  val MR3_KUBERNETES_KEYTAB_MOUNT_FILE =
    "mr3.k8s.keytab.mount.file"

  val MR3_KUBERNETES_MOUNT_KEYTAB_SECRET =
    "mr3.k8s.mount.keytab.secret"
  /**
   * Mounting the keytab secret is off by default.
   */
  val MR3_KUBERNETES_MOUNT_KEYTAB_SECRET_DEFAULT = false

  val MR3_KUBERNETES_HOST_ALIASES =
    "mr3.k8s.host.aliases"

  val MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS =
    "mr3.k8s.shuffle.process.ports"
  /**
   * Held as a String, not an Int, and `getK8sShuffleProcessPorts` returns String.
   */
  val MR3_KUBERNETES_SHUFFLE_PROCESS_PORTS_DEFAULT = "15551"

  val MR3_KUBERNETES_READINESS_PROBE_INITIAL_DELAY_SECS =
    "mr3.k8s.readiness.probe.initial.delay.secs"
  /**
   * Seconds. The readiness probe starts after 10 and repeats every 20; the liveness probe below
   * starts after 20 and repeats every 40.
   */
  val MR3_KUBERNETES_READINESS_PROBE_INITIAL_DELAY_SECS_DEFAULT = 10

  val MR3_KUBERNETES_READINESS_PROBE_PERIOD_SECS =
    "mr3.k8s.readiness.probe.period.secs"
  val MR3_KUBERNETES_READINESS_PROBE_PERIOD_SECS_DEFAULT = 20

  val MR3_KUBERNETES_LIVENESS_PROBE_INITIAL_DELAY_SECS =
    "mr3.k8s.liveness.probe.initial.delay.secs"
  val MR3_KUBERNETES_LIVENESS_PROBE_INITIAL_DELAY_SECS_DEFAULT = 20

  val MR3_KUBERNETES_LIVENESS_PROBE_PERIOD_SECS =
    "mr3.k8s.liveness.probe.period.secs"
  val MR3_KUBERNETES_LIVENESS_PROBE_PERIOD_SECS_DEFAULT = 40

  val MR3_AM_ACLS_ENABLED = "mr3.am.acls.enabled"
  /**
   * ACLs are on by default. The four ACL keys below have no default constants.
   */
  val MR3_AM_ACLS_ENABLED_DEFAULT = true

  val MR3_AM_VIEW_ACLS = "mr3.am.view-acls"
  val MR3_AM_MODIFY_ACLS = "mr3.am.modify-acls"
  val MR3_AM_DAG_VIEW_ACLS = "mr3.am.dag.view-acls"
  val MR3_AM_DAG_MODIFY_ACLS = "mr3.am.dag.modify-acls"

  /* Kerberos configuration */

  val MR3_PRINCIPAL = "mr3.principal"
  val MR3_PRINCIPAL_DEFAULT = ""

  val MR3_KEYTAB = "mr3.keytab"
  val MR3_KEYTAB_DEFAULT = ""

  val MR3_TOKEN_RENEWAL_FRACTION = "mr3.token.renewal.fraction"
  /**
   * A Double fraction of 0.75.
   */
  val MR3_TOKEN_RENEWAL_FRACTION_DEFAULT = 0.75

  val MR3_TOKEN_RENEWAL_RETRY_INTERVAL_MS = "mr3.token.renewal.retry.interval.ms"
  /**
   * 60 * 60 * 1000L = 3600000 ms, one hour. The `L` makes the product a Long, matching the Long
   * return type of `getTokenRenewalRetryInterval`.
   */
  val MR3_TOKEN_RENEWAL_RETRY_INTERVAL_MS_DEFAULT = 60 * 60 * 1000L

  val MR3_TOKEN_RENEWAL_NUM_CREDENTIALS_FILES = "mr3.token.renewal.num.credentials.files"
  /**
   * An Int count of 5 credentials files.
   */
  val MR3_TOKEN_RENEWAL_NUM_CREDENTIALS_FILES_DEFAULT = 5

  val MR3_TOKEN_RENEWAL_HDFS_ENABLED = "mr3.token.renewal.hdfs.enabled"
  /**
   * HDFS and Hive renewal are both off by default, so `getTokenRenewalEnabled` is false unless one
   * of them is set.
   */
  val MR3_TOKEN_RENEWAL_HDFS_ENABLED_DEFAULT = false

  val MR3_TOKEN_RENEWAL_HIVE_ENABLED = "mr3.token.renewal.hive.enabled"
  val MR3_TOKEN_RENEWAL_HIVE_ENABLED_DEFAULT = false

  val MR3_AM_TOKEN_RENEWAL_PATHS = "mr3.am.token.renewal.paths"

  val MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY = "mr3.token.renewal.pass.credentials.via.memory"
  /**
   * True by default.
   */
  val MR3_TOKEN_RENEWAL_PASS_CREDENTIALS_VIA_MEMORY_DEFAULT = true

  /* logging */

  val MR3_APP_HISTORY_LOGGING_ENABLED = "mr3.app.history.logging.enabled"
  /**
   * All three history-logging flags are off by default.
   */
  val MR3_APP_HISTORY_LOGGING_ENABLED_DEFAULT = false

  val MR3_DAG_HISTORY_LOGGING_ENABLED = "mr3.dag.history.logging.enabled"
  val MR3_DAG_HISTORY_LOGGING_ENABLED_DEFAULT = false

  val MR3_TASK_HISTORY_LOGGING_ENABLED = "mr3.task.history.logging.enabled"
  val MR3_TASK_HISTORY_LOGGING_ENABLED_DEFAULT = false

  /* MR3UmbilicalGetCounters */

  val MR3_RESOURCE_CALCULATOR_PROCESS_TREE_CLASS = "mr3.resource.calculator.process-tree.class"

  /* Counter */

  val MR3_COUNTERS_MAX = "tez.counters.max"
  /**
   * These four counter limits are read under `tez.` keys, not `mr3.` keys, so any configuration
   * that sets those tez keys sets these limits too. Defaults: 1200 counters, 500 groups, and name
   * lengths of 64 and 256.
   */
  val MR3_COUNTERS_MAX_DEFAULT = 1200

  val MR3_COUNTERS_MAX_GROUPS = "tez.counters.max.groups"
  val MR3_COUNTERS_MAX_GROUPS_DEFAULT = 500

  val MR3_COUNTERS_COUNTER_NAME_MAX_LENGTH = "tez.counters.counter-name.max-length"
  val MR3_COUNTERS_COUNTER_NAME_MAX_LENGTH_DEFAULT = 64

  val MR3_COUNTERS_GROUP_NAME_MAX_LENGTH = "tez.counters.group-name.max-length"
  val MR3_COUNTERS_GROUP_NAME_MAX_LENGTH_DEFAULT = 256

  /* daemon shuffle handler */

  val MR3_USE_DAEMON_SHUFFLEHANDLER = "mr3.use.daemon.shufflehandler"
  /**
   * The default is the Int 0, not a Boolean. The service-id and port keys below have no defaults.
   */
  val MR3_USE_DAEMON_SHUFFLEHANDLER_DEFAULT = 0

  val MR3_DAEMON_SHUFFLE_SERVICE_ID = "mr3.daemon.shuffle.service-id"

  val MR3_DAEMON_SHUFFLE_PORT = "mr3.daemon.shuffle.port"

  /* check memory usage */

  val MR3_MEMORY_USAGE_CHECK_SCHEME = "mr3.memory.usage.check.scheme"
  /**
   * The default check scheme comes from MR3Constants.
   */
  val MR3_MEMORY_USAGE_CHECK_SCHEME_DEFAULT = MR3Constants.MEMORY_USAGE_CHECK_SCHEME_NONE

  val MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS = "mr3.memory.usage.check.window.length.secs"
  /**
   * 10 * 60 = 600 seconds, ten minutes. The event interval below is 10 seconds.
   */
  val MR3_MEMORY_USAGE_CHECK_WINDOW_LENGTH_SECS_DEFAULT = 10 * 60

  val MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS = "mr3.check.memory.usage.event.interval.secs"
  val MR3_CHECK_MEMORY_USAGE_EVENT_INTERVAL_SECS_DEFAULT = 10

  /* auto-scaling */

  val MR3_ENABLE_AUTO_SCALING = "mr3.enable.auto.scaling"
  /**
   * Auto-scaling is off by default.
   */
  val MR3_ENABLE_AUTO_SCALING_DEFAULT = false

  // invariant:
  //   MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT > MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT

  val MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT = "mr3.auto.scale.out.threshold.percent"
  /**
   * The defaults 80 > 50 satisfy the invariant above. No assert checks it, so configured values
   * are not tested here.
   */
  val MR3_AUTO_SCALE_OUT_THRESHOLD_PERCENT_DEFAULT = 80

  val MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT = "mr3.auto.scale.in.threshold.percent"
  val MR3_AUTO_SCALE_IN_THRESHOLD_PERCENT_DEFAULT = 50

  val MR3_AUTO_SCALE_OUT_GRACE_PERIOD_SECS = "mr3.auto.scale.out.grace.period.secs"
  /**
   * Seconds: a 300-second scale-out grace period, a 60-second scale-in delay after scale-out, and
   * a 300-second scale-in grace period.
   */
  val MR3_AUTO_SCALE_OUT_GRACE_PERIOD_SECS_DEFAULT = 300

  val MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS = "mr3.auto.scale.in.delay.after.scale.out.secs"
  val MR3_AUTO_SCALE_IN_DELAY_AFTER_SCALE_OUT_SECS_DEFAULT = 60

  val MR3_AUTO_SCALE_IN_GRACE_PERIOD_SECS = "mr3.auto.scale.in.grace.period.secs"
  val MR3_AUTO_SCALE_IN_GRACE_PERIOD_SECS_DEFAULT = 300

  val MR3_AUTO_SCALE_IN_WAIT_DAG_FINISHED = "mr3.auto.scale.in.wait.dag.finished"
  /**
   * True by default.
   */
  val MR3_AUTO_SCALE_IN_WAIT_DAG_FINISHED_DEFAULT = true

  val MR3_AUTO_SCALE_OUT_NUM_INCREMENT_CONTAINERS = "mr3.auto.scale.out.num.increment.containers"
  /**
   * Both increment and decrement counts default to 0.
   */
  val MR3_AUTO_SCALE_OUT_NUM_INCREMENT_CONTAINERS_DEFAULT = 0

  val MR3_AUTO_SCALE_IN_NUM_DECREMENT_HOSTS = "mr3.auto.scale.in.num.decrement.hosts"
  val MR3_AUTO_SCALE_IN_NUM_DECREMENT_HOSTS_DEFAULT = 0

  val MR3_AUTO_SCALE_IN_MIN_HOSTS = "mr3.auto.scale.in.min.hosts"
  /**
   * The scale-in minimum is one host.
   */
  val MR3_AUTO_SCALE_IN_MIN_HOSTS_DEFAULT = 1

}

/**
 * An abstract interface to a key-value configuration. Generic typed lookups take a key, and typed
 * getters return one named setting each with the matching companion default. All but two members
 * are abstract.
 */
trait MR3Conf {

  /**
   * `private[mr3]` limits the raw map to code under the `mr3` package. Other callers go through
   * the getters.
   */
  private[mr3] def keyValues: Map[String, String]

  /**
   * `get(key)` returns a String, while `getOption` wraps the result in an Option so a missing key
   * can be handled without a sentinel value.
   */
  def get(key: String): String

  def getOption(key: String): Option[String]

  def getStrings(key: String): Array[String]

  /**
   * These overloads take the caller's default value instead of a companion constant.
   */
  def get(key: String, defaultValue: String): String

  def getStrings(key: String, defaultValue: Array[String]): Array[String]

  /**
   * Typed lookups for Boolean, Int, Long and Double, each with a caller-supplied default.
   */
  def getBoolean(key: String, defaultValue: Boolean): Boolean

  def getInt(key: String, defaultValue: Int): Int

  def getLong(key: String, defaultValue: Long): Long

  def getDouble(key: String, defaultValue: Double): Double

  /**
   * Both return a Hadoop `Configuration` from `org.apache.hadoop.conf`.
   */
  def toHadoopConf: Configuration

  def createHadoopConf: Configuration

  /**
   * Both `add` overloads return an MR3Conf: one takes key-value pairs, the other a
   * `DAGAPI.ConfigurationProto`.
   */
  def add(keyValues: Seq[(String, String)]): MR3Conf

  def add(confProto: DAGAPI.ConfigurationProto): MR3Conf

  def getRuntime: String

  def getMasterMode: String

  def getAmWorkerMode: String

  def getAmStagingDir: String

  def getAmStagingDirCheckOwnershipPermission: Boolean

  def getLibUris: Array[String]

  def getAuxUris: Array[String]

  /**
   * These two return Option because their keys have no default constant.
   */
  def getQueueName: Option[String]

  def getCredentialsPath: Option[String]

  def getAmResourceMemoryMb: Int

  def getAmResourceCpuCores: Int

  def getAmLaunchCmdOpts: String

  def getAmLaunchEnv: String

  def getAmMaxAppAttempts: Int

  def getAmLogLevel: String

  def getAmLocalWorkingDir: String

  def getAmLocalLogDir: String

  def getCancelDelegationTokenOnCompletion: Boolean

  /**
   * Int, in milliseconds as the key name states.
   */
  def getDagStatusPollInterval: Int

  def getSessionClientTimeout: Int

  def getClusterAdditionalClasspath: String

  def getClusterUseHadoopLibs: Boolean

  def getAmMaxJavaHeapFraction: Double

  def getContainerMaxJavaHeapFraction: Double

  def getAsyncLogging: Boolean

  /* session mode configuration */

  def getAmSessionMode: Boolean

  def getAmMaxNumConcurrentDags: Int

  def getAmShutdownRightaway: Boolean

  def getAmShutdownSleepMax: Int

  def getAmMinClusterResourceMemoryMb: Int

  def getAmMinClusterResourceCpuCores: Int

  def getAmLocalResourceSchedulerMinMemoryMb: Int

  def getAmLocalResourceSchedulerMaxMemoryMb: Int

  def getAmLocalResourceSchedulerCpuCores: Int

  def getAmLocalResourceSchedulerNativeFraction: Double

  def getAmDeleteLocalWorkingDir: Boolean

  def getNodeBlacklistingEnabled: Boolean

  def getMaxTaskFailurePercent: Int

  def getMaxSafeResourcePercentBlacklisted: Int

  def getMinSafeResourcePercentBlacklisted: Int

  def getSessionDagSubmitTimeout: Int

  def getDagRecoveryEnabled: Boolean

  def getMaxFinishedReportedDags: Int

  def getGenerateDagGraphViz: Boolean

  /* custom user class loading */

  def getAmPermitCustomUserClass: Boolean

  /* TaskScheduler */

  def getTaskCommunicatorType: String

  def getTaskCommunicatorThreadCount: Int

  def getResourceSchedulerMaxRequestsPerTaskScheduler: Int

  def getAmRmHeartbeatInterval: Int

  def getContainerStopCrossDagReuse: Boolean

  def getContainerResourceSchedulerType: String

  def getContainerReuse: Boolean

  def getContainerCombineTaskAttempts: Boolean

  def getContainerMixTaskAttempts: Boolean

  def getContainerLaunchCmdOpts: String

  def getContainerLaunchEnv: String

  def getContainerLogLevel: String

  def getContainerKillPolicy: String

  def getDagQueueScheme: String

  def getTaskAttemptQueueScheme: String

  /* RegisterContainerWorker */

  def getConvertContainerAddressToHostName: Boolean

  /* ReadyToRunTasks */

  def getDagPriorityScheme: String

  def getVertexPriorityScheme: String

  def getTaskMaxFailedAttempts: Int

  def getTaskRetryOnFatalError: Boolean

  def getTaskConcurrentRunThresholdPercent: Int

  def getTaskConcurrentRunMinThreshold: Int

  def getTaskConcurrentRunMultiplier: Double

  /* DAGAppMaster */

  def getNotifyDestinationVertexComplete: Boolean

  def getCommitAllOutputsOnDagSuccess: Boolean

  /* AMWebController */
  def getAmClientThreadCount: Int

  /* HeartbeatHandler */

  def getHeartbeatTaskTimeout: Int

  def getHeartbeatContainerTimeout: Int

  def getTaskHeartbeatTimeoutCheck: Int

  def getContainerHeartbeatTimeoutCheck: Int

  def getContainerIdleTimeout: Int

  /* check memory usage */

  def getMemoryUsageCheckScheme: String

  def getMemoryUsageCheckWindowLength: Int

  def getCheckMemoryUsageEventInterval: Int

  /* auto-scaling */

  def getEnableAutoScaling: Boolean

  def getAutoScaleOutThresholdPercent: Int

  def getAutoScaleInThresholdPercent: Int

  def getAutoScaleOutGracePeriod: Int

  def getAutoScaleInDelayAfterScaleOut: Int

  def getAutoScaleInGracePeriod: Int

  def getAutoScaleInWaitDagFinished: Boolean

  def getAutoScaleOutNumIncrementContainers: Int

  def getAutoScaleInNumDecrementHosts: Int

  def getAutoScaleInMinHosts: Int

  /* kerberos cluster */

  def getContainerUseAmCredentialsForDaemon: Boolean

  /* DAGAppMaster */

  def getContainerGetCommandInterval: Int

  def getContainerBusyWaitInterval: Int

  /* ContainerWorker */

  def getTaskAmHeartbeatInterval: Int

  def getTaskAmHeartbeatDurationInterval: Int

  def getTaskAmHeartbeatCounterInterval: Int

  def getTaskMaxEventsPerHeartbeat: Int

  /* ContainerRunner */

  def getContainerThreadKeepAliveTime: Int

  def getContainerUseTerminationChecker: Boolean

  def getContainerTerminateOnFatalError: Boolean

  def getContainerTerminationCheckerTimeout: Int

  def getContainerElasticExecutionMemoryThresholdPercent: Int

  def getContainerElasticExecutionMemoryCommitRatio: Double

  def getContainerTaskFailureNumSleeps: Int

  /* K8s configuration */

  def getK8sApiServerUrl: String

  def getK8sNamespace: String

  def getK8sServiceAccountTokenPath: String

  def getK8sServiceAccountCaCertPath: String

  def getK8sNodesPollingInterval: Int

  def getK8sPodsPollingInterval: Int

  def getK8sPodCreationTimeout: Int

  def getK8sPodImagePullPolicy: String

  def getK8sPodImagePullSecrets: String

  def getK8sPodMasterServiceAccount: String

  def getK8sPodMasterImage: String

  def getK8sPodMasterUser: String

  def getK8sPodMasterEmptyDirs: String

  def getK8sPodMasterHostPaths: String

  def getK8sPodMasterNodeSelector: String

  def getK8sMasterWorkingDir: String

  def getK8sMasterPersistentVolumeClaimMounts: String

  def getK8sMasterCommand: String

  def getK8sMasterPodAffinityMatchLabel: String

  def getK8sPodWorkerImage: String

  def getK8sPodWorkerUser: String

  def getK8sPodWorkerEmptyDirs: String

  def getK8sPodWorkerHostPaths: String

  def getK8sPodWorkerNodeSelector: String

  def getK8sPodWorkerSecurityContextSysctls: String

  def getK8sPodWorkerInitContainerImage: String

  def getK8sWorkerWorkingDir: String

  def getK8sJavaIoTmpDir: String

  def getK8sWorkerPersistentVolumeClaimMounts: String

  def getK8sWorkerCommand: String

  def getK8sWorkerTotalMaxMemoryGb: Int

  def getK8sWorkerTotalMaxCpuCores: Int

  def getK8sPodCpuCoresMaxMultiplier: Double

  def getK8sPodMemoryMaxMultiplier: Double

  def getK8sShuffleHandlerProcessMemoryMb: Int

  def getK8sConfDirConfigMap: String

  def getK8sConfDirMountDir: String

  def getK8sKeytabSecret: String

  def getK8sKeytabMountDir: String

  def getK8sKeytabMountFile: String

  def getK8sMountKeytabSecret: Boolean

  def getK8sHostAliases: String

  def getK8sShuffleProcessPorts: String

  def getK8sReadinessProbeInitialDelay: Int

  def getK8sReadinessProbePeriod: Int

  def getK8sLivenessProbeInitialDelay: Int

  def getK8sLivenessProbePeriod: Int

  def getK8sMasterLocalDirPersistentVolumes: String

  def getK8sWorkerLocalDirPersistentVolumes: String

  def getK8sLocalDirPersistentVolumeStorageClass: String

  def getK8sLocalDirPersistentVolumeStorage: String

  def getAmAclsEnabled: Boolean

  /* Kerberos configuration */

  def getPrincipal: String

  def getKeytab: String

  def getTokenRenewalFraction: Double

  /**
   * Long, matching the `L`-typed default, so values above Int range can be held.
   */
  def getTokenRenewalRetryInterval: Long

  def getTokenRenewalNumCredentialsFile: Int

  def getTokenRenewalHdfsEnabled: Boolean

  def getTokenRenewalHiveEnabled: Boolean

  def getAmTokenRenewalPaths: String

  def getTokenRenewalPassCredentialsViaMemory: Boolean

  /**
   * Renewal is on when either the HDFS or the Hive flag is true. With both at their false defaults
   * it is false.
   */
  def getTokenRenewalEnabled: Boolean = getTokenRenewalHdfsEnabled || getTokenRenewalHiveEnabled

  /* logging */

  def getAppHistoryLoggingEnabled: Boolean

  def getDagHistoryLoggingEnabled: Boolean

  def getTaskHistoryLoggingEnabled: Boolean

  /**
   * Only the app and DAG flags take part, so the task history flag alone does not make this true.
   * For example, app = false, dag = false, task = true gives false.
   */
  def getHistoryLoggingEnabled: Boolean = getAppHistoryLoggingEnabled || getDagHistoryLoggingEnabled

}
