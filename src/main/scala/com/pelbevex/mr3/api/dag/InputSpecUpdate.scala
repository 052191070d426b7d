/*
 * Answers how many physical inputs a task index reads and whether a parallelism fits; the three
 * forms hold one count shared by all tasks, a per-task array, or a function with a fixed task
 * count.
 */
package com.pelbevex.mr3.api.dag

sealed trait InputSpecUpdate {
  def getNumPhysicalInputsForTask(taskIndex: Int): Int
  def isValidParallelism(parallelism: Int): Boolean
}

object InputSpecUpdate {
  /**
   * By default every task gets one physical input, and any parallelism is accepted.
   */
  val defaultInputSpecUpdate: InputSpecUpdate = new InputSpecUpdateCommonToAllTasks(1)
}

class InputSpecUpdateCommonToAllTasks(numPhysicalInputs: Int) extends InputSpecUpdate {
  override def getNumPhysicalInputsForTask(taskIndex: Int): Int = numPhysicalInputs
  override def isValidParallelism(parallelism: Int): Boolean = true
}

class InputSpecUpdateForIndividualTasks(numPhysicalInputsMap: Array[Int]) extends InputSpecUpdate {
  override def getNumPhysicalInputsForTask(taskIndex: Int): Int = numPhysicalInputsMap(taskIndex)
  /**
   * Only a parallelism equal to the array length fits, e.g. Array(2, 3) accepts 2 tasks.
   */
  override def isValidParallelism(parallelism: Int): Boolean =
    (parallelism == numPhysicalInputsMap.size)
}

class InputSpecUpdateFun(numTasks: Int, numPhysicalInputsFun: Int => Int) extends InputSpecUpdate {
  override def getNumPhysicalInputsForTask(taskIndex: Int): Int = {
    assert(taskIndex < numTasks, s"$taskIndex $numTasks")
    numPhysicalInputsFun(taskIndex)
  }
  override def isValidParallelism(parallelism: Int): Boolean = (parallelism == numTasks)
}
