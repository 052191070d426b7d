/*
 * Specializes TokenRenewer for worker containers, passing an empty list as the sixth argument and
 * overriding only the token lifetime and the default renew strategy.
 */
package com.pelbevex.mr3.worker

import com.pelbevex.mr3.api.common.MR3Conf
import com.pelbevex.mr3.common.security.TokenRenewer
import org.apache.hadoop.security.UserGroupInformation

@coop.plausible.nx.UncheckedExceptions
private[worker] class WorkerTokenRenewer(
  containerUgi: UserGroupInformation,
  appIdStr: String,
  mr3Conf: MR3Conf,
  executionContext: scala.concurrent.ExecutionContextExecutorService,
  getAdditionalUgis: () => List[UserGroupInformation],
  keytabPath: String)
    extends TokenRenewer(containerUgi, appIdStr, mr3Conf, executionContext, getAdditionalUgis, List.empty, keytabPath) {

  // slightly longer than the renewal fraction, capped at the full renewal interval
  override protected val tokenLifeTime: scala.concurrent.duration.Duration =
    // For example, a fraction of 0.75 gives 0.80 of the interval, while 0.98 gives 1.03, which is
    // capped to 1.0.
    tokenRenewalInterval * (tokenRenewalFraction + 0.05).min(1.0d)

  /**
   * As a lambda, each renewal runs the fetch again instead of reusing one result.
   */
  override protected val defaultRenewStrategy: TokenRenewer.RenewStrategy =
    () => obtainLatestCredentialsFromAmTokenRenewer()
}
