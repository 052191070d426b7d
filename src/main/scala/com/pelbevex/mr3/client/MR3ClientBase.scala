package com.pelbevex.mr3.client

import scala.concurrent.ExecutionContextExecutorService

import com.pelbevex.mr3.MR3Runtime
import com.pelbevex.mr3.api.client.MR3Client
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants, MR3UncheckedException}
import com.pelbevex.mr3.common.Utils
import com.pelbevex.mr3.common.security.JobTokenSecretManager

/**
 * The part shared by MR3SessionClientImpl and MR3JobClientImpl: the FrameworkClient for
 * mr3.master.mode and the secret manager signing session tokens.
 */
private[mr3] abstract class MR3ClientBase(mr3Conf: MR3Conf) extends MR3Client {

  // ApplicationSubmissionContextBuilder and the local clients read MR3Runtime.env.
  MR3Runtime.initialize(mr3Conf)

  protected val frameworkClient: FrameworkClient = mr3Conf.getMasterMode match {
    case MR3Constants.MR3_MASTER_MODE_LOCAL_THREAD => new AMLocalThreadClient(mr3Conf)
    case MR3Constants.MR3_MASTER_MODE_LOCAL_PROCESS => new AMLocalProcessClient(mr3Conf)
    case MR3Constants.MR3_MASTER_MODE_YARN => new AMYarnClient(mr3Conf)
    case MR3Constants.MR3_MASTER_MODE_KUBERNETES => new AMK8sClient(mr3Conf)
    case masterMode => throw new MR3UncheckedException(s"Unknown master mode: $masterMode")
  }

  // with a random key
  protected val jobTokenSecretManager = new JobTokenSecretManager()

  /** Runs acknowledgeDagFinished() of DAGClients in job mode. */
  protected val acknowledgeExecutionContext: ExecutionContextExecutorService =
    Utils.newSingleThreadExecutor("MR3ClientAcknowledgeDagFinished")

  override def start(): Unit = {
    frameworkClient.start()
  }

  override def close(): Unit = {
    try {
      frameworkClient.close()
    } finally {
      // lets an acknowledgement already queued finish
      acknowledgeExecutionContext.shutdown()
    }
  }
}
