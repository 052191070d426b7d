/*
 * Collects shared helpers for locking, thread pools, resource arithmetic, staging paths,
 * serialization, logging setup and build checks. The lock wrappers and WaitCond run a by-name
 * block under a java.util.concurrent lock and release it in finally. The thread-pool builders
 * combine MR3ThreadFactory (naming, daemon flag, optional doAs user, context class loader) with
 * one of two rejection handlers, then wrap the executor as a Scala ExecutionContext with a
 * matching failure reporter. HadoopResource and MR3Resource give YARN Resources and
 * fractional-core resources componentwise arithmetic and partial-order comparisons. The
 * Writable/ByteString and length-prefixed byte helpers are reader/writer pairs whose formats must
 * match.
 */
package com.pelbevex.mr3.common

import java.io._
import java.security.PrivilegedExceptionAction
import java.util.concurrent._
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService}
import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.Writable
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.yarn.api.records.{LocalResource, Resource}
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.config.Configurator
import org.apache.logging.log4j.core.impl.Log4jContextFactory
import org.slf4j.LoggerFactory
import com.google.protobuf.ByteString
import com.pelbevex.mr3.{BuildInfo, DAGAPI}
import com.pelbevex.mr3.api.common.MR3ExceptionImplicits._
import com.pelbevex.mr3.dag.DAGClassLoader
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3Constants, MR3Exception, MR3UncheckedException}

/**
 * MR3 internal utilities
 */
private[mr3] object Utils {

  /**
   * The logger is named "common." plus the object's simple class name, which for a Scala object
   * carries a trailing "$".
   */
  val LOG = Logger(LoggerFactory.getLogger("common." + Utils.getClass.getSimpleName))

  /**
   * Guards the action from InterruptedException.
   */
  @throws[MR3Exception]("if InterrptedException thrown")
  def guardFatal[T](action: => T): T = {
    // Only InterruptedException is converted, into an MR3Exception that keeps it as the cause. The
    // interrupt status is not restored here. Every other exception, and the action's result, pass
    // through unchanged.
    try {
      action
    } catch {
      case e: InterruptedException =>
        throw new MR3Exception("Interrupted", e)
    }
  }

  /**
   * Guards the action from InterruptedException.
   */
  def guardInterrupted[T](action: => Unit): Unit = {
    // Unlike guardFatal, an interruption is swallowed. It is logged, the thread's interrupt status
    // is set again so later blocking calls still see it, and the method returns normally. Other
    // exceptions propagate.
    try {
      action
    } catch {
      case e: InterruptedException =>
        LOG.error("Setting the interrupt status", e)
        Thread.currentThread().interrupt()
    }
  }

  /**
   * Abstracts a lock for read/writer locks.
   */
  trait ReadWriteLock {
    /** Executed the action within the read lock */
    def read[T](eval: => T): T

    /** Executed the action within the write lock */
    def write[T](action: => T): T
  }

  // ReadWriteLock with wait/notify capability
  trait ReadWriteLockWaitCond extends ReadWriteLock {
    // wait/notify should be wrapped in write
    @throws[InterruptedException]
    def awaitInLock(time: Long, unit: TimeUnit): Boolean
    /**
     * The condition belongs to the write lock, so callers must already be inside write. Signalling
     * without holding it makes the underlying lock throw IllegalMonitorStateException.
     */
    def signalInLock(): Unit;
    def signalAllInLock(): Unit;
  }

  /**
   * Pairs one mutex with one condition. Methods without the InLock suffix take the lock
   * themselves. The InLock ones assume the caller is already inside lock, so checking a predicate
   * and then waiting or signalling happens atomically.
   */
  trait WaitCond {
    def lock[T](action: => T): T;

    /**
     * The timed await returns false if the time elapsed before a signal, as Condition.await does.
     * Spurious wakeups are possible, so callers should recheck their state in a loop.
     */
    @throws[InterruptedException]
    def await(time: Long, unit: TimeUnit): Boolean;
    @throws[InterruptedException]
    def await(): Unit;
    @throws[InterruptedException]
    def awaitInLock(time: Long, unit: TimeUnit): Boolean;
    @throws[InterruptedException]
    def awaitInLock(): Unit;

    def signal(): Unit;
    def signalInLock(): Unit;
    def signalAll(): Unit;
    def signalAllInLock(): Unit;
  }

  /**
   * Create a ReadWrite lock that allows concurrent reads but exclusive writes.
   * The current implementation is based on a ReentrantReadWriteLock.
   */
  private class MR3ReadWriteLock extends ReadWriteLock {
    /**
     * The lock is reentrant: a thread may nest read in read or write in write, and may take read
     * inside write. Taking write while holding only read blocks forever.
     */
    private val rwLock = new java.util.concurrent.locks.ReentrantReadWriteLock();
    private val rLock = rwLock.readLock();
    /**
     * This is protected so the subclass can build its condition on it; the read lock of a
     * ReentrantReadWriteLock cannot create conditions.
     */
    protected val wLock = rwLock.writeLock()
    override def read[T](eval: => T): T = {
      rLock.lock()
      // finally releases the lock even when eval throws, so a failed block never leaves the lock
      // held.
      try eval finally rLock.unlock()
    }
    override def write[T](action: => T): T = {
      wLock.lock()
      try action finally wLock.unlock()
    }
  }

  /**
   * Adds one condition tied to the write lock, so waiters and signallers must both run inside
   * write { ... }. await releases the write lock while waiting and takes it back before returning.
   */
  private class MR3ReadWriteLockWaitCond
    extends MR3ReadWriteLock
    with ReadWriteLockWaitCond {

    private val waitCond = wLock.newCondition()

    // wait/notify should be wrapped in write
    override def awaitInLock(time: Long, unit: TimeUnit): Boolean =
      // Returns false when the timeout elapses before a signal arrives.
      waitCond.await(time, unit)
    override def signalInLock(): Unit = waitCond.signal();
    override def signalAllInLock(): Unit = waitCond.signalAll()
  }

  def createReadWriteLock(): ReadWriteLock = {
    new MR3ReadWriteLock()
  }

  def createReadWriteLockWaitCond(): ReadWriteLockWaitCond = {
    new MR3ReadWriteLockWaitCond()
  }

  /**
   * Each call builds an independent ReentrantLock and condition, so waiters and signallers must
   * share the same WaitCond instance.
   */
  def createWaitCond(): WaitCond = {
    new WaitCond {
      private[this] val waitLock = new ReentrantLock()
      private[this] val waitCond = waitLock.newCondition()

      override def lock[T](action: => T): T = {
        waitLock.lock()
        try action finally waitLock.unlock()
      }
      // Locks, waits and unlocks in one call, so the caller cannot check a predicate under the
      // same lock. A signal sent before this call takes the lock is not remembered.
      override def await(time: Long, unit: TimeUnit): Boolean = lock {
        waitCond.await(time, unit)
      }
      override def await(): Unit = lock {
        waitCond.await()
      }
      // Must run inside lock { ... } after checking the awaited state; otherwise the condition
      // throws IllegalMonitorStateException.
      override def awaitInLock(time: Long, unit: TimeUnit): Boolean =
        waitCond.await(time, unit)
      override def awaitInLock(): Unit = waitCond.await()

      // signal wakes at most one waiter; signalAll wakes every waiter on this condition.
      override def signal(): Unit = lock {
        waitCond.signal()
      }
      override def signalInLock(): Unit = waitCond.signal()
      override def signalAll(): Unit = lock {
        waitCond.signalAll()
      }
      override def signalAllInLock(): Unit = waitCond.signalAll()
    }
  }

  /**
   * This counter is shared by every MR3ThreadFactory and starts at 1, so each factory gets a
   * distinct numeric suffix even when context names repeat.
   */
  private val threadFactoryNumber = new AtomicInteger(1)

  /**
   * A modification to a default ThreadFactory defined in Executors.
   *
   * - allow setting daemon
   * - use the given UserGroupInformation
   * - set the context ClassLoader to the given one
   */
  class MR3ThreadFactory(
      executionContextName: String,
      isDaemon: Boolean,
      userGroupInformation: Option[UserGroupInformation],
      classLoader: Option[ClassLoader])
    extends ThreadFactory {

    /**
     * Per-factory thread counter. Together with name it produces thread names such as "ctx-3-1"
     * and "ctx-3-2" for the third factory created with the name ctx.
     */
    private val threadNumber = new AtomicInteger(1)
    private val name = s"$executionContextName-${threadFactoryNumber.getAndIncrement()}"
    /**
     * Threads join the security manager's thread group when one is installed. Otherwise they join
     * the group of the thread that constructs the factory, as Executors.defaultThreadFactory does.
     */
    private val group = {
      val s = System.getSecurityManager
      if (s != null)
        s.getThreadGroup
      else
        Thread.currentThread().getThreadGroup
    }

    def newThread(runnable: Runnable): Thread = {
      val threadId = threadNumber.getAndIncrement()
      val threadName = s"$name-$threadId"

      // With a user, the Thread object is constructed inside doAs. If doAs throws, the error is
      // logged and the thread is created without it. A stack size of 0 lets the JVM choose.
      val thread = userGroupInformation match {
        case Some(ugi) =>
          try {
            ugi.doAs[Thread](new PrivilegedExceptionAction[Thread] {
              def run(): Thread = {
                new Thread(group, runnable, threadName, 0)
              }
            })
          } catch {
            case _: Exception =>
              LOG.error(s"Failed to create Thread in MR3ThreadFactory $executionContextName, " +
                "creating Thread without using UserGroupInformation")
              new Thread(group, runnable, threadName, 0)
          }
        case None =>
          new Thread(group, runnable, threadName, 0)
      }

      // Daemon threads do not keep the JVM alive; newFixedThreadPool always passes false here.
      thread.setDaemon(isDaemon)

      // A DAGClassLoader only gets an extra log line. Any given loader, whatever its type, becomes
      // the thread's context class loader.
      classLoader.foreach { loader =>
        loader match {
          case dagLoader: DAGClassLoader =>
            LOG.info(s"Setting DAGClassLoader ${dagLoader.dagIdStr} for Thread ${threadName}")
          case _ =>
        }
        thread.setContextClassLoader(loader)
      }

      thread
    }

    override def toString(): String = name
  }

  /**
   * Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
   * Corresponds to Executors.newFixedThreadPool(1, threadFactory).
   *
   * @see newFixedThreadPool
   */
  def newSingleThreadExecutor(
      executionContextName: String,
      rethrow: Boolean = false,
      ugi: Option[UserGroupInformation] = None,
      classLoader: Option[ClassLoader] = None): ExecutionContextExecutorService = {
    // This is a fixed pool of one thread, so tasks run one at a time in submission order.
    newFixedThreadPool(1, executionContextName, rethrow, ugi, classLoader)
  }

  /**
   * Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
   */
  def newFixedThreadPool(
      numThreads: Int,
      executionContextName: String,
      rethrow: Boolean = false,
      ugi: Option[UserGroupInformation] = None,
      classLoader: Option[ClassLoader] = None): ExecutionContextExecutorService = {

    // Core and maximum sizes are equal and the queue is unbounded. Extra tasks therefore wait in
    // the queue instead of adding threads, and the rejection handler fires only after shutdown.
    val threadPoolExecutor = new ThreadPoolExecutor(
      numThreads,
      numThreads,
      0L,
      TimeUnit.MILLISECONDS,
      new LinkedBlockingDeque[Runnable](),
      new MR3ThreadFactory(executionContextName, isDaemon = false, ugi, classLoader),
      if (rethrow) rejectedExecutionHandlerRethrow else rejectedExecutionHandlerNoRethrow)

    // With rethrow, a rejected task raises RejectedExecutionException to the submitter, and
    // failures go to rejectedExecutionReporter. Without it, rejections are only logged and
    // failures go to rejectedExecutionSwallower.
    ExecutionContext.fromExecutorService(
      threadPoolExecutor,
      if (rethrow) rejectedExecutionReporter _ else rejectedExecutionSwallower _)
  }

  /**
   * Creates a thread pool that creates new threads as needed, but will reuse previously constructed threads
   * when they are available.
   */
  def newCachedThreadPool(
      executionContextName: String,
      rethrow: Boolean = false,
      ugi: Option[UserGroupInformation] = None,
      keepAliveTimeMs: Long = 60L,
      isDaemon: Boolean = false,
      classLoader: Option[ClassLoader] = None): ExecutionContextExecutorService = {

    // With core size 0 and a SynchronousQueue, each task is either handed to an idle thread or
    // starts a new one, up to Int.MaxValue threads. Idle threads end after keepAliveTimeMs
    // milliseconds, 60 by default. Rejection then practically happens only after shutdown.
    val threadPoolExecutor = new ThreadPoolExecutor(
      0,
      Int.MaxValue,
      keepAliveTimeMs,
      TimeUnit.MILLISECONDS,
      new SynchronousQueue[Runnable](),
      new MR3ThreadFactory(executionContextName, isDaemon, ugi, classLoader),
      if (rethrow) rejectedExecutionHandlerRethrow else rejectedExecutionHandlerNoRethrow)

    if (isDaemon) {
      threadPoolExecutor.allowCoreThreadTimeOut(true)
    }

    ExecutionContext.fromExecutorService(
      threadPoolExecutor,
      if (rethrow) rejectedExecutionReporter _ else rejectedExecutionSwallower _)
  }

  /**
   * Creates a thread pool that can schedule commands to run after a given delay, or to execute periodically.
   */
  def newScheduledThreadPool(
      numThreads: Int,
      executionContextName: String,
      rethrow: Boolean = false,
      ugi: Option[UserGroupInformation] = None,
      isDaemon: Boolean = false,
      classLoader: Option[ClassLoader] = None): ScheduledExecutorService = {

    // numThreads is the core size. ScheduledThreadPoolExecutor keeps that pool with an unbounded
    // delay queue and rejects tasks only after shutdown.
    val threadPoolExecutor = new ScheduledThreadPoolExecutor(
      numThreads,
      new MR3ThreadFactory(executionContextName, isDaemon, ugi, classLoader),
        if (rethrow) rejectedExecutionHandlerRethrow else rejectedExecutionHandlerNoRethrow)

    // Cancelled tasks are removed from the work queue at once instead of staying until their delay
    // expires.
    if (isDaemon) {
      threadPoolExecutor.setRemoveOnCancelPolicy(true)
    }

    threadPoolExecutor
  }

  /**
   * Shutdown the thread pool gracefully by waiting for a specified period of time.
   */
  @throws[MR3Exception]("if ScheduledExecutorService interrupted")
  def shutdownScheduledThreadPool(
      scheduledExecutorService: ScheduledExecutorService,
      shutdownGracePeriod: Duration): Unit = {

    // shutdown stops new submissions but lets queued and running tasks continue during the grace
    // period. If the pool has still not terminated, shutdownNow drops queued tasks and interrupts
    // running ones. If the waiting thread is interrupted, MR3Exception is thrown and shutdownNow
    // is skipped.
    scheduledExecutorService.shutdown()
    try {
      scheduledExecutorService.awaitTermination(shutdownGracePeriod.toMillis, TimeUnit.MILLISECONDS)
    } catch {
      case e: InterruptedException =>
        throw new MR3Exception("ScheduledExecutorService interrupted", e)
    }
    if (!scheduledExecutorService.isTerminated) {
      scheduledExecutorService.shutdownNow() // Cancel currently executing tasks
    }
  }

  //////
  // RejectedExecutionHandler

  private val rejectedExecutionHandlerRethrow = new RejectedExecutionHandler {
    // The message uses the factory's toString, which is its pool name, so the log shows which pool
    // rejected which task class.
    override def rejectedExecution(r: Runnable, executor: ThreadPoolExecutor): Unit = {
      val msg = s"${executor.getThreadFactory} rejected ${r.getClass.getSimpleName}"
      LOG.warn(s"Rethrowing RejectedExecutionException: $msg")
      // Propagates to whoever called execute or submit.
      throw new RejectedExecutionException(s"Rethrown -- $msg")
    }
  }

  /**
   * The rejected task never runs and the submitter gets no error; only a warning is logged.
   */
  private val rejectedExecutionHandlerNoRethrow = new RejectedExecutionHandler {
    override def rejectedExecution(r: Runnable, executor: ThreadPoolExecutor): Unit = {
      val msg = s"Swallowing RejectedExecutionException: ${executor.getThreadFactory} rejected ${r.getClass.getSimpleName}"
      LOG.warn(msg)
    }
  }

  //////
  // Reporters for ExecutionContext

  def rejectedExecutionReporter(th: Throwable): Unit = {
    // Receives the failures the ExecutionContext reports from its tasks. Rejections only log a
    // warning, anything else is logged with its stack trace, and nothing is rethrown.
    th match {
      case _: RejectedExecutionException =>
        LOG.warn(s"Swallowed in rejectedExecutionReporter ${th.getClass.getSimpleName}")
      case _ =>
        LOG.error(s"Swallowed in rejectedExecutionReporter", th)
    }
  }

  def rejectedExecutionSwallower(th: Throwable): Unit = {
    th match {
      case _: RejectedExecutionException =>
        LOG.warn(s"Swallowed in rejectedExecutionSwallower ${th.getClass.getSimpleName}")
      case _ =>
        LOG.error(s"Swallowed in rejectedExecutionSwallower", th)
    }
    // Runs after logging. An AssertionError reported here makes assert throw a new AssertionError
    // from the reporter; every other Throwable ends here.
    assert(!th.isInstanceOf[AssertionError])
  }

  //////
  // Resource

  /** Addition of Resource objects */
  def +(x: Resource, y: Resource): Resource = Resource.newInstance(
    x.getMemorySize.toInt + y.getMemorySize.toInt,
    x.getVirtualCores + y.getVirtualCores)

  /** Subtraction of Resource objects */
  def -(x: Resource, y: Resource): Resource = Resource.newInstance(
    x.getMemorySize.toInt - y.getMemorySize.toInt,
    x.getVirtualCores - y.getVirtualCores)

  /**
   * Each operator treats memory as an Int and virtual cores separately. Comparisons are
   * componentwise and joined with &&, so they form a partial order: [2048MB, 4] and [4096MB, 2]
   * are neither < nor >= each other.
   */
  implicit class HadoopResource(resource: Resource) {
    def memory: Int = resource.getMemorySize.toInt
    def virtualCores: Int = resource.getVirtualCores
    def + (that: Resource): Resource = Resource.newInstance(
      memory + that.getMemorySize.toInt, virtualCores + that.getVirtualCores)
    def - (that: Resource): Resource = Resource.newInstance(
      memory - that.getMemorySize.toInt, virtualCores - that.getVirtualCores)
    /**
     * Gives the whole number of times that fits in this, limited by the scarcer dimension.
     * [8192MB, 4] / [2048MB, 1] = min(4, 4) = 4, and [8192MB, 2] / [2048MB, 1] = 2. A zero
     * component in that throws ArithmeticException.
     */
    def / (that: Resource): Int = (memory / that.memory).min(virtualCores / that.virtualCores)
    def == (that: Resource): Boolean = memory == that.getMemorySize.toInt &&
      virtualCores == that.virtualCores
    def < (that: Resource): Boolean = memory < that.getMemorySize.toInt &&
      virtualCores < that.virtualCores
    def <= (that: Resource): Boolean = memory <= that.getMemorySize.toInt &&
      virtualCores <= that.virtualCores
    def >= (that: Resource): Boolean = memory >= that.getMemorySize.toInt &&
      virtualCores >= that.virtualCores
    def * (num: Int): Resource = Resource.newInstance(memory * num, virtualCores * num)

    /**
     * This is not a componentwise minimum: when the two are incomparable, that is returned whole.
     * maxAtLeast likewise returns that unless this dominates it.
     */
    def minAtMost(that: Resource): Resource = if (this <= that) resource else that
    def maxAtLeast(that: Resource): Resource = if (this >= that) resource else that
    def isNonNegative = memory >= 0 && virtualCores >= 0
    def isNonZero = memory > 0 && virtualCores > 0

    /**
     * Whole virtual cores map to divisor 1.
     */
    def toMr3Resource: MR3Resource = MR3Resource(resource.getMemorySize, resource.getVirtualCores, 1)
  }

  /**
   * The `cores` can have a fractional part represented by `divisor`.
   * The actual number of cores is given by `cores` / `divisor`.
   */
  case class MR3Resource(memoryMb: Long, cores: Long, divisor: Int) {
    // The bound leaves room to multiply cores by a divisor of up to maxDivisor without overflowing
    // Long in reduce and the comparisons.
    require(cores < Long.MaxValue / MR3Resource.maxDivisor / 2L, s"Cores too large: $cores")
    // Divisor 1 means whole cores and 1000 means thousandths. A divisor of 0 or above maxDivisor
    // fails construction with IllegalArgumentException.
    require(1 <= divisor && divisor <= MR3Resource.maxDivisor, s"Core divisor out of range: $divisor")

    /**
     * Converts `q` / `p` and `y` / `x` to a common divisor.
     * @return `(a, b, d)` such that `q` / `p` = `a` / `d` and `y` / `x` = `b` / `d`
     *   (approximately if `p * x` exceeds [[MR3Resource.maxDivisor]])
     * @note `p * x` <= [[MR3Resource.maxDivisor]] * [[MR3Resource.maxDivisor]] and therefore does not overflow
     */
    private def reduce(q: Long, p: Int, y: Long, x: Int): (Long, Long, Int) = {
      // Three cases are exact and one is approximate. With p = 2 and x = 4, x is a multiple of p,
      // giving (2q, y, 4). With p = 3 and x = 4, d = 12, giving (4q, 3y, 12). With p = 1000 and x
      // = 3, 3000 is capped at 1000, so y / 3 becomes y * 1000 / 3 with the remainder truncated.
      if (p == x) (q, y, p)
      else if (p % x == 0) (q, y * p / x, p)
      else if (x % p == 0) (q * x / p, y, x)
      else {
        val d = (p * x).min(MR3Resource.maxDivisor)
        (q * d / p, y * d / x, d)
      }
    }

    /** @note May overflow if [[cores]] is too large */
    def + (that: MR3Resource): MR3Resource = {
      // Cores are added after bringing both to a common divisor. 1/2 core plus 250/1000 core
      // becomes 500/1000 + 250/1000 = 750/1000.
      val (a, b, d) = reduce(cores, divisor, that.cores, that.divisor)
      MR3Resource(memoryMb + that.memoryMb, a + b, d)
    }

    def - (that: MR3Resource): MR3Resource = {
      val (a, b, d) = reduce(cores, divisor, that.cores, that.divisor)
      // A negative result is allowed; callers use isNonNegative to see whether anything is left.
      MR3Resource(memoryMb - that.memoryMb, a - b, d)
    }

    def min(that: MR3Resource): MR3Resource = {
      val (a, b, d) = reduce(cores, divisor, that.cores, that.divisor)
      // Takes the componentwise minimum on a common divisor, unlike minAtMost, which returns one
      // whole operand.
      MR3Resource(memoryMb.min(that.memoryMb), a.min(b), d)
    }

    def * (num: Int): MR3Resource = MR3Resource(memoryMb * num, cores * num, divisor)

    /** Computes the maximum `x` such that that * `x` <= this */
    def / (that: MR3Resource): Int = {
      // Cores are compared by cross-multiplying divisors. For this = [4096MB, 3/1] and that =
      // [1024MB, 1/2], memory gives 4 and cores give 3*2 / (1*1) = 6, so the result is 4. The
      // assert rejects a zero component in that.
      assert(that.memoryMb > 0 && that.cores > 0)
      (memoryMb / that.memoryMb).min(cores * that.divisor / (that.cores * divisor)).toInt
    }

    /** Computes the minimum `x` such that that * `x` >= this */
    def div (that: MR3Resource): Option[Int] = {
      // Both ratios are rounded up and the larger one wins. For this = [4096MB, 3/1] and that =
      // [1024MB, 1/2], memory gives 4 and cores give divide(6, 1) = 6, so the result is Some(6),
      // and that * 6 = [6144MB, 6/2] covers this. The result is None when that is zero in a
      // dimension where this is positive.
      val memoryMultiple = divide(memoryMb, that.memoryMb)
      val coresMultiple = divide(cores * that.divisor, that.cores * this.divisor)
      val result = (memoryMultiple, coresMultiple) match {
        case (_, None) => None
        case (None, _) => None
        case (Some(m), Some(c)) => Some(math.max(m, c).toInt)
      }
      // Checks that the rounded-up multiple really covers this.
      assert(result.isEmpty || that * result.get >= this)
      result
    }

    /**
     * Ceiling division for non-negative values. divide(5, 2) = Some(3) and divide(0, 0) = Some(0).
     * divide(3, 0) = None, since no multiple of zero reaches 3.
     */
    private def divide(a: Long, b: Long): Option[Long] = {
      assert(a >= 0 && b >= 0)
      if (b == 0) {
        if (a > 0) None else Some(0)
      }
      else if (a % b == 0) Some(a / b) else Some(a / b + 1)
    }

    /** @note May overflow if [[cores]] is too large */
    def == (that: MR3Resource): Boolean = this.memoryMb == that.memoryMb &&
      cores * that.divisor == that.cores * divisor
    /** @note May overflow if [[cores]] is too large */
    def < (that: MR3Resource): Boolean = this.memoryMb < that.memoryMb &&
      cores * that.divisor < that.cores * divisor
    /** @note May overflow if [[cores]] is too large */
    def <= (that: MR3Resource): Boolean = this.memoryMb <= that.memoryMb &&
      cores * that.divisor <= that.cores * divisor
    /** @note May overflow if [[cores]] is too large */
    def >= (that: MR3Resource): Boolean = this.memoryMb >= that.memoryMb &&
      cores * that.divisor >= that.cores * divisor

    /**
     * Has the same partial-order caveat as HadoopResource: if neither operand dominates, that is
     * returned whole.
     */
    def minAtMost(that: MR3Resource): MR3Resource = if (this <= that) this else that
    def maxAtLeast(that: MR3Resource): MR3Resource = if (this >= that) this else that
    def isNonNegative = memoryMb >= 0 && cores >= 0
    def isNonZero = memoryMb > 0 && cores > 0

    /**
     * Cores are rounded up to whole virtual cores: 1500/1000 becomes 2 and 1/2 becomes 1.
     */
    def toResource: Resource = Resource.newInstance(memoryMb.toInt, ((cores + divisor - 1) / divisor).toInt)

    /**
     * Formats memory with the Mi suffix. 2048 MB with a multiplier of 1.5 gives "3072Mi"; the
     * product is truncated toward zero.
     */
    def memoryAmount(memoryMaxMultiplier: Double): String = {
      s"${(memoryMb * memoryMaxMultiplier).toLong}Mi"
    }

    /**
     * Fractional cores are written in thousandths with an m suffix, and whole cores as a plain
     * number. cores 1, divisor 2 and multiplier 1.0 give 1*1000/2 = 500, so "500m". Divisor 3
     * gives 333, because the integer division happens before the multiplier is applied.
     */
    def coresAmount(cpuMaxMultiplier: Double): String = {
      if (divisor > 1) {
        // e.g, '500m' represents 50% of CPU.
        val adjusted = (cores * MR3Resource.maxDivisor / divisor * cpuMaxMultiplier).toLong
        s"${adjusted}m"
      }
      else (cores * cpuMaxMultiplier).toLong.toString
    }

    /**
     * Divisor 1000 prints with an m suffix, e.g. [1024MB, 500m]. Other fractional divisors print
     * as cores/divisor, e.g. [1024MB, 1/2].
     */
    override def toString(): String =  divisor match {
      case 1 => s"[${memoryMb}MB, ${cores}]"
      case 1000 => s"[${memoryMb}MB, ${cores}m]"
      case _ => s"[${memoryMb}MB, ${cores}/${divisor}]"
    }
  }

  /**
   * maxDivisor squared, 1,000,000, fits in an Int, which reduce relies on when it multiplies two
   * divisors.
   */
  object MR3Resource {
    // maxDivisor * maxDivisor must not overflow
    val maxDivisor = 1000
  }

  /**
   * Zero memory and zero whole cores; isNonZero is false for it.
   */
  val emptyMr3Resource = MR3Resource(0, 0, 1)
  /**
   * An upper bound whose cores stay well below the limit checked by require, leaving headroom for
   * the multiplications in the comparisons.
   */
  val maxMr3Resource = MR3Resource(Long.MaxValue >> 1, Long.MaxValue / MR3Resource.maxDivisor / 2 / 1024, 1)

  /**
   * The divisor is taken from the protobuf unchanged, so a value outside 1..maxDivisor throws when
   * the MR3Resource is built.
   */
  def toMr3Resource(r: DAGAPI.ResourceProto): MR3Resource =
    MR3Resource(r.getMemoryMb, r.getVirtualCores, r.getCoreDivisor)

  implicit class MR3LocalResource(lr: LocalResource) {
    /**
     * Holds if the two resources refer to the same file with the same type, visibility, size,
     * timestamp and pattern.
     */
    def isCompatibleWith(that: LocalResource): Boolean = {
      // Only the file part of each URL is compared, so two resources with the same path but a
      // different scheme, host or port still count as compatible.
      lr.getResource.getFile == that.getResource.getFile &&
      lr.getType == that.getType &&
      lr.getVisibility == that.getVisibility &&
      lr.getSize == that.getSize &&
      lr.getTimestamp == that.getTimestamp &&
      lr.getPattern == that.getPattern
    }
  }

  //////
  // UserGroupInformation

  @UncheckedExceptions
  def getCurrentUser(): UserGroupInformation = UserGroupInformation.getCurrentUser()

  //////
  // Hadoop local source:

  def getKeytabStagingPath(systemStagingDir: Path): Path =
    // Each staging path joins the given directory with a fixed file name from MR3Constants. The
    // matching mapping method below uses the same constant as the key for its LocalResource.
    new Path(systemStagingDir, MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME)

  def getBinaryConfStagingPath(systemStagingDir: Path): Path =
    new Path(systemStagingDir, MR3Constants.MR3_BINARY_CONF_PB_FILE_NAME)

  def getAmMetaStagingPath(systemStagingDir: Path): Path =
    new Path(systemStagingDir, MR3Constants.MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME)

  def getSessionMetaStagingPath(systemStagingDir: Path): Path =
    new Path(systemStagingDir, MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME)

  def getDagProtoStagingPath(systemStagingDir: Path): Path =
    new Path(systemStagingDir, MR3Constants.MR3_DAG_PB_FILE_NAME)

  def getKeytabLocalResourceMapping(keytab: LocalResource): (String, LocalResource) =
    MR3Constants.MR3_TOKEN_RENEWAL_KEYTAB_FILE_NAME -> keytab

  def getBinaryConfLocalResourceMapping(binaryConf: LocalResource): (String, LocalResource) =
    MR3Constants.MR3_BINARY_CONF_PB_FILE_NAME -> binaryConf

  def getAmMetaLocalResourceMapping(amMeta: LocalResource): (String, LocalResource) =
    MR3Constants.MR3_AM_LOCAL_RESOURCES_PB_FILE_NAME -> amMeta

  def getSessionMetaLocalResourceMapping(sessionMeta: LocalResource): (String, LocalResource) =
    MR3Constants.MR3_SESSION_LOCAL_RESOURCES_PB_FILE_NAME -> sessionMeta

  def getDagProtoLocalResourceMapping(dagProto: LocalResource): (String, LocalResource) =
    MR3Constants.MR3_DAG_PB_FILE_NAME -> dagProto

  //////
  // Writable <-> ByteString

  /**
    * Converts a [[Writable]] to a [[ByteString]].
    *
    * @throws MR3UncheckedException if writing fails
    */
  def writableToByteString(writable: Writable) = {
    // Serialization happens entirely in memory, and the byte array is copied into an immutable
    // ByteString. An IOException from write is rethrown unchecked, so callers need no throws
    // clause.
    try {
      val byteArrayOS = new ByteArrayOutputStream();
      val dataOutput: DataOutput = new DataOutputStream(byteArrayOS);
      writable.write(dataOutput);
      val bytes: Array[Byte] = byteArrayOS.toByteArray();
      ByteString.copyFrom(bytes)
    } catch {
      case e: IOException =>
        throw new MR3UncheckedException("Utils.writableToByteString()", e)
    }
  }

  /** The inverse of writableToByteString() */
  def readFieldsFromByteString[T <: Writable](writable: T, byteString: ByteString): T = {
    // Fills the given instance in place through readFields and returns that same object. The
    // caller must pass an instance of the type that was written. Any bytes left after readFields
    // are not read.
    try {
      val bytes = byteString.toByteArray()
      val byteArrayIS = new ByteArrayInputStream(bytes)
      val dataInput = new DataInputStream(byteArrayIS)
      writable.readFields(dataInput)
      writable
    } catch {
      case e: IOException =>
        throw new MR3UncheckedException("Utils.readFieldsFromByteString()", e)
    }
  }

  //////
  // etc

  def appendSeparatorIfNecessary(directory: String): String = {
    // Only a trailing "/" is checked: "dir" becomes "dir/", "dir/" stays the same, and an empty
    // string becomes "/".
    if (!directory.endsWith("/")) directory + "/" else directory
  }

  // write the size of `bytes` before the content
  @throws(classOf[IOException])
  def writeBytes(out: DataOutput, bytes: Array[Byte]): Unit = {
    // The format is a 4-byte big-endian length followed by the raw bytes; readBytes expects
    // exactly this layout.
    out.writeInt(bytes.length)
    out.write(bytes)
  }

  @throws(classOf[IOException])
  def readBytes(in: DataInput): Array[Byte] = {
    // A negative length throws NegativeArraySizeException, and too few remaining bytes make
    // readFully throw EOFException.
    val size = in.readInt()
    val bytes = new Array[Byte](size)
    in.readFully(bytes)
    bytes
  }

  /**
   * Does nothing unless asynchronous logging is enabled in the configuration.
   */
  def checkAndSetAsyncLogging(mr3Conf: MR3Conf): Unit = {
    val asyncLogging: Boolean = mr3Conf.getAsyncLogging
    if (asyncLogging) {
      // The selector property is set before the new Log4jContextFactory is created, because the
      // factory reads it to pick its context selector. That factory then becomes the one
      // LogManager uses.
      System.setProperty(
        "Log4jContextSelector",
        "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector")

      LogManager.setFactory(new Log4jContextFactory())

      // An explicit log4j.configurationFile system property wins; otherwise the container's
      // default configuration file is used.
      val log4jConfigFile: String = Option(System.getProperty("log4j.configurationFile"))
        .getOrElse(MR3Constants.MR3_CONTAINER_LOG4J_CONFIG_FILE)
      Configurator.initialize("MR3Log4j2", log4jConfigFile)

      LOG.info(s"Asynchronous logging enabled with $log4jConfigFile")
    }
  }

  /**
   * Returns the build information.
   */
  def getBuildInfo(): String = {
    // f interpolation without format specifiers behaves like s here.
    val basic = f"name: ${BuildInfo.name}" +
      f", version: ${BuildInfo.version}" +
      f", minor: ${BuildInfo.minor}" +
      f", scala version: ${BuildInfo.scalaVersion}" +
      f", sbt version: ${BuildInfo.sbtVersion}" +
      f", built at: ${BuildInfo.builtAtString}"

    val license = s"licensed to ${BuildInfo.licensee} with capacity ${BuildInfo.capacityInGbOnK8s}GB on Kubernetes"

    // Counts whole days left, truncated by integer division: 36 hours gives 1, and the count turns
    // negative after expiry. The raw expiry timestamp in milliseconds is appended at the end.
    val durationInDays = (BuildInfo.expiry - System.currentTimeMillis()) / 1000 / 60 / 60 / 24
    val expiry = s"expires in $durationInDays day(s)"

    s"$basic, $license, $expiry, ${BuildInfo.expiry}"
  }

  /**
   * Checks if the build is not expired.
   * If expired, throws an exception.
   *
   * @throws IllegalArgumentException if expired
   */
  def checkBuildInfo(): Unit = {
    // require throws IllegalArgumentException once the current time reaches the expiry timestamp.
    require(System.currentTimeMillis() < BuildInfo.expiry, "License has expired")
  }

  /**
   * Returns the full printed trace, including causes and suppressed exceptions, as one string.
   */
  def expandToStackTrace(th: Throwable): String = {
    val sw = new StringWriter
    th.printStackTrace(new PrintWriter(sw))
    sw.toString
  }

  // Joins the Throwable and its chain of causes with " <- "
  def distillToDiagnostic(th: Throwable): String = {
    // Recurses through getCause. An IOException caused by a timeout gives "java.io.IOException: x
    // <- java.net.SocketTimeoutException: y". Each link uses toString only, so no stack frames are
    // included.
    th.getCause match {
      case null => s"${th.toString}"
      case cause: Throwable => s"${th.toString} <- ${distillToDiagnostic(cause)}"
    }
  }
}
