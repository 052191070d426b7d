/*
 * Provides a per-DAG URLClassLoader that starts with no URLs under the given parent and gains them
 * through addUrls. It logs its creation, each batch of added URLs and its closing with the DAG id,
 * and the companion's close helper shuts one down.
 */
package com.pelbevex.mr3.dag

import java.io.IOException
import java.net.{URL, URLClassLoader}

import com.pelbevex.mr3.api.common.Logger
import org.slf4j.LoggerFactory

private[mr3] object DAGClassLoader {
  val LOG = Logger(LoggerFactory.getLogger(classOf[DAGClassLoader].getSimpleName))

  def close(dagClassLoader: DAGClassLoader): Unit = {
    try {
      dagClassLoader.close()
    }
    catch {
      // An IOException from close is only logged as a warning, so callers of this helper never see
      // it.
      case e: IOException =>
        LOG.warn("Error in DAGClassLoader.close()", e)
    }
  }
}

/**
  * The classloader that is used to load user submitted code in the DAG.
  */
class DAGClassLoader(
    val dagIdStr: String,
    parent: ClassLoader) extends URLClassLoader(Array[URL](), parent) {

  DAGClassLoader.LOG.info("DAGClassLoader created for " + dagIdStr)

  def addUrls(urls: List[URL]): Unit = {
    DAGClassLoader.LOG.info(s"DAGClassLoader adding URLs for ${dagIdStr}: ${urls}")

    urls.foreach(addURL)
  }

  @throws[IOException]
  override def close(): Unit = {
    DAGClassLoader.LOG.info("Closing DAGClassLoader for " + dagIdStr)
    super.close()
  }
}
