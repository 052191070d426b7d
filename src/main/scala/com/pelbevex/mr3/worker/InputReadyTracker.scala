/*
 * Tracks which logical inputs and merged input groups of a task are ready, and lets task threads
 * block until any or all of a chosen set of inputs become ready. All readiness flags sit in one
 * map guarded by the wait condition's lock. The setters flip a flag and wake waiters only when it
 * first turns from false to true. Marking a single input ready also passes it to every merged
 * input whose group lists that vertex. abort wakes all waiters and makes them throw
 * InterruptedException.
 */
package com.pelbevex.mr3.worker

import java.util.concurrent.TimeUnit

import com.pelbevex.mr3.api.common.MR3UncheckedException
import com.pelbevex.mr3.api.worker.{GroupInputSpec, InputSpec, RunLogicalInput}
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.common.Utils.WaitCond

import scala.collection.mutable
import scala.util.control.ControlThrowable

private[worker]
class InputReadyTracker(inputSpecs: List[InputSpec],
                        groupInputSpecs: List[GroupInputSpec],
                        runtimeTask: RuntimeTask) {
  private[this] val waitCond: WaitCond = Utils.createWaitCond()

  /**
   * runLogicalInputName -> ready
   */
  private[this] val runLogicalInputsReady = mutable.HashMap.empty[String, Boolean]

  private[this] var aborted: Boolean = false

  // Keys are source vertex names and group names, all starting unready; any name not registered
  // here fails the require in the setters.
  runLogicalInputsReady ++= inputSpecs.map(_.srcVertexName -> false)
  runLogicalInputsReady ++= groupInputSpecs.map(_.groupName -> false)

  def setLogicalInputReady(inputName: String): Unit = {
    RuntimeTask.LOG.info(s"setLogicalInputReady(): $inputName")

    // put returns the previous flag, so None means the name was never registered and Some(true)
    // means a repeated call, which does nothing more.
    val prevReady = waitCond.lock {
      runLogicalInputsReady.put(inputName, true)
    }

    require(prevReady.isDefined, s"LogicalInput $inputName unknown")

    if (prevReady.get == false) {
      val logicalInput = runtimeTask.getLogicalInput(inputName).get

      // A vertex may belong to several groups, so each matching merged input is told about the
      // same logical input.
      for (spec <- groupInputSpecs.filter(_.vertexNames.contains(inputName))) try {
        RuntimeTask.LOG.info(s"setComponentLogicalInputReady() $spec")
        runtimeTask.getMergedLogicalInput(spec.groupName).get.setComponentLogicalInputReady(logicalInput)
      } catch {
        case t: Throwable =>
          assert(!t.isInstanceOf[ControlThrowable])
          throw new MR3UncheckedException(s"InputReadyTracker.setLogicalInputReady(): $inputName", t)
      }

      waitCond.signalAll()
    }
  }

  def setMergedLogicalInputReady(groupName: String): Unit = {
    RuntimeTask.LOG.info(s"setMergedLogicalInputReady(): $groupName")

    val prevReady = waitCond.lock {
      runLogicalInputsReady.put(groupName, true)
    }

    require(prevReady.isDefined, s"MergedLogicalInput $groupName unknown")

    if (prevReady.get == false) {
      waitCond.signalAll()
    }
  }

  @throws[InterruptedException]
  def waitForAnyInputReady(runLogicalInputs: List[RunLogicalInput],
                           timeoutMillis: Long = -1): Option[RunLogicalInput] = {
    RuntimeTask.LOG.info(s"waitForAnyInputReady(): runLogicalInputs = ${runLogicalInputs.map(_.name)}")

    var runLogicalInput: Option[RunLogicalInput] = None
    var notFailed: Boolean = true

    waitCond.lock {
      // the ready inputs are looked up again even after a timeout
      while (!aborted && {
        // find keeps list order, so if both A and B are ready for the list [A, B], A is returned.
        runLogicalInput = runLogicalInputs.find(li => runLogicalInputsReady(li.name))
        notFailed && runLogicalInput.isEmpty
      }) {
        // A negative timeout, the default -1, waits with no limit.
        if (timeoutMillis >= 0) {
          // After a timeout the ready inputs are still checked once more, so an input that became
          // ready is returned instead of None. The full timeout restarts after every wakeup.
          notFailed = waitCond.awaitInLock(timeoutMillis, TimeUnit.MILLISECONDS)
        }
        else {
          waitCond.awaitInLock()
        }
      }

      // Abort wins over a ready input.
      if (aborted) {
        throw new InterruptedException("waitForAnyInputReady() aborted")
      }
    }

    RuntimeTask.LOG.info(s"waitForAnyInputReady(${runLogicalInputs.map(_.name)}) returns ${runLogicalInput.map(_.name)}")
    runLogicalInput
  }

  @throws[InterruptedException]
  def waitForAllInputsReady(runLogicalInputs: List[RunLogicalInput],
                            timeoutMillis: Long = -1): Boolean = {
    RuntimeTask.LOG.info(s"waitForAllInputsReady(): runLogicalInputs = ${runLogicalInputs.map(_.name)}")

    var notFailed: Boolean = true

    waitCond.lock {
      // A timed-out wait ends the loop without checking again and returns false. An empty list
      // returns true at once.
      while (!aborted
               && notFailed
               && runLogicalInputs.map(_.name).exists(n => !runLogicalInputsReady(n))) {
        if (timeoutMillis >= 0) {
          notFailed = waitCond.awaitInLock(timeoutMillis, TimeUnit.MILLISECONDS)
        }
        else {
          waitCond.awaitInLock()
        }
      }

      if (aborted) {
        throw new InterruptedException("waitForAllInputsReady() aborted")
      }
    }

    RuntimeTask.LOG.info(s"waitForAllInputsReady(${runLogicalInputs.map(_.name)}) returns $notFailed")
    notFailed
  }

  /**
   * The flag is never cleared, so every current and later wait throws.
   */
  def abort(): Unit = {
    waitCond.lock {
      aborted = true
      waitCond.signalAllInLock()
    }
  }
}
