/*
 * Builds JVM option strings and environment entries for containers, and writes a DAG as a GraphViz
 * file. Heap flags are rewritten so one computed -Xmx remains, and the fraction helpers derive
 * heap and native memory sizes from a container size. A configured log string is split by
 * parseLogParams (directly or via getContainerLogParams) into a level and optional parameters. The
 * level feeds appendLoggingOptsWithLogParams as a system property, and the parameters feed
 * addLogParamsToEnv as an environment entry. generateGraphViz is independent and writes a .dot
 * file inside the given directory.
 */
package com.pelbevex.mr3.common

import java.io.File

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.util.matching.Regex

import org.apache.hadoop.util.StringInterner
import org.apache.tez.dag.utils.Graph
import org.slf4j.LoggerFactory

import com.pelbevex.mr3.api.common._
import com.pelbevex.mr3.DAGAPI

private[mr3] object OptionUtils {

  val LOG: Logger = Logger(LoggerFactory.getLogger(s"common.${OptionUtils.getClass.getSimpleName}"))

  private[this] val LOG4J_CONFIGURATION_STR: String = "-Dlog4j.configurationFile"
  /**
   * Matches heap flags such as -Xmx4g or -Xms512m; the unit letter is optional, so -Xmx1024
   * matches too.
   */
  private[this] val regex: Regex = "-Xm[x|s][0-9]+[gGmMkK]?".r

  def addDefaultMemoryJavaOpts(
      containerContextJavaOpts: String,
      maxJavaHeapMemoryMb: Int,
      maxNativeMemoryMb: Int): String = {
    assert(containerContextJavaOpts != null)
    assert(maxJavaHeapMemoryMb > 0, maxJavaHeapMemoryMb)

    // Removing every existing heap flag first makes the appended -Xmx the only one; for example
    // "-Xmx4g -server" with 2048 becomes " -server -Xmx2048m".
    val javaOptsTrimmed = regex.replaceAllIn(containerContextJavaOpts, "")
    s"${javaOptsTrimmed} -Xmx${maxJavaHeapMemoryMb}m"
  }

  /**
   * Clamped to [2, memoryMb]: 1000 MB at 0.7 gives 700, at 0.001 gives 2, at 1.5 gives 1000; with
   * memoryMb below 2 the upper bound wins.
   */
  def getFractionHeapMemoryMb(memoryMb: Int, fraction: Double): Double = {
    (memoryMb * fraction).max(2).min(memoryMb) // at least 2MB and at most memoryMb MB
  }

  def getFractionHeapMemoryBytes(memoryMb: Int, fraction: Double): Double = {
    // Computed in Double so large sizes cannot overflow Int: 4096 MB is 4294967296 bytes, above
    // Int.MaxValue.
    val memoryBytes = memoryMb * 1024.0d * 1024.0d
    (memoryBytes * fraction).max(2*1024.0d*1024.0d).min(memoryBytes) // at least 2MB and at most memoryMb bytes
  }

  /**
   * Unlike the heap variants, no lower or upper bound is applied.
   */
  def getFractionNativeMemoryMb(memoryMb: Int, fraction: Double): Double = memoryMb * fraction

  /**
    * Parse log params into the actual log level and log parameters.
    *
    * @param logLevelStr A string with the log level, optionally followed by the separator
    *                    and the log parameters
    * @return An empty array if the input string is null or empty, an array [level] if it does
    *         not contain the separator, and an array [level, params] otherwise.
    */
  def parseLogParams(logLevelStr: String): Array[String] = {
    if (logLevelStr == null || logLevelStr.isEmpty) {
      return Array.empty
    }

    // Only the first separator splits; later occurrences stay inside the parameters, and the level
    // part is not trimmed.
    val separatorIndex = logLevelStr.indexOf(MR3Constants.MR3_CONTAINER_LOG_PARAMS_SEPARATOR)
    if (separatorIndex == -1) {
      // With no separator the whole trimmed string is the level, giving a one-element array.
      return Array(logLevelStr.trim())
    }

    Array(
      logLevelStr.substring(0, separatorIndex),
      logLevelStr.substring(separatorIndex + 1, logLevelStr.length).trim())
  }

  def getContainerLogParams(mr3Conf: MR3Conf): Array[String] = {
    val containerLogLevelStr: String = mr3Conf.getContainerLogLevel
    parseLogParams(containerLogLevelStr)
  }

  /**
    * Appends LOGGING_OPTS to the already constructed JAVA_OPTS
    * based on passed log parameters
    *
    * @param javaOpts Current java opts.
    * @param logParams An array containing log level and log params.
    * @param addYarnLogDir Flag that indicates whether -Dyarn.app.container.log.dir=<LOG_DIR>
    *                      needs to be added to java opts.
    * @return The combined java opts string with the YARN log opts.
    */
  def appendLoggingOptsWithLogParams(
      javaOpts: String, logParams: Array[String], addYarnLogDir: Boolean): String = {
    val vargs = ListBuffer[String]()
    vargs += javaOpts
    // javaOpts goes in first so the log4j check below also sees a configuration file already set
    // there.
    addLoggingOptsWithLogParams(vargs, logParams, addYarnLogDir)
    // Trimming drops the leading space left when javaOpts is empty.
    vargs.mkString(" ").trim()
  }

  def addLoggingOptsWithLogParams(
      vargs: ListBuffer[String], logParams: Array[String], addYarnLogDir: Boolean): Unit = {
    // An empty array adds nothing, leaving the options unchanged.
    if (logParams.nonEmpty) {
      // if the configuration file is not specified, set the log configuration.
      if (!vargs.exists(_.contains(LOG4J_CONFIGURATION_STR))) {
        vargs += s"${LOG4J_CONFIGURATION_STR}=${MR3Constants.MR3_CONTAINER_LOG4J_CONFIG_FILE}"
      }
      // Only the level is used here; the parameters reach the container through addLogParamsToEnv.
      val logLevel: String = logParams(0)
      vargs += s"-D${MR3Constants.MR3_ROOT_LOGGER_NAME}=${logLevel}"

      if (addYarnLogDir) {
        // The <LOG_DIR> text is appended literally, unexpanded.
        vargs += s"-Dyarn.app.container.log.dir=<LOG_DIR>"
      }
    }
  }

  def addLogParamsToEnv(
      environment: Map[String, String], logParams: Array[String]): Map[String, String] = {
     // Needs exactly two elements, which parseLogParams returns only when the separator was found,
     // and non-empty parameters; otherwise the map comes back as is.
     if(logParams.length == 2 && logParams(1) != null && logParams(1).nonEmpty) {
       val key = StringInterner.weakIntern(MR3Constants.MR3_CONTAINER_LOG_PARAMS)
       val value = StringInterner.weakIntern(logParams(1))
       environment.updated(key, value)
     } else {
       environment
     }
  }

  def generateGraphViz(dag: DAGAPI.DAGProto, outputDir: String): Unit = {
    // "a.b.Proc" gives "Proc"; a name with no dot or ending in a dot is returned whole.
    def getShortClassName(className: String): String = {
      val pos = className.lastIndexOf(".")
      if (pos == -1 || pos == className.length - 1) {
        return className
      }
      className.substring(pos + 1)
    }

    // Each run of non-word characters becomes one underscore, so "Map 1" becomes "Map_1".
    def sanitizeLabelForViz(label: String): String = {
      """[:\-\W]+""".r.replaceAllIn(label, "_")
    }

    val graph = new Graph(sanitizeLabelForViz(dag.getName))

    for (v <- dag.getVerticesList.asScala) {
      // The "]" is appended to the class name before shortening, so "x.MyProc" yields "MyProc]"
      // and the label still closes.
      val nodeLabel = sanitizeLabelForViz(v.getName) +
        s"[${getShortClassName(v.getProcessor.getClassName + "]")}"

      val n = graph.newNode(sanitizeLabelForViz(v.getName), nodeLabel)

      for (input <- v.getRootInputsList.asScala) {
        // Input node ids are vertex name, underscore, input name, keeping them apart from the
        // vertex node's id.
        val inputNode = graph.getNode(sanitizeLabelForViz(v.getName) +
          "_" + sanitizeLabelForViz(input.getName))

        inputNode.setLabel(s"${sanitizeLabelForViz(v.getName)}" +
          s"[${sanitizeLabelForViz(input.getName)}]")
        inputNode.setShape("box")

        // Edges run from each root input into its vertex.
        if (input.hasInputInitializer) {
          inputNode.addEdge(n, s"Input [inputClass=${getShortClassName(input.getLogicalInput.getClassName)}, " +
            s"initializer=${getShortClassName(input.getInputInitializer.getClassName)}]")
        } else {
          inputNode.addEdge(n, s"Input [inputClass=${getShortClassName(input.getLogicalInput.getClassName)}, " +
            s"initializer=None]")
        }
      }

      for (output <- v.getLeafOutputsList.asScala) {
        val outputNode = graph.getNode(
          sanitizeLabelForViz(v.getName) + "_" + sanitizeLabelForViz(output.getName))

        outputNode.setLabel(s"${sanitizeLabelForViz(v.getName)}" +
          s"[${sanitizeLabelForViz(output.getName)}]")
        outputNode.setShape("box")

        if (output.hasOutputCommitter) {
          // Edges run from the vertex out to each leaf output.
          n.addEdge(outputNode, s"Output [outputClass=${getShortClassName(output.getLogicalOutput.getClassName)}, " +
            s"committer=${getShortClassName(output.getOutputCommitter.getClassName)}]")
        } else {
          n.addEdge(outputNode, s"Output [outputClass=${getShortClassName(output.getLogicalOutput.getClassName)}, " +
            s"committer=None]")
        }
      }
    }

    for (e <- dag.getEdgesList.asScala) {
      // Endpoints are found by the same sanitized names used as node ids in the vertex loop.
      val n = graph.getNode(sanitizeLabelForViz(e.getInputVertexName))
      n.addEdge(graph.getNode(sanitizeLabelForViz(e.getOutputVertexName)),
        s"[input=${getShortClassName(e.getSrcLogicalOutput.getClassName)}, " +
        s"output=${getShortClassName(e.getDestLogicalInput.getClassName)}, " +
        s"dataMovement=${e.getDataMovementType.name.trim}")
    }

    try {
      val outputFile = outputDir + File.separator + dag.getName + ".dot"
      val baseDir = new File(outputDir + File.separator).getCanonicalFile
      // Canonical paths resolve "..", so a DAG name that would place the file outside outputDir is
      // rejected before saving.
      if (!new File(outputFile).getCanonicalFile.toPath.startsWith(baseDir.toPath)) {
        throw new IllegalArgumentException(
          s"DAG GraphViz file path is not inside ${outputDir}: ${outputFile}")
      }
      LOG.info(s"Generating DAG GraphViz file, dagName=${dag.getName}, filePath=${outputFile}")
      graph.save(outputFile)
    } catch {
      // Any failure, including the path check, is only logged, so generating the graph never fails
      // the caller.
      case e: Exception =>
        LOG.warn(s"Error occurred when trying to save graph structure for dag ${dag.getName}", e)
    }
  }

}
