/*
 * Holds the fixed names and values shared across the program: runtime and mode names, file names
 * for staging and recovery directories, environment variable names, Kubernetes labels and ports,
 * and the names of selectable scheduling schemes. Every member is a val on one object, so all
 * values, including the two permission objects and the check on the worker pod name prefix, are
 * built once when the object is first used. Several groups end with a Seq of the allowed names,
 * against which a configured string can be checked.
 */
package com.pelbevex.mr3.api.common

import org.apache.hadoop.fs.permission.FsPermission

object MR3Constants {

  val MR3_RUNTIME_TEZ = "tez"
  val MR3_RUNTIME_ASM = "asm"

  //
  // Resource Configuration
  //

  val MR3_SITE_XML = "mr3-site.xml"

  //
  // Application Master
  //

  val MR3_APPLICATION_TYPE = "mr3"

  val MR3_ARCHIVE_LOCAL_RESOURCE_NAME = "mr3lib"

  val MR3_CLIENT_VERSION_ENV = "MR3_CLIENT_VERSION"
  val MR3_CLIENT_VERSION_ENV_DEFAULT = "default"

  val MR3_ROOT_LOGGER_NAME = "mr3.root.logger"

  val MR3_CONTAINER_LOG_PARAMS = "MR3_CONTAINER_LOG_PARAMS"
  /**
   * Separates the entries packed into the value of the MR3_CONTAINER_LOG_PARAMS variable, so no
   * single entry can itself contain a semicolon.
   */
  val MR3_CONTAINER_LOG_PARAMS_SEPARATOR = ";"

  //
  // Master
  //

  val MR3_MASTER_MODE_LOCAL_THREAD = "local-thread"
  val MR3_MASTER_MODE_LOCAL_PROCESS = "local-process"
  val MR3_MASTER_MODE_YARN = "yarn"
  val MR3_MASTER_MODE_KUBERNETES = "kubernetes"
  /**
   * Lists the four master mode names in declaration order; a configured mode outside this Seq
   * matches none of the constants above.
   */
  val MR3_MASTER_MODES = {
    Seq(MR3_MASTER_MODE_LOCAL_THREAD, MR3_MASTER_MODE_LOCAL_PROCESS,
        MR3_MASTER_MODE_YARN, MR3_MASTER_MODE_KUBERNETES)
  }

  /**
   * private[mr3] limits these names to the com.pelbevex.mr3 package and its subpackages.
   */
  private[mr3] val MR3_MASTER_CREDENTIAL_ENV_NAME = "MR3_MASTER_CREDENTIAL"
  private[mr3] val CLIENT_TO_AM_TOKEN_KEY_ENV_NAME = "CLIENT_TO_AM_TOKEN_KEY"
  private[mr3] val ATS_SECRET_KEY_ENV_NAME = "ATS_SECRET_KEY"

  val MR3_WORKER_MODE_LOCAL = "local"
  val MR3_WORKER_MODE_YARN = "yarn"
  val MR3_WORKER_MODE_KUBERNETES = "kubernetes"
  /**
   * Worker modes have a single "local" where master modes split into thread and process; "yarn"
   * and "kubernetes" are the same strings as the master modes.
   */
  val MR3_WORKER_MODES = {
    Seq(MR3_WORKER_MODE_LOCAL, MR3_WORKER_MODE_YARN, MR3_WORKER_MODE_KUBERNETES)
  }

  val MR3_APPLICATION_MASTER_CLASS = "com.pelbevex.mr3.master.DAGAppMaster"

  val MR3_SESSION_MODE_CLI_OPTION = "session"

  val MR3_CONTAINER_LOG4J_CONFIG_FILE = "mr3-container-log4j2.properties"
  val MR3_CONTAINER_LOGGER_NAME = "file"

  /**
   * The option ends in "=" so a directory is appended directly, for example "/tmp" gives
   * "-Djava.io.tmpdir=/tmp".
   */
  val MR3_JAVA_IO_TMPDIR_OPT = "-Djava.io.tmpdir="

  val MR3_SYSTEM_STAGING_SUB_DIR = ".mr3"

  val MR3_LOCAL_SUB_DIR = "local-dir"

  val MR3_BINARY_CONF_PB_FILE_NAME = "mr3-conf.pb"

  val MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME = "am-local-resources.pb"

  val MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME = "session-local-resources.pb"

  val MR3_DAG_PB_FILE_NAME = "mr3-dag.pb"

  val MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME = "token-renewal.keytab"

  val MR3_TOKEN_RENEWAL_CREDENTIALS_FILE_NAME = "token-renewal.credentials"

  val MR3_MASTER_LOCAL_PROCESS_HOST_PORT_FILE_NAME = "am.host-port"

  val MR3_RECOVERY_DIR = "recovery"
  val MR3_RECOVERY_DAG_PREFIX = "dag"
  /**
   * The four recovery file names all derive from the prefix, so "dag" + ".submitted" gives
   * "dag.submitted", and changing the prefix renames all four together.
   */
  val MR3_RECOVERY_DAG_SUBMITTED_FILE_NAME = MR3_RECOVERY_DAG_PREFIX + ".submitted"
  val MR3_RECOVERY_DAG_SUMMARY_FILE_NAME = MR3_RECOVERY_DAG_PREFIX + ".summary"
  val MR3_RECOVERY_DAG_REPORTED_FILE_NAME = MR3_RECOVERY_DAG_PREFIX + ".reported"
  val MR3_RECOVERY_DAG_RETRIED_FILE_NAME = MR3_RECOVERY_DAG_PREFIX + ".retried"

  // octal permission bits
  val MR3_AM_DIR_PERMISSION = FsPermission.createImmutable(
    BigInt("700", radix = 8).toShort)

  /**
   * BigInt parses "644" as octal, giving 420, which fits in a Short; the result is owner
   * read/write and read for group and others. The directory permission above parses "700" to 448,
   * owner-only access.
   */
  val MR3_AM_FILE_PERMISSION = FsPermission.createImmutable(
    BigInt("644", radix = 8).toShort)

  /**
   * The same 644 bits as the file permission above, kept as text rather than an FsPermission.
   */
  val MR3_AM_LOCAL_FILE_PERMISSION = "644"

  val MR3_AM_SECURITY_SERVICE_AUTHORIZATION_TASK = "security.job.task.protocol.acl"
  val MR3_AM_SECURITY_SERVICE_AUTHORIZATION_CLIENT = "security.job.client.protocol.acl"

  val MR3_RESOURCESCHEDULER_LOCAL = "local"
  val MR3_RESOURCESCHEDULER_YARN = "yarn"
  val MR3_RESOURCESCHEDULER_KUBERNETES = "kubernetes"
  val MR3_RESOURCESCHEDULERS = {
    Seq(MR3_RESOURCESCHEDULER_LOCAL, MR3_RESOURCESCHEDULER_YARN, MR3_RESOURCESCHEDULER_KUBERNETES)
  }

  val MR3_TASKCOMMUNICATORTYPE_PROTOBUF = "protobuf"
  val MR3_TASKCOMMUNICATORTYPE_PROTOWRITABLE = "protowritable"
  val MR3_TASKCOMMUNICATORTYPE_WRITABLE = "writable"
  val MR3_TASKCOMMUNICATORTYPE_DIRECT = "direct"

  val MR3_CONTAINER_KILL_WAIT_WORKERVERTEX = "container.kill.wait.workervertex"
  val MR3_CONTAINER_KILL_NOWAIT = "container.kill.nowait"

  val MR3_DAG_QUEUE_SCHEME_COMMON = "common"
  val MR3_DAG_QUEUE_SCHEME_INDIVIDUAL = "individual"

  val MR3_TASKATTEMPT_QUEUE_SCHEME_BASIC = "basic"
  val MR3_TASKATTEMPT_QUEUE_SCHEME_SIMPLE = "simple"
  val MR3_TASKATTEMPT_QUEUE_SCHEME_OPT = "opt"
  val MR3_TASKATTEMPT_QUEUE_SCHEME_INDEXED = "indexed"
  val MR3_TASKATTEMPT_QUEUE_SCHEME_FINE = "fine"

  val MR3_DAG_PRIORITY_SCHEME_FIFO = "fifo"
  val MR3_DAG_PRIORITY_SCHEME_CONCURRENT = "concurrent"
  /**
   * The two DAG priority scheme names, fifo first.
   */
  val MR3_DAG_PRIORITY_SCHEMES = {
    Seq(MR3_DAG_PRIORITY_SCHEME_FIFO, MR3_DAG_PRIORITY_SCHEME_CONCURRENT)
  }

  //
  // Kubernetes
  //

  val KUBERNETES_MASTER_INTERNAL_URL = "https://kubernetes.default.svc"

  val KUBERNETES_POD_ROLE_LABEL = "mr3-pod-role"
  val KUBERNETES_POD_MASTER_ROLE = "master-role"
  val KUBERNETES_POD_WORKER_ROLE = "container-role"
  val KUBERNETES_POD_APP_ID_LABEL = "mr3-pod-app-id"
  val KUBERNETES_POD_APP_ID_ID_LABEL = "mr3-pod-app-id-id"
  val KUBERNETES_POD_APP_ATTEMPT_ID_LABEL = "mr3-pod-app-attempt-id"
  val KUBERNETES_WORKER_POD_ID_LABEL = "mr3-worker-pod-id"

  val KUBERNETES_POD_MASTER_NAME_PREFIX = "mr3master"
  val KUBERNETES_POD_WORKER_NAME_PREFIX = "mr3worker"
  // Runs during object initialization, so a hyphen in the worker prefix makes the first use of
  // MR3Constants throw an AssertionError when assertions are enabled.
  assert(!KUBERNETES_POD_WORKER_NAME_PREFIX.contains("-"))
  val KUBERNETES_SERVICE_MASTER_PREFIX = "service-master"

  val KUBERNETES_POD_MASTER_FLAG = "MR3_KUBERNETES_MASTER_FLAG"
  val KUBERNETES_POD_WORKER_FLAG = "MR3_KUBERNETES_WORKER_FLAG"
  val KUBERNETES_POD_WORKER_CREDENTIAL_ENV_NAME = "MR3_KUBERNETES_WORKER_CREDENTIALS"

  val KUBERNETES_MR3_CONF_CONFIGMAP_FILE = "mr3-conf.properties"

  val KUBERNETES_MASTER_SERVICE_LABEL = "mr3-master-service-label"

  /**
   * The service port 80 is the port the master service exposes; traffic on it is sent to port 8080
   * below on the selected pod.
   */
  val KUBERNETES_MASTER_SERVICE_PORT = 80
  val KUBERNETES_MASTER_SERVICE_TARGET_PORT = 8080

  val KUBERNETES_WORKER_SERVICE_LABEL = "mr3-worker-service-label"

  val MEMORY_USAGE_CHECK_SCHEME_AVERAGE = "average"
  val MEMORY_USAGE_CHECK_SCHEME_MAXIMUM = "maximum"
  val MEMORY_USAGE_CHECK_SCHEME_NONE = "none"
  /**
   * Collects the three memory usage check names, "none" included.
   */
  val MEMORY_USAGE_CHECK_SCHEMES = {
    Seq(MEMORY_USAGE_CHECK_SCHEME_AVERAGE, MEMORY_USAGE_CHECK_SCHEME_MAXIMUM, MEMORY_USAGE_CHECK_SCHEME_NONE)
  }

  //
  // Scheduling
  //

  val VERTEX_PRIORITY_SCHEME_INTACT = "intact"
  val VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_ROOTS = "roots"
  val VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_LEAVES = "leaves"
  val VERTEX_PRIORITY_SCHEME_POSTORDER = "postorder"
  val VERTEX_PRIORITY_SCHEME_NORMALIZE = "normalize"
  /**
   * Lists all five vertex priority scheme names in declaration order.
   */
  val VERTEX_PRIORITY_SCHEMES = {
    Seq(VERTEX_PRIORITY_SCHEME_INTACT, VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_ROOTS,
        VERTEX_PRIORITY_SCHEME_LONGEST_DISTANCE_FROM_LEAVES,
        VERTEX_PRIORITY_SCHEME_POSTORDER, VERTEX_PRIORITY_SCHEME_NORMALIZE)
  }

  //
  // Container
  //

  val PHYSICAL_HOST_ENV_VAR = "PHYSICAL_HOST"
}
