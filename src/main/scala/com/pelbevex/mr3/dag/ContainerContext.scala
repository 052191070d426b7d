/*
 * Gathers what a container is set up with for one DAG: reuse settings, Java options and
 * environment, DAG id and the DAG's user identity.
 */
package com.pelbevex.mr3.dag

import com.pelbevex.mr3.api.DAGID
import org.apache.hadoop.security.{Credentials, UserGroupInformation}

private[mr3] case class ContainerContext(initialReuseConfig: ContainerReuseConfig,
                                         containerOptionEnv: ContainerOptionEnv,
                                         dagId: DAGID,
                                         dagUgi: UserGroupInformation,
                                         dagUserName: String) {
  /**
   * Not stored; read from dagUgi on each access.
   */
  def dagCredentials: Credentials = dagUgi.getCredentials
}
