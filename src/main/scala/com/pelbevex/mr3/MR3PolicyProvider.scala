/*
 * Gives Hadoop service-level authorization the protocols the application master serves, mapping
 * each protocol class to the configuration key whose access list guards it.
 */
package com.pelbevex.mr3

import com.pelbevex.mr3.api.common.MR3Constants
import com.pelbevex.mr3.communicator.{TaskCommunicatorProtocolProtoWritable, TaskCommunicatorProtocolProtobufBlocking, TaskCommunicatorProtocolWritable}
import com.pelbevex.mr3.master.DAGClientHandlerProtocolBlocking
import org.apache.hadoop.security.authorize.{PolicyProvider, Service}

private[mr3] class MR3PolicyProvider extends PolicyProvider {

  /**
   * All three task communicator protocol classes share the task key, so one access list governs
   * task traffic whichever protocol is used. The client handler protocol has its own key.
   */
  private val mr3AppMasterServices: Vector[Service] = {
    Vector(
      new Service(MR3Constants.MR3_AM_SECURITY_SERVICE_AUTHORIZATION_TASK,
        classOf[TaskCommunicatorProtocolProtobufBlocking]),
      new Service(MR3Constants.MR3_AM_SECURITY_SERVICE_AUTHORIZATION_TASK,
        classOf[TaskCommunicatorProtocolProtoWritable]),
      new Service(MR3Constants.MR3_AM_SECURITY_SERVICE_AUTHORIZATION_TASK,
        classOf[TaskCommunicatorProtocolWritable]),
      new Service(MR3Constants.MR3_AM_SECURITY_SERVICE_AUTHORIZATION_CLIENT,
        classOf[DAGClientHandlerProtocolBlocking]))
  }

  // override PolicyProvider
  def getServices(): Array[Service] = mr3AppMasterServices.toArray
}
