package com.pelbevex.mr3.api.security

import com.pelbevex.mr3.api.common.MR3Conf
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.security.authorize.AccessControlList
import org.apache.hadoop.yarn.api.records.ApplicationAccessType

import scala.collection.JavaConverters._

/**
 * ACLs in the format of AccessControlList ("users groups", or "*" for everyone). The owner of the
 * session (amUser) always has access, and the owner of a DAG (dagUser) has access to its DAG. A
 * user with an AM-level right has the same right on every DAG. With ACLs disabled, every check
 * passes.
 */
class ACLManager private (
    private val amUser: String,
    private val dagUser: Option[String],
    private val aclsEnabled: Boolean,
    private val amViewAcls: AccessControlList,
    private val amModifyAcls: AccessControlList,
    dagViewAcls: AccessControlList,
    dagModifyAcls: AccessControlList) {

  /** for the session, with the AM ACLs of mr3Conf */
  def this(amUser: String, mr3Conf: MR3Conf) =
    this(amUser, None, mr3Conf.getAmAclsEnabled,
      ACLManager.getAcls(mr3Conf, MR3Conf.MR3_AM_VIEW_ACLS),
      ACLManager.getAcls(mr3Conf, MR3Conf.MR3_AM_MODIFY_ACLS),
      new AccessControlList(""), new AccessControlList(""))

  /** for a DAG, with the DAG ACLs of dagConf */
  def this(amAclManager: ACLManager, dagUser: String, dagConf: MR3Conf) =
    this(amAclManager.amUser, Some(dagUser), amAclManager.aclsEnabled,
      amAclManager.amViewAcls, amAclManager.amModifyAcls,
      ACLManager.getAcls(dagConf, MR3Conf.MR3_AM_DAG_VIEW_ACLS),
      ACLManager.getAcls(dagConf, MR3Conf.MR3_AM_DAG_MODIFY_ACLS))

  def checkAMViewAccess(ugi: UserGroupInformation): Boolean = checkAccess(ugi, amViewAcls, None)

  def checkAMModifyAccess(ugi: UserGroupInformation): Boolean = checkAccess(ugi, amModifyAcls, None)

  def checkDAGViewAccess(ugi: UserGroupInformation): Boolean =
    checkAMViewAccess(ugi) || checkAccess(ugi, dagViewAcls, dagUser)

  def checkDAGModifyAccess(ugi: UserGroupInformation): Boolean =
    checkAMModifyAccess(ugi) || checkAccess(ugi, dagModifyAcls, dagUser)

  private def checkAccess(ugi: UserGroupInformation, acls: AccessControlList, owner: Option[String]): Boolean = {
    val user = ugi.getShortUserName
    !aclsEnabled || user == amUser || owner.contains(user) || acls.isUserAllowed(ugi)
  }

  /** the AM ACLs, with amUser added, as YARN application ACLs */
  def toYARNACls: java.util.Map[ApplicationAccessType, String] = {
    def withAmUser(acls: AccessControlList): String = {
      val yarnAcls = new AccessControlList(acls.getAclString)
      yarnAcls.addUser(amUser)
      yarnAcls.getAclString
    }
    val acls =
      if (aclsEnabled)
        Map(ApplicationAccessType.VIEW_APP -> withAmUser(amViewAcls),
          ApplicationAccessType.MODIFY_APP -> withAmUser(amModifyAcls))
      else
        Map(ApplicationAccessType.VIEW_APP -> "*", ApplicationAccessType.MODIFY_APP -> "*")
    acls.asJava
  }
}

private object ACLManager {
  private def getAcls(conf: MR3Conf, key: String): AccessControlList = new AccessControlList(conf.get(key, ""))
}
