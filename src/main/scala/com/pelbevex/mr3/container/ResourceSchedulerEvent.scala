/*
 * A marker event type shared across mr3, with one container-only event, Reschedule.
 */
package com.pelbevex.mr3.container

private[mr3] trait ResourceSchedulerEvent

private[container] object ResourceSchedulerEvent {
  /**
   * As a case object it is a single instance, so every Reschedule compares equal.
   */
  case object Reschedule extends ResourceSchedulerEvent
}
