/*
 * Renews delegation tokens for the application master by logging in from the keytab, collecting
 * fresh HDFS and optionally Hive tokens into a new Credentials, and handing them out when they are
 * renewable. Renewable credentials go either in memory to each container group's task communicator
 * or into a numbered file in the system staging directory, after which older files are pruned.
 * credentialsIndex is shared by both paths: it numbers the in-memory distribution and names the
 * file. Hive classes are reached only through reflection.
 */
package com.pelbevex.mr3.master

import com.pelbevex.mr3.AppContext
import com.pelbevex.mr3.api.common.{MR3Conf, MR3Constants}
import com.pelbevex.mr3.common.CommonUtils
import com.pelbevex.mr3.common.fs.StagingDirUtils
import com.pelbevex.mr3.common.security.{TokenCache, TokenRenewer}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.io.Text
import org.apache.hadoop.security.token.{Token, TokenIdentifier}
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import coop.plausible.nx.UncheckedExceptions

import java.util.UUID
import scala.concurrent.ExecutionContextExecutorService
import scala.concurrent.duration.Duration

@UncheckedExceptions
private[master] class AMTokenRenewer(
  appMasterUgi: UserGroupInformation,
  appIdStr: String,
  appContext: AppContext,
  mr3Conf: MR3Conf,
  executionContext: ExecutionContextExecutorService,
  getAdditionalUgis: () => List[UserGroupInformation],
  additionalCredentials: List[Credentials],
  keytabPath: String)
extends TokenRenewer(
  appMasterUgi,
  appIdStr,
  mr3Conf,
  executionContext,
  getAdditionalUgis,
  additionalCredentials,
  keytabPath) {

  /**
   * Starts at 0 and is incremented before either use, so the first renewal is numbered 1.
   */
  private[this] var credentialsIndex: Int = 0

  /**
   * The lifetime is the renewal interval scaled by the renewal fraction, both taken from
   * TokenRenewer.
   */
  override protected val tokenLifeTime: Duration = tokenRenewalInterval * tokenRenewalFraction

  override protected val defaultRenewStrategy: TokenRenewer.RenewStrategy =
    this.obtainNewCredentialsFromServicesAndDistributeToTokenRenewers

  private[this] val confHiveMetastoreKerberosPrincipal: String =
    "hive.metastore.kerberos.principal"

  @throws[InterruptedException]
  @throws[java.io.IOException]
  @throws[ReflectiveOperationException]
  private def obtainNewCredentialsFromServicesAndDistributeToTokenRenewers(): Credentials = {
    // The fetched credentials are returned whether or not they are renewable. Only renewable ones
    // are distributed or written.
    this.loginFromKeytab {
      val newCredentials = this.obtainNewTokensFromServices()
      this.credentialsIndex += 1
      if (TokenRenewer.isRenewable(newCredentials)) {
        if (mr3Conf.getTokenRenewalPassCredentialsViaMemory) {
          this.setCredentialsFromAmTokenRenewer(newCredentials)

          // Distribute newCredentials
          val allContainerGroups = appContext.getAllContainerGroups
          TokenRenewer.LOG.info(
            s"Distributing new Credentials: " +
            s"$credentialsIndex to ${allContainerGroups.map(_.id)}")
          allContainerGroups.foreach(
            _.taskCommunicator.registerNewCredentials(newCredentials, credentialsIndex))
        }
        else {
          val (systemStagingDir, newCredentialsPath) = this.obtainNewCredentialsPath()
          TokenRenewer.LOG.info(s"Writing a new file containing Credentials: $newCredentialsPath")
          // newInstance returns a private FileSystem. Closing it in finally does not close the
          // cached instance that other code shares.
          val fs = FileSystem.newInstance(this.conf)
          try {
            this.writeToFile(newCredentials, newCredentialsPath, fs)
            this.cleanOldFiles(systemStagingDir, fs)
          } finally fs.close()
        }
      }
      newCredentials
    }
  }

  @throws[java.io.IOException]
  private def writeToFile(
    newCredentials: Credentials,
    newCredentialsPath: Path,
    fs: FileSystem
  ): Unit = {
    // The tokens are first written to a random name in the same directory and then renamed into
    // place, so the final path only appears once the write is complete.
    val tmpPath = new Path(newCredentialsPath.getParent, UUID.randomUUID().toString)
    newCredentials.writeTokenStorageFile(tmpPath, this.conf)
    fs.rename(tmpPath, newCredentialsPath)
  }

  @throws[java.io.IOException]
  private def cleanOldFiles(credentialsDir: Path, fs: FileSystem): Unit = {
    val credentialsFiles =
      this.listFilesSorted(
        credentialsDir,
        MR3Constants.MR3_TOKEN_RENEWAL_CREDENTIALS_FILE_NAME)
    val numFilesToKeep = mr3Conf.getTokenRenewalNumCredentialsFile
    // dropRight keeps the last numFilesToKeep entries in listFilesSorted's order and deletes the
    // rest. For example, with 5 files and a limit of 3, the first 2 are deleted. A limit of 0 or
    // less deletes every file.
    val filesToDelete = credentialsFiles.dropRight(numFilesToKeep)
    filesToDelete.foreach { credentialsFile =>
      fs.delete(credentialsFile.getPath, true)
    }
  }

  @throws[java.io.IOException]
  @throws[ReflectiveOperationException]
  private def obtainNewTokensFromServices(): Credentials = {
    val newCredentials = new Credentials()
    // The HDFS and Hive steps are independent. With both disabled, an empty Credentials is
    // returned.
    if (mr3Conf.getTokenRenewalHdfsEnabled) {
      val tokenRenewalHdfPaths = this.getTokenRenewalHdfsPaths
      TokenRenewer.LOG.info(
        s"Renewing HDFS token using ${tokenRenewalHdfPaths.mkString(",")}")
      TokenCache.obtainTokensForFileSystems(newCredentials, tokenRenewalHdfPaths, conf)
    }
    if (mr3Conf.getTokenRenewalHiveEnabled) {
      this.obtainNewHiveToken(newCredentials)
    }
    newCredentials
  }

  private def getTokenRenewalHdfsPaths: Array[Path] = {
    val amTokenRenewalPaths =
      CommonUtils.getTrimmedStrings(mr3Conf.getAmTokenRenewalPaths)
    // If no paths are configured, tokens are fetched for the system staging directory alone.
    if (amTokenRenewalPaths.isEmpty) {
      Array(StagingDirUtils.getSystemStagingDir(mr3Conf, appIdStr))
    }
    else {
      amTokenRenewalPaths.map(new Path(_))
    }
  }

  @throws[java.io.IOException]
  private def obtainNewCredentialsPath(): (Path, Path) = {
    val systemStagingDir = StagingDirUtils.getSystemStagingDir(mr3Conf, appIdStr)
    // In the third renewal, the name is the credentials file constant followed by "-3".
    val newPath =
      new Path(
        systemStagingDir,
        MR3Constants.MR3_TOKEN_RENEWAL_CREDENTIALS_FILE_NAME +
          s"-$credentialsIndex"
      )
    (systemStagingDir, newPath)
  }

  @throws[ReflectiveOperationException]
  private def obtainNewHiveToken(credentials: Credentials): Unit = {
    // Hive and HiveConf are loaded with Class.forName, so this code holds no compile-time
    // reference to either type.
    val hiveClazz =
      Class.forName("org.apache.hadoop.hive.ql.metadata.Hive")
    val getDelegationTokenMethod =
      hiveClazz.getMethod("getDelegationToken", classOf[String], classOf[String])
    val closeCurrentMethod = hiveClazz.getMethod("closeCurrent")
    val hiveConfClazz =
      Class.forName("org.apache.hadoop.hive.conf.HiveConf")
    val hiveConfConstructor =
      hiveConfClazz.getDeclaredConstructor(classOf[Configuration], classOf[Object])
    val getHiveMethod =
      hiveClazz.getMethod("get", hiveConfClazz)

    val hiveConf =
      // HiveConf is built from this renewer's conf together with the HiveConf class object.
      hiveConfConstructor.newInstance(conf, hiveConfClazz).asInstanceOf[Configuration]
    val principal = hiveConf.getTrimmed(confHiveMetastoreKerberosPrincipal, "")

    // If the principal is empty, only an error is logged and the credentials are left without a
    // Hive token.
    if (principal.nonEmpty) {
      TokenRenewer.LOG.info(s"Renewing Hive token using principal: $principal")
      try {
        val hive = getHiveMethod.invoke(null, hiveConf)
        val owner = UserGroupInformation.getCurrentUser.getUserName
        val tokenStr =
          getDelegationTokenMethod.invoke(hive, owner, principal).asInstanceOf[String]
        val hiveToken = new Token[TokenIdentifier]()
        // The metastore returns the token as a URL-safe string. It is decoded and stored under the
        // HiveServer2 delegation token alias.
        hiveToken.decodeFromUrlString(tokenStr)
        val alias = new Text("hive.server2.delegation.token")
        credentials.addToken(alias, hiveToken)
      } finally {
        // closeCurrent runs in finally, so the Hive object for this thread is released even when
        // fetching the token throws.
        closeCurrentMethod.invoke(null) // Hive.closeCurrent()
      }
    }
    else {
      TokenRenewer.LOG.error(
        s"Renewing Hive token fails because of empty principal: " +
        s"$confHiveMetastoreKerberosPrincipal"
      )
    }
  }
  }
