/*
 * Builds a session or job configuration for a given master mode and checks which framework client
 * the factories pick. An unrecognized mode string fails with MR3UncheckedException naming it, and
 * each of the four known mode constants yields its own AM client class.
 */
package com.pelbevex.mr3.client

import com.pelbevex.mr3.api.client.{MR3JobClient, MR3SessionClient}
import com.pelbevex.mr3.api.common.{MR3Conf, MR3ConfBuilder, MR3Constants, MR3UncheckedException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

class MasterModeTest {

  private def conf(mode: String, session: Boolean) = new MR3ConfBuilder(false)
    .set(MR3Conf.MR3_MASTER_MODE, mode).setBoolean(MR3Conf.MR3_AM_SESSION_MODE, session).build

  @Test
  def unknownMasterModeIsRefused(): Unit = {
    val e = Try(MR3SessionClient("s", conf("local", true), None, Map.empty, None, Map.empty)).failed.get
    assertTrue(e.isInstanceOf[MR3UncheckedException] && e.getMessage.contains("local"), e.toString)
  }

  // frameworkClient is protected, so it is read through its accessor
  @Test
  def eachMasterModePicksItsFrameworkClient(): Unit = {
    Map(MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD -> classOf[AMLocalThreadClient],
      MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS -> classOf[AMLocalProcessClient],
      MR3Constants.MR3_MASTER_MODE_YARN -> classOf[AMYarnClient],
      MR3Constants.MR3_MASTER_MODE_KUBERNETES -> classOf[AMK8sClient]).foreach { case (mode, clazz) =>
      val client = MR3JobClient("j", conf(mode, false))
      // getMethod on MR3ClientBase reaches the accessor by reflection, and the mode is passed as
      // the failure message so a mismatch names the mode.
      assertEquals(clazz, classOf[MR3ClientBase].getMethod("frameworkClient").invoke(client).getClass, mode)
    }
  }
}
