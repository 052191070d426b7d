package com.pelbevex.mr3.api.common

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}

class MR3ConfTest {

  // the same rule as Hadoop's Configuration: innermost ${name} first, system properties before entries
  @Test
  @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a cycle must not loop forever
  def variablesAreSubstitutedOnRead(): Unit = {
    val conf = new MR3ConfBuilder(false).setAll(Seq(
      "dir" -> "${base}/x", "base" -> "/${user.name}", "nested" -> "${k${one}}", "one" -> "1", "k1" -> "ok", "user.name" -> "shadowed",
      "unresolved" -> "${missing}/${one}", "noName" -> "${}${one}", "cycle" -> "${cycle}")).build
    assertEquals(s"/${System.getProperty("user.name")}/x", conf.get("dir"))
    assertEquals("ok", conf.get("nested"))
    assertEquals("${missing}/${one}", conf.get("unresolved"))
    assertEquals("${}1", conf.get("noName"))
    assertTrue(scala.util.Try(conf.get("cycle")).failed.get.isInstanceOf[IllegalStateException])
  }
}
