/*
 * Keeps a small state machine for one container's launch, so that a launch request and a stop
 * request arriving on different threads agree on who won. Every method is synchronized on the
 * instance, so each check and the update that follows it happen together. A status starts Ready
 * and moves either to Launched or to Cancelled, whichever try call comes first. Launched can later
 * become Completed or LaunchFailed, and Cancelled can become LaunchFailed.
 */
package com.pelbevex.mr3.container

private[container] sealed trait LaunchStatusValue

private[container] class LaunchStatus {
  /**
   * Written and read only inside synchronized methods; it starts Ready for each new instance.
   */
  private[this] var launchStatus: LaunchStatusValue = LaunchStatusReady

  // Return true only if a launch can proceed.
  def trySetLaunched(): Boolean = synchronized {
    launchStatus match {
      case LaunchStatusReady =>
        launchStatus = LaunchStatusLaunched
        true
      case _ =>
        // stopRequest has arrived earlier
        assert(launchStatus == LaunchStatusCancelled)
        false
    }
  }

  // Return true only if the container is cancelled before being launched.
  def trySetCancelled(): Boolean = synchronized {
    // A second cancellation of the same status fails this assertion.
    assert(launchStatus != LaunchStatusCancelled)
    launchStatus match {
      case LaunchStatusReady =>
        launchStatus = LaunchStatusCancelled
        true
      case _ =>
        // launchRequest has arrived earlier
        false
    }
  }

  def isLaunched: Boolean = synchronized {
    launchStatus match {
      case LaunchStatusLaunched =>
        true
      case _ =>
        false
    }
  }

  def setLaunchFailed(): Unit = synchronized {
    // Cancelled is accepted here, so a launch that lost the race to a stop can still be recorded
    // as failed.
    assert(launchStatus == LaunchStatusLaunched || launchStatus == LaunchStatusCancelled)
    launchStatus = LaunchStatusLaunchFailed
  }

  def setCompleted(): Unit = synchronized {
    assert(launchStatus == LaunchStatusLaunched)
    launchStatus = LaunchStatusCompleted
  }
}

case object LaunchStatusCancelled extends LaunchStatusValue

case object LaunchStatusCompleted extends LaunchStatusValue

case object LaunchStatusLaunchFailed extends LaunchStatusValue

case object LaunchStatusLaunched extends LaunchStatusValue

case object LaunchStatusReady extends LaunchStatusValue
