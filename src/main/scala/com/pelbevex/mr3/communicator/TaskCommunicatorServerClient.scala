/*
 * Shared logger for the communicator server code, named from this object's class.
 */
package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.api.common.Logger
import org.slf4j.LoggerFactory

private[communicator] object TaskCommunicatorServerClient {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getSimpleName))
}
