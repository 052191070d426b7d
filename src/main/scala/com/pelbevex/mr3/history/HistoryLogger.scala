package com.pelbevex.mr3.history

import com.pelbevex.mr3.api.common.Logger
import org.apache.hadoop.yarn.api.records.timeline.TimelineEntity
import org.apache.hadoop.yarn.client.api.TimelineClient
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

private object HistoryLogger {
  val LOG = Logger(LoggerFactory.getLogger(classOf[HistoryLogger].getSimpleName))
}

/** A wrapper around the Hadoop TimelineClient for sending the HistoryEvent to the
  * YARN TimeLine Server.
  */
class HistoryLogger(domainId: String, client: TimelineClient) {
  import HistoryLogger.LOG

  def handle(event: HistoryEvent): Unit = {
    LOG.warn(s"HistoryLogger sending ${event}")

    try {
      // Each event makes one entity, sent in a single putEntities call.
      val response = client.putEntities(event.toTimelineEntity)

      // only entries with a non-zero error code are actual failures
      response.getErrors.asScala.foreach { err =>
        if (err.getErrorCode != 0) {
          LOG.warn(s"Error in sending HistoryEvent: ${err.getErrorCode} ${err.getEntityId}")
        }
      }

    } catch {
      // Every failure, fatal errors included, is only logged, so handle never throws and the event
      // is dropped.
      case e: Throwable =>
        LOG.warn(s"Error in calling TimelineClient: ${event}", e)

    }
  }
}
