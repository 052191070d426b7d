package com.pelbevex.mr3.dag

/**
  * @param sendTaskSchedulerEventTaskAttemptFinished if true send [[TaskSchedulerEventTaskAttemptFinished]] to task scheduler
  * @param killedByTaskCommunicator if true, the task attempt is killed by TaskCommunicator
  * @param killedWhileRunningInContainerWorker if true, the task attempt was running in the container worker;
  *                                           requires killedByTaskCommunicator
  */
case class WorkerTaskEventTaskAttemptKilled(
  taskAttempt: WorkerTaskAttempt,
  hintHosts: Seq[String],
  sendTaskSchedulerEventTaskAttemptFinished: Boolean,
  killedByTaskCommunicator: Boolean,
  killedWhileRunningInContainerWorker: Boolean)
  extends WorkerTaskEvent {

  // Construction throws AssertionError if killedWhileRunningInContainerWorker is true but
  // killedByTaskCommunicator is false. Only TaskCommunicator kills can report a
  // running-in-container-worker kill; other combinations are accepted.
  assert(!killedWhileRunningInContainerWorker || killedByTaskCommunicator)
}
