/*
 * Base for the server side of task communication: subclasses supply start, stop and the address,
 * and this class keeps a concurrent map from container id string to its communicator and
 * ContainerID. A container must be registered before getTaskCommunicator can find it.
 */
package com.pelbevex.mr3.communicator

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

import com.pelbevex.mr3.api.common.MR3Exception
import com.pelbevex.mr3.container.ContainerID
import com.pelbevex.mr3.master.Service

private[mr3] abstract class TaskCommunicatorServer(name: String)
  extends Service(name) {

  import TaskCommunicatorServerClient.LOG

  private[this] val tcMap = new ConcurrentHashMap[String, (TaskCommunicatorForContainerWorker, ContainerID)]()

  def initialize(): Unit

  @throws[MR3Exception]
  def start(): Unit

  def stop(): Unit

  def getAddress: InetSocketAddress

  @throws[MR3Exception]
  protected def getTaskCommunicator(containerIdStr: String): (TaskCommunicatorForContainerWorker, ContainerID) = {
    val tc = tcMap.get(containerIdStr)
    if (tc == null) {
      val msg = "getTaskCommunicator fails: " + containerIdStr
      LOG.error(msg)
      throw new MR3Exception(msg)
    }

    tc
  }

  def registerContainer(containerId: ContainerID, taskCommunicator: TaskCommunicator): Unit = {
    val prev = tcMap.put(containerId.toString, (taskCommunicator, containerId))
    // Registering one id twice trips this assert, as does unregistering an id that is absent.
    assert(prev == null, s"$containerId")
  }

  def unregisterContainer(containerId: ContainerID): Unit = {
    val prev = tcMap.remove(containerId.toString)
    assert(prev != null, s"$containerId")
  }
}
