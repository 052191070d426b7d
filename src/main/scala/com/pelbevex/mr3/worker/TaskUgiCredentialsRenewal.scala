/*
 * Merges freshly obtained renewable credentials into a batch's credential copy, if the renewer
 * returns any, and logs the resulting counts of secret keys and the token kinds. createTaskBatch
 * applies it before the batch UGI receives the credentials, so the UGI starts with the renewed
 * tokens.
 */
package com.pelbevex.mr3.worker

import org.apache.hadoop.security.Credentials

import scala.collection.JavaConverters._

class TaskUgiCredentialsRenewal(taskBatchId: String, newCredentials: Credentials)
  extends (WorkerTokenRenewer => Unit) {

  override def apply(tokenRenewer: WorkerTokenRenewer): Unit = {
    tokenRenewer.tryGetNewRenewableCredentials(newCredentials, None).foreach { credentials =>
      newCredentials.addAll(credentials)
    }

    ContainerWorker.LOG.info(s"Credentials for $taskBatchId: SecretKeys = ${newCredentials.numberOfSecretKeys()}, " +
      s"Tokens = ${newCredentials.numberOfTokens()}: ${newCredentials.getAllTokens.asScala.map(_.getKind)}")
  }
}
