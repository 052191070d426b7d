/*
 * Checks that every TaskCommunicatorType survives its string encoding, that decoding "protobuf"
 * gives the protobuf type, and that an unknown string or null falls back to the direct type.
 */
package com.pelbevex.mr3.communicator

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TaskCommunicatorTypeTest {

  @Test
  def taskCommunicatorTypeFallsBackToDirect(): Unit = {
    TaskCommunicatorType.values.foreach { t =>
      assertEquals(t, TaskCommunicatorType.decode(TaskCommunicatorType.encode(t)))
    }
    assertEquals(TaskCommunicatorTypeProtobuf, TaskCommunicatorType.decode("protobuf"))
    assertEquals(TaskCommunicatorTypeDirect, TaskCommunicatorType.decode("no-such-type"))
    assertEquals(TaskCommunicatorTypeDirect, TaskCommunicatorType.decode(null))
  }
}
