package com.pelbevex.mr3.worker

import java.nio.file.Files

import com.pelbevex.mr3.api.UserPayload
import com.pelbevex.mr3.communicator.Heartbeat
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DaemonTaskTaskCommunicatorClientTest {

  // The shuffle-handler-only worker's client: once its run-task commands are sent, each poll pauses before it
  // looks for the completion marker, and the daemon task's heartbeats are answered meanwhile.
  @Test
  def heartbeatsAreAnsweredWhileAPollPauses(): Unit = {
    val marker = new Path(Files.createTempDirectory("mr3-marker").resolve("done").toUri)
    val client = new DaemonTaskTaskCommunicatorClient(new Configuration, UserGroupInformation.createRemoteUser("app"),
      new Credentials, marker, "application_1_0001", "dag", "ShuffleHandler", "user", "Processor",
      UserPayload.emptyUserPayload, 0)
    val poll = new Thread(new Runnable {
      def run(): Unit = client.getContainerCommand("c1", 1L, false, false, false, 0)
    })
    poll.setDaemon(true)
    poll.start()
    Thread.sleep(500)
    val start = System.nanoTime
    assertFalse(client.handleHeartbeat("c1", new Heartbeat).terminateRuntimeTask)
    val elapsedMs = (System.nanoTime - start) / 1000000
    // the poll pauses 15 seconds
    assertTrue(elapsedMs < 5000, s"$elapsedMs ms")
  }
}
