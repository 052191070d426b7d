/*
 * Serves the client-facing DAG RPC on the master side and holds the protobuf codecs that both ends
 * of that RPC share. Each handler in DAGClientHandlerProtocolServer follows the same sequence:
 * decode the request with its codec object, check the caller's access, delegate to
 * dagClientHandler, and encode the result. Access is checked for the current Hadoop user. Calls
 * that name a DAG use the ACLManager of that DAG, found among running DAGs or finished DAG
 * summaries. All other calls use the application-wide ACLManager from appContext. The codec
 * objects are private[mr3] and are used symmetrically, so each encode must stay the exact inverse
 * of its decode.
 */
package com.pelbevex.mr3.master

import java.io.IOException
import java.security.AccessControlException

import com.google.protobuf.RpcController
import coop.plausible.nx.UncheckedExceptions
import org.apache.hadoop.ipc.ProtocolInfo
import org.apache.hadoop.security.{Credentials, UserGroupInformation}
import org.apache.hadoop.security.token.TokenInfo
import org.apache.hadoop.util.StringInterner
import org.apache.hadoop.yarn.api.records.LocalResource
import org.apache.hadoop.yarn.security.client.ClientToAMTokenSelector

import com.pelbevex.mr3.DAGAPI.DAGProto
import com.pelbevex.mr3.api.client.{DAGStatus, SessionStatus, VertexStatus}
import com.pelbevex.mr3.api
import com.pelbevex.mr3.api.security.ACLManager
import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC
import com.pelbevex.mr3.common.{DAGClientHandlerProtoConverters, DAGID, Utils}
import com.pelbevex.mr3.AppContext

/**
 * The server side of DAGClient RPC.
 */
private[master]
class DAGClientHandlerProtocolServer(
    appContext: AppContext, dagClientHandler: DAGClientHandlerInterface)
  extends DAGClientHandlerProtocolBlocking {

  import DAGClientHandlerProtocolRPC._

  import DAGClientServerRPC.LOG

  /**
   * Declared as a def, so it reads appContext each time a check runs and is never held in a field;
   * a change in appContext is seen by the next check.
   */
  private[this] def aclManager: ACLManager = appContext.aclManager

  /**
   * When a DAG id is given, checks view access on that DAG's own ACLs. An MR3Exception, for
   * example an unknown or retired id raised by aclManagerWith, is logged and turned into an
   * unrecoverable DAGStatus instead of failing the RPC. An AccessControlException is not caught
   * and reaches the caller. Without an id, it checks application-wide view access, passes None to
   * the handler and catches nothing.
   */
  @UncheckedExceptions
  override def getDagStatus(
      rpcController: RpcController,
      requestProto: GetDagStatusRequestProto): GetDagStatusResponseProto = {
    // dagIdStr is None exactly when the request proto has no dagIdStr field; see
    // GetDagStatus.Request.decode.
    val (dagIdStr, includeCounters) = GetDagStatus.Request.decode(requestProto)
    val dagStatus = if (dagIdStr.nonEmpty) {
      try {
        checkDagViewAccess(dagIdStr.get)
        dagClientHandler.getDagStatus(dagIdStr, includeCounters)
      }
      catch {
        case e: api.common.MR3Exception =>
          LOG.error(s"getDagStatus() failed: $dagIdStr", e)
          api.client.DAGStatus.unrecoverableDagStatus(e)
      }
    }
    else {
      // This branch has no try, so any exception from the access check or the handler propagates
      // to the RPC layer.
      checkViewAccess()
      dagClientHandler.getDagStatus(dagIdStr, includeCounters)
    }

    GetDagStatus.Response.encode(dagStatus)
  }

  /**
   * The DAG id is required here, so the per-DAG view check always runs. Both an
   * InterruptedException and an MR3Exception are logged and turned into an unrecoverable DAGStatus
   * that carries the cause. timeoutMillis is forwarded to the handler unchanged.
   */
  @UncheckedExceptions
  override def getDagStatusWait(
      rpcController: RpcController,
      requestProto: GetDagStatusWaitRequestProto): GetDagStatusWaitResponseProto = {
    val (dagIdStr, includeCounters, timeoutMillis) =
      GetDagStatusWait.Request.decode(requestProto)
    val dagStatusWait = try {
      checkDagViewAccess(dagIdStr)
      dagClientHandler.getDagStatusWait(dagIdStr, includeCounters, timeoutMillis)
    } 
    catch {
      case tie: InterruptedException =>
        LOG.error(s"getDagStatusWait() failed: $dagIdStr", tie)
        api.client.DAGStatus.unrecoverableDagStatus(tie)
      case e: api.common.MR3Exception =>
        LOG.error(s"getDagStatusWait() failed: $dagIdStr", e)
        api.client.DAGStatus.unrecoverableDagStatus(e)
    }

    GetDagStatusWait.Response.encode(dagStatusWait)
  }

  /**
   * Same branching as getDagStatus. An MR3Exception on the per-DAG path is swallowed without
   * logging, and it becomes the cause-less unrecoverable VertexStatus.
   */
  @UncheckedExceptions
  override def getVertexStatus(
      rpcController: RpcController,
      requestProto: GetVertexStatusRequestProto): GetVertexStatusResponseProto = {
    val (dagIdStr, vertexName, includeCounters) = GetVertexStatus.Request.decode(requestProto)
    val vertexStatus = if (dagIdStr.nonEmpty) {
      try {
        checkDagViewAccess(dagIdStr.get)
        dagClientHandler.getVertexStatus(dagIdStr, vertexName, includeCounters)
      }
      catch {
        case e: api.common.MR3Exception =>
          api.client.VertexStatus.unrecoverableVertexStatus
      }
    }
    else {
      checkViewAccess()
      dagClientHandler.getVertexStatus(dagIdStr, vertexName, includeCounters)
    }

    GetVertexStatus.Response.encode(vertexStatus)
  }

  /**
   * Modify access is per DAG when an id is given and application-wide otherwise. Nothing is
   * caught, so an unknown DAG id fails the call with the MR3Exception from aclManagerWith. The
   * response carries no fields.
   */
  @UncheckedExceptions
  override def tryKillDag(
      rpcController: RpcController,
      requestProto: TryKillDagRequestProto): TryKillDagResponseProto = {
    val dagIdStr = TryKillDag.Request.decode(requestProto)
    if (dagIdStr.nonEmpty)
      checkDagModifyAccess(dagIdStr.get)
    else
      checkModifyAccess()

    dagClientHandler.tryKillDag(dagIdStr)

    TryKillDag.Response.encode()
  }

  /**
   * Uses the same access rule as tryKillDag. The handler is called only after the check passes,
   * and exceptions propagate to the caller.
   */
  @UncheckedExceptions
  override def acknowledgeDagFinished(
      rpcController: RpcController,
      requestProto: AcknowledgeDagFinishedRequestProto): AcknowledgeDagFinishedResponseProto = {
    val dagIdStr = AcknowledgeDagFinished.Request.decode(requestProto)
    if (dagIdStr.nonEmpty)
      checkDagModifyAccess(dagIdStr.get)
    else 
      checkModifyAccess()

    dagClientHandler.acknowledgeDagFinished(dagIdStr)

    AcknowledgeDagFinished.Response.encode()
  }

  /**
   * Needs only application-wide view access, even though the result lists every DAG id the handler
   * reports.
   */
  @UncheckedExceptions
  override def getAllDags(
      rpcController: RpcController,
      requestProto: GetAllDagsRequestProto): GetAllDagsResponseProto = {
    checkViewAccess()

    val dagIdStrs = dagClientHandler.getAllDags

    GetAllDags.Response.encode(dagIdStrs)
  }

  /**
   * Same access rule and response type as getAllDags. Only the handler call differs.
   */
  @UncheckedExceptions
  override def getAllRunningDags(
      rpcController: RpcController,
      requestProto: GetAllDagsRequestProto): GetAllDagsResponseProto = {
    checkViewAccess()

    val dagIdStrs = dagClientHandler.getAllRunningDags

    GetAllDags.Response.encode(dagIdStrs)
  }

  /**
   * The modify check runs before the request is decoded, so an unauthorized caller's DAG payload
   * and credentials are never deserialized. The reply carries the DAG id string returned by the
   * handler.
   */
  @UncheckedExceptions
  override def submitDag(
      rpcController: RpcController,
      requestProto: SubmitDagRequestProto): SubmitDagResponseProto = {
    checkModifyAccess()

    val (dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials) =
      SubmitDag.Request.decode(requestProto)

    val dagIdStr = dagClientHandler.submitDag(
      dagProto, dagUserName, additionalAmLocalResources, additionalAmCredentials)

    SubmitDag.Response.encode(dagIdStr)
  }

  /**
   * Requires application-wide modify access. The reply carries no fields, and exceptions from the
   * handler propagate.
   */
  @UncheckedExceptions
  override def shutdownDagAppMaster(
      rpcController: RpcController,
      requestProto: ShutdownDagAppMasterRequestProto): ShutdownDagAppMasterResponseProto = {
    checkModifyAccess()

    dagClientHandler.shutdownDagAppMaster()

    ShutdownDagAppMaster.Response.encode()
  }
  
  /**
   * Requires application-wide view access. The handler's SessionStatus value is mapped to its
   * proto form by GetSessionStatus.Response.
   */
  @UncheckedExceptions
  override def getSessionStatus(
      rpcController: RpcController,
      requestProto: GetSessionStatusRequestProto): GetSessionStatusResponseProto = {
    checkViewAccess()

    val sessionStatus = dagClientHandler.getSessionStatus()

    GetSessionStatus.Response.encode(sessionStatus)
  }
  
  /**
   * Requires view access, not modify access, because it only reads a count. The decoded memory
   * size is passed through unchanged.
   */
  @UncheckedExceptions
  override def getNumContainerWorkers(
      rpcController: RpcController,
      requestProto: GetNumContainerWorkersRequestProto): GetNumContainerWorkersResponseProto = {
    checkViewAccess()

    val taskMemoryInMb = GetNumContainerWorkers.Request.decode(requestProto)

    val numContainerWorkers = dagClientHandler.getNumContainerWorkers(taskMemoryInMb)

    GetNumContainerWorkers.Response.encode(numContainerWorkers)
  }

  /**
   * Requires application-wide modify access. There are no request fields to decode.
   */
  @UncheckedExceptions
  override def stopContainerWorkers(
      rpcController: RpcController,
      requestProto: StopContainerWorkersRequestProto): StopContainerWorkersResponseProto = {
    checkModifyAccess()
    
    dagClientHandler.stopContainerWorkers()

    StopContainerWorkers.Response.encode()
  }

  /**
   * Requires application-wide modify access, the same as shutdownDagAppMaster.
   */
  @UncheckedExceptions
  override def closeDagAppMaster(
      rpcController: RpcController,
      requestProto: CloseDagAppMasterRequestProto): CloseDagAppMasterResponseProto = {
    checkModifyAccess()
    
    dagClientHandler.closeDagAppMaster()

    CloseDagAppMaster.Response.encode()
  }

  /**
   * The per-DAG ACLManager is resolved before any access decision. An unknown or retired id
   * therefore fails with an MR3Exception, not an AccessControlException.
   */
  @throws[IOException]
  @throws[api.common.MR3Exception]
  private def checkDagModifyAccess(dagIdStr: String): Unit = {
    val user = UserGroupInformation.getCurrentUser
    val aclMan = aclManagerWith(dagIdStr)
    val operation = "DAG modify"
    checkAccess(aclMan.checkDAGModifyAccess(user), s"User $user cannot perform ${operation} operations")
  }

  /**
   * Mirrors checkDagModifyAccess but asks the per-DAG ACLManager for view access.
   */
  @throws[IOException]
  @throws[api.common.MR3Exception]
  private def checkDagViewAccess(dagIdStr: String): Unit = {
    val user = UserGroupInformation.getCurrentUser
    val aclMan = aclManagerWith(dagIdStr)
    val operation = "DAG view"
    checkAccess(aclMan.checkDAGViewAccess(user), s"User $user cannot perform ${operation} operations")
  }

  /**
   * Checks against the application-wide ACLManager, so it never depends on any DAG id and cannot
   * throw MR3Exception.
   */
  @throws[IOException]
  private def checkModifyAccess(): Unit = {
    val user = UserGroupInformation.getCurrentUser
    val operation = "AM modify"
    checkAccess(aclManager.checkAMModifyAccess(user), s"User $user cannot perform ${operation} operations")
  }

  @throws[IOException]
  private def checkViewAccess(): Unit = {
    val user = UserGroupInformation.getCurrentUser
    val operation = "AM view"
    checkAccess(aclManager.checkAMViewAccess(user), s"User $user cannot perform ${operation} operations")
  }

  /**
   * msg is by-name, so the denial message, including the user's string form, is built only when
   * access is refused.
   */
  private def checkAccess(check: Boolean, msg: => String): Unit = {
    if (!check) {
      throw new AccessControlException(msg)
    }
  }

  /**
   * Searches running DAGs first, then finished DAG summaries, and returns the first ACLManager
   * found. If neither has the id, an id still listed among open container group creator DAG ids is
   * reported as retired. Any other id is reported as unknown, after its DAGID cache entry is
   * cleared.
   */
  @throws[api.common.MR3Exception]
  private def aclManagerWith(dagIdStr: String): ACLManager = {
    val dagId = DAGID.fromString(dagIdStr)

    // The for/yield over the Option is a map: Some(manager) when the DAG is running, None
    // otherwise.
    val aclMan = for (runningDag <- appContext.getRunningDag(dagId)) yield runningDag.aclManager

    if (aclMan.nonEmpty) {
      aclMan.get
    }
    else {
      val aclMan2 = for (finishedDagSummary <- appContext.getFinishedDagSummary(dagId)) yield finishedDagSummary.aclManager

      if (aclMan2.nonEmpty) {
        aclMan2.get
      }
      else {
        // Only the retired case keeps DAGID's cache entry, because it throws before the
        // clearCacheWithDagId call below.
        if (appContext.getOpenContainerGroupCreatorDagIds.contains(dagId))
          throw new api.common.MR3Exception(s"DAGID already retired: $dagId")

        DAGID.clearCacheWithDagId(dagId)
        throw new api.common.MR3Exception(s"Unknown DAGID: $dagIdStr")
      }
    }
  }
}

/**
 * The DAG id is optional on the wire. For example, encode(None, true) leaves dagIdStr unset, and
 * decode then returns (None, true), which selects the application-wide branch on the server.
 */
private[mr3] object GetDagStatus {
  object Request {
    def encode(dagIdStr: Option[String], includeCounters: Boolean)
    : DAGClientHandlerProtocolRPC.GetDagStatusRequestProto = {
      val builder = DAGClientHandlerProtocolRPC.GetDagStatusRequestProto.newBuilder()
      if (dagIdStr.nonEmpty)
        builder.setDagIdStr(dagIdStr.get)
      builder
        .setIncludeCounters(includeCounters)
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetDagStatusRequestProto)
    : (Option[String], Boolean) = {
      (if (proto.hasDagIdStr) Some(proto.getDagIdStr) else None,
       proto.getIncludeCounters)
    }
  }
  
  object Response {
    def encode(dagStatus: DAGStatus): DAGClientHandlerProtocolRPC.GetDagStatusResponseProto = {
      DAGClientHandlerProtocolRPC.GetDagStatusResponseProto.newBuilder()
        .setDagStatus(DAGStatus.encode(dagStatus))
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetDagStatusResponseProto): DAGStatus = {
      DAGStatus.decode(proto.getDagStatus)
    }
  }

}

/**
 * The DAG id is always set on encode and read directly on decode, with no presence check, unlike
 * GetDagStatus.
 */
private[mr3] object GetDagStatusWait {
  object Request {
    def encode(dagIdStr: String, includeCounters: Boolean, timeoutMillis: Long)
    : DAGClientHandlerProtocolRPC.GetDagStatusWaitRequestProto = {
      DAGClientHandlerProtocolRPC.GetDagStatusWaitRequestProto.newBuilder()
        .setDagIdStr(dagIdStr)
        .setIncludeCounters(includeCounters)
        .setTimeoutMillis(timeoutMillis)
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetDagStatusWaitRequestProto)
    : (String, Boolean, Long) = {
      (proto.getDagIdStr,
       proto.getIncludeCounters,
       proto.getTimeoutMillis)
    }
  }
  
  object Response {
    def encode(dagStatus: DAGStatus)
    : DAGClientHandlerProtocolRPC.GetDagStatusWaitResponseProto = {
      DAGClientHandlerProtocolRPC.GetDagStatusWaitResponseProto.newBuilder()
        .setDagStatus(DAGStatus.encode(dagStatus))
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetDagStatusWaitResponseProto): DAGStatus = {
      DAGStatus.decode(proto.getDagStatus)
    }
  }
}

/**
 * The DAG id is optional as in GetDagStatus. On decode the vertex name goes through
 * StringInterner.weakIntern, so repeated requests for the same vertex share one String instance.
 */
private[mr3] object GetVertexStatus {
  object Request {
    def encode(dagIdStr: Option[String], vertexName: String, includeCounters: Boolean)
    : DAGClientHandlerProtocolRPC.GetVertexStatusRequestProto = {
      val builder = DAGClientHandlerProtocolRPC.GetVertexStatusRequestProto.newBuilder()
      if (dagIdStr.nonEmpty)
        builder.setDagIdStr(dagIdStr.get)
      builder
        .setVertexName(vertexName)
        .setIncludeCounters(includeCounters)
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetVertexStatusRequestProto)
    : (Option[String], String, Boolean) = {
      (if (proto.hasDagIdStr) Some(proto.getDagIdStr) else None, 
       StringInterner.weakIntern(proto.getVertexName),
       proto.getIncludeCounters)
    }
  }
  
  /**
   * Delegates the status body to VertexStatus.encode and VertexStatus.decode, so this wrapper only
   * sets or reads the single field.
   */
  object Response {
    def encode(vertexStatus: VertexStatus)
    : DAGClientHandlerProtocolRPC.GetVertexStatusResponseProto = {
      DAGClientHandlerProtocolRPC.GetVertexStatusResponseProto.newBuilder()
        .setVertexStatus(VertexStatus.encode(vertexStatus))
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetVertexStatusResponseProto)
    : VertexStatus = {
      VertexStatus.decode(proto.getVertexStatus)
    }
  }
}

/**
 * Only the optional DAG id is carried. An absent field decodes to None, which the server treats as
 * a request for application-wide modify access.
 */
private[mr3] object TryKillDag {
  object Request {
    def encode(dagIdStr: Option[String])
    : DAGClientHandlerProtocolRPC.TryKillDagRequestProto = {
      val builder = DAGClientHandlerProtocolRPC.TryKillDagRequestProto.newBuilder()
      if (dagIdStr.nonEmpty)
        builder.setDagIdStr(dagIdStr.get)
      builder.build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.TryKillDagRequestProto): Option[String] = {
      if (proto.hasDagIdStr) Some(proto.getDagIdStr) else None
    }
  }
  
  object Response {
    def encode(): DAGClientHandlerProtocolRPC.TryKillDagResponseProto = {
      DAGClientHandlerProtocolRPC.TryKillDagResponseProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.TryKillDagResponseProto): Unit = {
    }
  }
}

/**
 * Has the same optional-id encoding as TryKillDag. Its response has no fields.
 */
private[mr3] object AcknowledgeDagFinished {
  object Request {
    def encode(dagIdStr: Option[String])
    : DAGClientHandlerProtocolRPC.AcknowledgeDagFinishedRequestProto = {
      val builder = DAGClientHandlerProtocolRPC.AcknowledgeDagFinishedRequestProto.newBuilder()
      if (dagIdStr.nonEmpty)
        builder.setDagIdStr(dagIdStr.get)
      builder.build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.AcknowledgeDagFinishedRequestProto)
    : Option[String] = {
      if (proto.hasDagIdStr) Some(proto.getDagIdStr) else None
    }
  }
  
  object Response {
    def encode(): DAGClientHandlerProtocolRPC.AcknowledgeDagFinishedResponseProto = {
      DAGClientHandlerProtocolRPC.AcknowledgeDagFinishedResponseProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.AcknowledgeDagFinishedResponseProto): Unit = {
    }
  }
}

/**
 * The request has no fields. The response is a repeated string field, and the list order survives
 * the asJava and asScala.toList conversions.
 */
private[mr3] object GetAllDags {
  object Request {
    def encode(): DAGClientHandlerProtocolRPC.GetAllDagsRequestProto = {
      DAGClientHandlerProtocolRPC.GetAllDagsRequestProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetAllDagsRequestProto): Unit = {
    }
  }
  
  object Response {
    def encode(dagIdStrs: List[String]): DAGClientHandlerProtocolRPC.GetAllDagsResponseProto = {
      import scala.collection.JavaConverters._
      
      DAGClientHandlerProtocolRPC.GetAllDagsResponseProto.newBuilder()
        .addAllDagIdStrs(dagIdStrs.asJava)
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetAllDagsResponseProto): List[String] = {
      import scala.collection.JavaConverters._
      
      proto.getDagIdStrsList.asScala.toList
    }
  }
}

/**
 * On encode, local resources are always written, even when the map is empty. Credentials are
 * written only when they are given, serialized with Utils.writableToByteString. On decode, an
 * absent resources field yields an empty Map. Credentials are read into a fresh Credentials
 * instance, and None is returned when that field is absent.
 */
private[mr3] object SubmitDag {
  object Request {
    def encode(
        dagProto: DAGProto,
        dagUserName: String,
        additionalAmLocalResources: Map[String, LocalResource],
        amCredentials: Option[Credentials]): DAGClientHandlerProtocolRPC.SubmitDagRequestProto = {
      import scala.collection.JavaConverters._

      val builder = DAGClientHandlerProtocolRPC.SubmitDagRequestProto.newBuilder()
      // The builder is mutable, so the results of these setter chains can be discarded; the values
      // stay on builder.
      builder.setDag(dagProto)
        .setDagUserName(dagUserName)
      builder.setAdditionalAmLocalResources(
        DAGClientHandlerProtoConverters.convertToLocalResourcesProto(
          additionalAmLocalResources.asJava)
      )
      if (amCredentials.nonEmpty) {
        val credentials = amCredentials.get
        builder.setCredentials(Utils.writableToByteString(credentials))
      }
      builder.build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.SubmitDagRequestProto)
    : (DAGProto, String, Map[String, LocalResource], Option[Credentials]) = {
      import scala.collection.JavaConverters._

      (proto.getDag,
        proto.getDagUserName,
        if (proto.hasAdditionalAmLocalResources)
          DAGClientHandlerProtoConverters.convertFromLocalResourcesProto(
            proto.getAdditionalAmLocalResources
          ).asScala.toMap
        else
          Map.empty[String, LocalResource],
        if (proto.hasCredentials)
          Some(Utils.readFieldsFromByteString(new Credentials(), proto.getCredentials))
        else
          None
      )
    }
  }
  
  /**
   * Carries only the DAG id string returned by submitDag on the server.
   */
  object Response {
    def encode(dagIdStr: String): DAGClientHandlerProtocolRPC.SubmitDagResponseProto = {
      DAGClientHandlerProtocolRPC.SubmitDagResponseProto.newBuilder()
        .setDagIdStr(dagIdStr)
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.SubmitDagResponseProto): String = {
      proto.getDagIdStr
    }
  }
}

/**
 * Both messages are empty. The decode methods exist only to keep the encode/decode pairing
 * uniform.
 */
private[mr3] object ShutdownDagAppMaster {
  object Request {
    def encode(): DAGClientHandlerProtocolRPC.ShutdownDagAppMasterRequestProto = {
      DAGClientHandlerProtocolRPC.ShutdownDagAppMasterRequestProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.ShutdownDagAppMasterRequestProto): Unit = {
    }
  }
  
  object Response {
    def encode(): DAGClientHandlerProtocolRPC.ShutdownDagAppMasterResponseProto = {
      DAGClientHandlerProtocolRPC.ShutdownDagAppMasterResponseProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.ShutdownDagAppMasterResponseProto): Unit = {
    }
  }
}

/**
 * The request is empty. The response maps the SessionStatus enumeration value through
 * SessionStatus.encode and SessionStatus.decode.
 */
private[mr3] object GetSessionStatus {
  object Request {
    def encode(): DAGClientHandlerProtocolRPC.GetSessionStatusRequestProto = {
      DAGClientHandlerProtocolRPC.GetSessionStatusRequestProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetSessionStatusRequestProto): Unit = {
    }
  }
  
  object Response {
    def encode(sessionStatus: SessionStatus.Value)
    : DAGClientHandlerProtocolRPC.GetSessionStatusResponseProto = {
      DAGClientHandlerProtocolRPC.GetSessionStatusResponseProto.newBuilder()
        .setSessionStatus(SessionStatus.encode(sessionStatus))
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetSessionStatusResponseProto)
    : SessionStatus.Value = {
      SessionStatus.decode(proto.getSessionStatus)
    }
  }
}

/**
 * Both directions pass a single Int unchanged: the task memory size in the request and the worker
 * count in the response.
 */
private[mr3] object GetNumContainerWorkers {
  object Request {
    def encode(taskMemoryInMb: Int)
    : DAGClientHandlerProtocolRPC.GetNumContainerWorkersRequestProto = {
      DAGClientHandlerProtocolRPC.GetNumContainerWorkersRequestProto.newBuilder()
        .setTaskMemoryInMb(taskMemoryInMb)
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetNumContainerWorkersRequestProto): Int = {
      proto.getTaskMemoryInMb
    }
  }
  
  object Response {
    def encode(numContainerWorkers: Int)
    : DAGClientHandlerProtocolRPC.GetNumContainerWorkersResponseProto = {
      DAGClientHandlerProtocolRPC.GetNumContainerWorkersResponseProto.newBuilder()
        .setNumContainerWorkers(numContainerWorkers)
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.GetNumContainerWorkersResponseProto): Int = {
      proto.getNumContainerWorkers
    }
  }
}

/**
 * Both messages are empty, as in ShutdownDagAppMaster.
 */
private[mr3] object StopContainerWorkers {
  object Request {
    def encode(): DAGClientHandlerProtocolRPC.StopContainerWorkersRequestProto = {
      DAGClientHandlerProtocolRPC.StopContainerWorkersRequestProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.StopContainerWorkersRequestProto): Unit = {
    }
  }
  
  object Response {
    def encode(): DAGClientHandlerProtocolRPC.StopContainerWorkersResponseProto = {
      DAGClientHandlerProtocolRPC.StopContainerWorkersResponseProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.StopContainerWorkersResponseProto): Unit = {
    }
  }
}

/**
 * Both messages are empty. The server relies only on the call arriving, after its modify access
 * check.
 */
private[mr3] object CloseDagAppMaster {
  object Request {
    def encode(): DAGClientHandlerProtocolRPC.CloseDagAppMasterRequestProto = {
      DAGClientHandlerProtocolRPC.CloseDagAppMasterRequestProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.CloseDagAppMasterRequestProto): Unit = {
    }
  }
  
  object Response {
    def encode(): DAGClientHandlerProtocolRPC.CloseDagAppMasterResponseProto = {
      DAGClientHandlerProtocolRPC.CloseDagAppMasterResponseProto.newBuilder()
        .build()
    }
    
    def decode(proto: DAGClientHandlerProtocolRPC.CloseDagAppMasterResponseProto): Unit = {
    }
  }
}

/**
 * Hadoop IPC matches client and server by protocolName and protocolVersion, so changing either
 * breaks existing clients. TokenInfo makes the RPC layer pick client-to-AM tokens with
 * ClientToAMTokenSelector when it authenticates callers.
 */
@TokenInfo(classOf[ClientToAMTokenSelector])
@ProtocolInfo(protocolName = "com.pelbevex.mr3.master.DAGClientHandlerProtocolBlocking", protocolVersion = 1L)
private[mr3] trait DAGClientHandlerProtocolBlocking
  extends DAGClientHandlerProtocolRPC.DAGClientHandlerProtocol.BlockingInterface
