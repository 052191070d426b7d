/*
 * Holds the process-wide RuntimeEnv, chosen by the MR3_RUNTIME setting and built by reflection
 * from a Tez or ASM class; initialize must run before env is read, since env starts as null and an
 * unknown runtime name throws.
 */
package com.pelbevex.mr3

import com.pelbevex.mr3.api.RuntimeEnv
import com.pelbevex.mr3.api.common.{Logger, MR3Conf, MR3UncheckedException}
import com.pelbevex.mr3.common.ReflectionUtils
import org.slf4j.LoggerFactory

private[mr3] object MR3Runtime {
  val LOG = Logger(LoggerFactory.getLogger(getClass.getName))

  var env: RuntimeEnv = null

  def initialize(mr3Conf: MR3Conf): Unit = {
    // Only the first call builds an env; later calls keep the existing one, even if their
    // configuration names a different runtime.
    if (env == null) {
      val runtime = mr3Conf.get(MR3Conf.MR3_RUNTIME, MR3Conf.MR3_RUNTIME_DEFAULT)
      LOG.info(s"Initializing MR3Runtime for $runtime")

      env = runtime match {
        case com.pelbevex.mr3.api.common.MR3Constants.MR3_RUNTIME_TEZ =>
          ReflectionUtils.createClazzInstance("com.pelbevex.mr3.tez.TezRuntimeEnv", Array[Class[_]](), Array[Object]())
            .asInstanceOf[RuntimeEnv]
        case com.pelbevex.mr3.api.common.MR3Constants.MR3_RUNTIME_ASM =>
          ReflectionUtils.createClazzInstance("com.pelbevex.mr3.asm.ASMRuntimeEnv", Array[Class[_]](), Array[Object]())
            .asInstanceOf[RuntimeEnv]
        case _ =>
          throw new MR3UncheckedException(s"Unknown runtime $runtime")
      }
      assert(env.isInstanceOf[RuntimeEnv])
    }
  }
}
