/*
 * Builds classpath strings and environment-variable maps for MR3 master and worker containers,
 * picking a Kubernetes or YARN classpath layout from the MR3Conf modes. Each classpath helper
 * appends an entry followed by the platform path separator, so every built classpath ends with a
 * trailing separator. The environment helpers fill a mutable map from comma-separated specs
 * without overwriting existing keys, and build the container variables named by YARN's Environment
 * for a local container. Variable references are expanded with one shared Hadoop Shell regex,
 * which falls back to the process environment.
 */
package com.pelbevex.mr3.common

import java.io.File
import java.util.regex.{Matcher, Pattern}

import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.util.Shell
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.util.Apps
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

private[mr3] object EnvironmentUtils {
  val LOG = Logger(LoggerFactory.getLogger("common." + EnvironmentUtils.getClass.getSimpleName))

  /**
   * The Kubernetes layout is chosen when either the master mode or the worker mode is Kubernetes.
   * The YARN layout is built only when neither is.
   */
  def getMasterFrameworkClasspath(mr3Conf: MR3Conf, usingSingleArchive: Boolean): String = {
    if (mr3Conf.getMasterMode == MR3Constants.MR3_MASTER_MODE_KUBERNETES) {
      getFrameworkClasspathK8s(mr3Conf)
    } else if (mr3Conf.getAmWorkerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES) {
      getFrameworkClasspathK8s(mr3Conf)
    } else {
      getFrameworkClasspathYarn(mr3Conf, usingSingleArchive)
    }
  }

  /**
   * Unlike the master, only the worker mode decides here, and the master mode is ignored.
   */
  def getWorkerFrameworkClasspath(mr3Conf: MR3Conf, usingSingleArchive: Boolean): String = {
    if (mr3Conf.getAmWorkerMode == MR3Constants.MR3_WORKER_MODE_KUBERNETES) {
      getFrameworkClasspathK8s(mr3Conf)
    } else {
      getFrameworkClasspathYarn(mr3Conf, usingSingleArchive)
    }
  }

  /**
   * The order of entries matters, since earlier classpath entries win during class lookup. It goes
   * working directory, then archive dirs, then the additional classpath, then Hadoop jars or just
   * the config dir. Environment.$() yields a variable reference such as $PWD, which the launching
   * shell expands.
   */
  private def getFrameworkClasspathYarn(mr3Conf: MR3Conf, usingSingleArchive: Boolean): String = {
    val classpathBuilder = new StringBuilder

    appendPwd(classpathBuilder)

    if (usingSingleArchive) {
      classpathBuilder
        .append(Environment.PWD.$() + File.separator + MR3Constants.MR3_ARCHIVE_LOCAL_RESOURCE_NAME + File.separator + "*")
        .append(File.pathSeparator)
        .append(Environment.PWD.$() + File.separator + MR3Constants.MR3_ARCHIVE_LOCAL_RESOURCE_NAME + File.separator + "lib" +
          File.separator + "*")
        .append(File.pathSeparator)
    }

    appendClusterAdditionalClasspath(mr3Conf, classpathBuilder)

    val useHadoopLibs = mr3Conf.getClusterUseHadoopLibs
    if (useHadoopLibs) {
      // getStrings splits the comma-separated setting, and the YARN default list is used when the
      // key is unset. Each entry is trimmed before it is appended.
      mr3Conf.getStrings(YarnConfiguration.YARN_APPLICATION_CLASSPATH, YarnConfiguration.DEFAULT_YARN_APPLICATION_CLASSPATH)
        .foreach { c =>
          classpathBuilder.append(c.trim).append(File.pathSeparator)
        }
    } else {
      // Without Hadoop libs, only the Hadoop config directory is added, so its config files
      // resolve but no Hadoop jars are put on the classpath.
      classpathBuilder.
        append(Environment.HADOOP_CONF_DIR.$()).append(File.pathSeparator)
    }

    classpathBuilder.toString
  }

  private def getFrameworkClasspathK8s(mr3Conf: MR3Conf): String = {
    val classpathBuilder = new StringBuilder
    appendPwd(classpathBuilder)
    appendClusterAdditionalClasspath(mr3Conf, classpathBuilder)
    classpathBuilder.toString
  }

  private def appendPwd(classpathBuilder: StringBuilder): Unit = {
    classpathBuilder.
      append(Environment.PWD.$()).append(File.pathSeparator).
      append(Environment.PWD.$() + File.separator + "*").append(File.pathSeparator)
  }

  private def appendClusterAdditionalClasspath(mr3Conf: MR3Conf, classpathBuilder: StringBuilder): Unit = {
    val additionalClasspath = mr3Conf.getClusterAdditionalClasspath
    // A blank or whitespace-only value is skipped. A non-blank value is appended as given, without
    // trimming.
    if (!additionalClasspath.trim().isEmpty) {
      classpathBuilder.append(additionalClasspath).append(File.pathSeparator)
    }
  }

  /**
   * Joins with the separator when the key already exists. For example, with PATH="/a" on Unix,
   * appending "/b" gives "/a:/b". An absent key is simply set to value.
   */
  def appendToEnv(env: mutable.Map[String, String],
                  key: String,
                  value: String,
                  pathSeparator: String = File.pathSeparator): Unit = {
    val v = env.get(key) match {
      case Some(s) =>
        // TODO: need to append pathSeparator?
        s + pathSeparator + value
      case None =>
        value
    }
    env += key -> v
  }

  def addFromEnvStringIfAbsent(env: mutable.Map[String, String], envString: String): Unit = {
    // example envString: "LLAP_LOG_LEVEL,LANG=en_US.UTF-8,TEZ_CONF_DIR"
    if (envString != null && envString.length > 0) {
      // Each comma item is either NAME, which copies the value from the process environment, or
      // NAME=VALUE, which expands VALUE. An item with two or more '=' splits into three or more
      // parts and is rejected. The log shows only its first four characters.
      val childEnvs = envString.split(",")
      for (childEnv <- childEnvs) {
        val parts = childEnv.split("=")
        if (parts.length == 1) {
          val envKey = parts(0)
          if (env.isDefinedAt(envKey)) {    // do not overwrite existing key
            LOG.warn("environment variable already defined: " + envKey)
          } else {
            val envValue = System.getenv(envKey)
            if (envValue != null) {
              env += envKey -> envValue
              LOG.info("adding environment variable by reusing the current value: " + envKey)
            } else {
              LOG.warn("environment variable not defined in the system environment: " + envKey)
            }
          }
        } else if (parts.length == 2) {
          val envKey = parts(0)
          val rawEnvValue = parts(1)
          if (env.isDefinedAt(envKey)) {
            LOG.warn("environment variable already defined: " + envKey)
          } else {
            // The snapshot is taken per item, so references to keys added earlier in the same
            // string resolve. For example, "A=x,B=$A" sets B to "x".
            val expandedValue = expandEnvironmentFromString(rawEnvValue, env.toMap)
            env += envKey -> expandedValue
            LOG.info("adding environment variable with a given value: " + envKey)
          }
        } else {
          LOG.warn("environment variable string ill-formed: " + childEnv.take(4) + "----")
        }
      }
    }
  }

  def getLocalContainerEnv(containerIdStr: String,
                           host: String,
                           localDirs: String,
                           logDirs: String,
                           userName: String,
                           workingDir: String,
                           conf: Configuration): Map[String, String] = {
    val env = mutable.Map[String, String]()

    // This marker variable is always set to "0.1".
    env.put(MR3Constants.MR3_CLIENT_VERSION_ENV, "0.1")

    // APPLICATION_WEB_PROXY_BASE is not set
    // MALLOC_ARENA_MAX is set by yarn.nodemanager.admin-env

    env.put(Environment.JAVA_HOME.name(), System.getProperty("java.home"))

    // This builds the same workingDir/container_tokens location that getContainerTokensPath
    // returns.
    val tokenFilePath = new Path(workingDir, "container_tokens").toUri.getPath
    env.put("HADOOP_TOKEN_FILE_LOCATION", tokenFilePath)

    env.put(Environment.CONTAINER_ID.name, containerIdStr)
    env.put(Environment.NM_HOST.name, host)
    env.put(Environment.LOCAL_DIRS.name, localDirs)
    env.put(Environment.LOG_DIRS.name, logDirs)
    env.put(Environment.USER.name, userName)

    // LOGNAME gets the same user name as USER.
    env.put(Environment.LOGNAME.name, userName)

    env.put(Environment.HOME.name, conf.get("yarn.nodemanager.user-home-dir", "/home/"))

    env.put(Environment.PWD.name, workingDir)

    // HADOOP_CONF_DIR is copied only when the current process has it set.
    Option(System.getenv(Environment.HADOOP_CONF_DIR.name())).foreach { f =>
      env.put(Environment.HADOOP_CONF_DIR.name(), f)
    }

    if (!Shell.WINDOWS) {
      // "$$" is put in literally, and the launching shell replaces it with its process id.
      env.put("JVM_PID", "$$")
    }

    // Inherit additional variable from NodeManager as specified by "yarn.nodemanager.env-whitelist"
    val whileListEnvVars = conf.get("yarn.nodemanager.env-whitelist", YarnConfiguration.DEFAULT_NM_ENV_WHITELIST)
      .split(",").map(_.trim)
    // Names already set above are skipped, so whitelisted variables never override them. The rest
    // are copied only if present in the process environment.
    for (whileListEnvVar <- whileListEnvVars if !env.isDefinedAt(whileListEnvVar)) {
      Option(System.getenv(whileListEnvVar)).foreach { f =>
        env.put(whileListEnvVar, f)
      }
    }

    // from yarn.nodemanager.admin-env
    Apps.setEnvFromInputString(env.asJava, conf.get("yarn.nodemanager.admin-env",
      "MALLOC_ARENA_MAX=$MALLOC_ARENA_MAX"), File.pathSeparator)

    // The result is returned as an immutable copy.
    env.toMap
  }

  def getContainerTokensPath(workingDir: String): Path ={
    new Path(workingDir, "container_tokens")
  }

  /**
   * Each value is expanded in a single pass, against a snapshot of the map taken at that step.
   */
  def expandEnvironmentForLocalContainer(env: scala.collection.mutable.Map[String, String]): Unit = {
    for ( (key, value) <- env) {
      env.put(key, expandEnvironmentFromString(value, env.toMap))
    }
  }

  /**
   * Hadoop's Shell regex is platform-specific, for example $NAME on Unix, and group 1 captures the
   * variable name.
   */
  private val ENV_VARIABLE_PATTERN: Pattern = Pattern.compile(Shell.getEnvironmentVariableRegex)

  /**
   * Map entries take precedence over the process environment. A name found in neither is left as
   * written, because appendReplacement is skipped and appendTail copies the text. For example,
   * with A=x and B unset, "$A/$B" becomes "x/$B".
   */
  def expandEnvironmentFromString(rawStr: String, env: Map[String, String]): String = {
    val varValMatcher = ENV_VARIABLE_PATTERN.matcher(rawStr)
    val sb = new StringBuffer()
    while (varValMatcher.find()) {
      val envVar = varValMatcher.group(1)
      val replace = env.getOrElse(envVar, System.getenv(envVar))
      if (replace != null) {
        // quoteReplacement keeps any '$' or '\' in the value literal instead of treating it as a
        // group reference.
        varValMatcher.appendReplacement(sb, Matcher.quoteReplacement(replace))
      }
    }
    varValMatcher.appendTail(sb)
    sb.toString
  }

  /**
   * Returns true if a reference appears anywhere in str, not only when it is the whole string.
   */
  def isEnvVar(str: String): Boolean = {
    val varValMatcher = ENV_VARIABLE_PATTERN.matcher(str)
    varValMatcher.find()
  }

  def getEnvString(envName: String): Option[String] = {
    val envVal = System.getenv(envName)
    // An empty value is treated the same as an unset variable.
    if (envVal == null || envVal.isEmpty) None else Some(envVal)
  }
}
