package com.pelbevex.mr3.master

import com.pelbevex.mr3.api.common.{Logger, MR3Exception}
import org.slf4j.LoggerFactory

import scala.collection.mutable

private[master]
object ServiceState extends Enumeration {
  val Uninited,
    Inited,
    Started,
    Stopped,
    Error
  = Value
}

import ServiceState._

private[master]
object Service {
  // LOG for Service protocol.
  val LOG = Logger(LoggerFactory.getLogger(classOf[Service].getSimpleName))
}

/**
 * Service life-cycle:
 *
 * {{{
 *                                         Service.stop(): Init/Started --> Stop
 *                                          /
 * Service(name) --> Service.initialize() ->  --> Service.start() --> Start
 *                                          \
 *                                           Service.stop(): Init --> Stop
 * }}}
 *
 * It should call [[notifyAll()]] whenever serviceState is modified. 
 */
private[mr3]
abstract class Service(val name: String) extends ServiceInterface {
  /**
   * Change this only while holding serviceLock and follow with serviceLock.notifyAll(), or
   * waitState callers never wake.
   */
  var serviceState: ServiceState.Value = ServiceState.Uninited

  protected val serviceLock = new AnyRef {
    override def toString = s"serviceLock for ${Service.this.name}"
  }

  def inServiceState(ss: ServiceState.Value*): Boolean = serviceLock.synchronized {
    ss.contains(serviceState)
  }
  
  def waitState(ss: ServiceState.Value*): Unit = serviceLock.synchronized {
    while (!ss.contains(serviceState))
      // The loop rechecks after every wake-up, so spurious or unrelated notifyAll calls are
      // absorbed. It returns only once the state is in ss, so an empty ss waits forever.
      serviceLock.wait()
  }
}

private[master]
trait ServiceInterface {
  def inServiceState(ss: ServiceState.Value*): Boolean

  @throws[InterruptedException]
  def waitState(ss: ServiceState.Value*): Unit
  
  @throws[MR3Exception]
  def initialize(): Unit
  @throws[MR3Exception]
  def start(): Unit
  @throws[MR3Exception]
  def stop(): Unit
}

/** 
 *  Automatically stop the Service when there is an error.
 *  And notify other threads that are waiting on serviceLock 
 *  when Service state has been updated.
 */
private[master] trait StateSetup extends Service {

  /** Make sure the Service is inited.
    *  No-op if the Service is already inited.
    *  Stop the Service when an error is encountered. */
  @throws[MR3Exception]
  abstract override def initialize(): Unit = serviceLock.synchronized {
    if (serviceState != Inited) {
      try {
        super.initialize()
        serviceState = Inited
      } catch {
        case ex: MR3Exception =>
          Service.LOG.error(s"Service $name.initialize(). Stopping the service and rethrowing: ", ex)
          serviceState = Error
          super.stop()
          serviceState = Stopped
          throw ex
      } finally {
        // Runs on success and on failure, so waiters also see Error and Stopped, not only the
        // normal outcome.
        serviceLock.notifyAll()
      }
    }
  }

  /** Make sure the Service is started.
    *  No-op if the Service is already started.
    *  Stop the Service when an error is encountered. */
  @throws[MR3Exception]
  abstract override def start(): Unit = serviceLock.synchronized {
    if (serviceState != Started) {
      try {
        super.start()
        serviceState = Started
      } catch {
        case ex: MR3Exception =>
          Service.LOG.error(s"Service $name.start(). Stopping the service and rethrowing: ", ex)
          serviceState = Error
          super.stop()
          serviceState = Stopped
          throw ex
      } finally {
        serviceLock.notifyAll()
      }
    }
  }

  /** Make sure the Service is stopped.
    *  No-op if the Service is already stopped.
    *  Set the Error state when an error is encountered. */
  @throws[MR3Exception]
  abstract override def stop(): Unit = serviceLock.synchronized {
    if (serviceState != Stopped) {
      try {
        super.stop()
        serviceState = Stopped
      } catch {
        case ex: MR3Exception =>
          Service.LOG.error(s"Service $name.stop(). Rethrowing: ", ex)
          // The state stays Error rather than Stopped, so a later stop() runs super.stop() again.
          serviceState = Error
          throw ex
      } finally {
        serviceLock.notifyAll()
      }
    }
  }
}

private[mr3]
abstract class ServiceDependent(name: String) extends Service(name) {
  protected var parents: Set[ServiceDependent] = _
  protected val children: mutable.Set[ServiceDependent] = mutable.Set.empty

  private def addChild(child: ServiceDependent): Unit = {
    children += child
  }

  def setParents(ps: ServiceDependent*): Unit = {
    // Duplicate parents collapse into one entry, so each parent records this child once.
    parents = Set(ps: _*)
    parents.foreach(_.addChild(this))
  }
}

/** A Service that has parents and children.
  * The dependency requires that,
  * - The starting of the Service is after the parent Services have started.
  * - The stopping of the Service is after the children Services have stopped.
  */
private[master]
trait DependencyCheck extends ServiceDependent {
  @throws[MR3Exception]
  abstract override def start(): Unit = {
    try {
      // setParents must have been called first, because parents stays null until then.
      parents.foreach(_.waitState(Started, Stopped, Error))
    } catch {
      case ex: InterruptedException =>
        throw new MR3Exception(
          "DependencyCheck.start()", ex)
    }
    // A parent that ended in Stopped or Error also ends the wait. The service is then left
    // unstarted and only logged, with no exception thrown.
    if (parents.forall(_.inServiceState(Started)))
      super.start()
    else
      Service.LOG.error(s"Service $name cannot start because of parent Services")
  }

  @throws[MR3Exception]
  abstract override def stop(): Unit = {
    try {
      // Children that ended in Error count as done, so a failed child does not block its parent's
      // stop.
      children.foreach(_.waitState(Stopped, Error))
    } catch {
      case ex: InterruptedException =>
        throw new MR3Exception(
          "DependencyCheck.stop()", ex)
    }
    super.stop()
  }
}
