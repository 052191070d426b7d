/*
 * Converts Hadoop security Credentials and job tokens to and from serialized forms: ByteBuffer,
 * protobuf ByteString, raw bytes and Base64 strings. It also parses comma-separated configuration
 * strings and turns YARN local resources and URLs into protobuf messages and URIs. The ByteString
 * methods wrap the ByteBuffer logic and rethrow failures as MR3UncheckedException, so their
 * callers need not handle checked exceptions. For resources, createLocalResourcesProto sends each
 * map entry through convertLocalResourceToProtoLocalResource. That method uses the private
 * convertToProto overloads for the URL, the type and the visibility.
 */
package com.pelbevex.mr3.common

import java.io.{DataOutputStream, IOException}
import java.net.{URI, URISyntaxException}
import java.nio.ByteBuffer

import com.pelbevex.mr3.api.common.MR3UncheckedException
import com.pelbevex.mr3.client.DAGClientHandlerProtocolRPC.LocalResourcesProto
import com.pelbevex.mr3.common.security.JobTokenIdentifier
import com.pelbevex.mr3.DAGAPI
import com.google.protobuf.ByteString
import coop.plausible.nx.UncheckedExceptions
import org.apache.commons.codec.binary.Base64
import org.apache.hadoop.io.{DataInputBuffer, DataInputByteBuffer, DataOutputBuffer}
import org.apache.hadoop.security.Credentials
import org.apache.hadoop.security.token.Token
import org.apache.hadoop.yarn.api.records.{LocalResource, LocalResourceType, LocalResourceVisibility, URL}

private[mr3] object CommonUtils {

  @throws[IOException]
  def convertCredentialsToByteBuffer(credentials: Credentials): ByteBuffer = {
    val dob: DataOutputBuffer = new DataOutputBuffer()
    credentials.writeTokenStorageToStream(dob)
    // Only the first getLength bytes are wrapped, because the DataOutputBuffer's backing array can
    // be larger than what was written; the result shares that array.
    ByteBuffer.wrap(dob.getData, 0, dob.getLength)
  }

  def convertCredentialsToByteString(credentials: Credentials): ByteString = {
    val output = ByteString.newOutput()
    val dos = new DataOutputStream(output)
    try {
      credentials.writeTokenStorageToStream(dos)
    } catch {
      case ex: Throwable =>
        // Any Throwable is caught here, not just IOException, and is rethrown unchecked with the
        // cause attached.
        throw new MR3UncheckedException(s"Failed to serialize Credentials", ex)
    }
    output.toByteString
  }

  @throws[IOException]
  def convertByteBufferToCredentials(byteBuffer: ByteBuffer): Credentials = {
    val credentials: Credentials = new Credentials()
    val dibb: DataInputByteBuffer = new DataInputByteBuffer()
    dibb.reset(Array[ByteBuffer](byteBuffer): _*)
    credentials.readTokenStorageStream(dibb)
    // Reading advances the caller's buffer, so it is rewound to position zero so that it can be
    // read again from its start.
    byteBuffer.rewind()
    credentials
  }

  def convertByteStringToCredentials(byteString: ByteString): Credentials = {
    try {
      convertByteBufferToCredentials(byteString.asReadOnlyByteBuffer())
    } catch {
      case ex: IOException =>
        throw new MR3UncheckedException(s"Failed to deserialize Credentials", ex)
    }
  }

  @throws[IOException]
  @UncheckedExceptions
  def convertBytesToCredentials(credentialsBytes: Array[Byte]): Credentials = {
    val credentials: Credentials = new Credentials()
    val dib: DataInputBuffer = new DataInputBuffer
    try {
      dib.reset(credentialsBytes, credentialsBytes.length)
      credentials.readTokenStorageStream(dib)
    } finally {
      dib.close()
    }
    credentials
  }

  @throws[IOException]
  def convertJobTokenToBytes(jobToken: Token[JobTokenIdentifier]): ByteBuffer = {
    val dob: DataOutputBuffer = new DataOutputBuffer()
    jobToken.write(dob)
    ByteBuffer.wrap(dob.getData, 0, dob.getLength)
  }

  def encodeByteBufferToString(bytes: ByteBuffer): String = {
    // The duplicate has its own position, so copying into the array leaves the caller's buffer
    // position untouched; only the bytes from position to limit are encoded.
    val view = bytes.duplicate()
    val written = new Array[Byte](view.remaining())
    view.get(written)
    Base64.encodeBase64String(written)
  }

  def decodeStringToByteBuffer(str: String): ByteBuffer = {
    ByteBuffer.wrap(Base64.decodeBase64(str))
  }

  def encodeBytesToString(bytes: Array[Byte]): String = {
    Base64.encodeBase64String(bytes)
  }

  def decodeStringToBytes(str: String): Array[Byte] = {
    Base64.decodeBase64(str)
  }

  private[this] val emptyStringArray = new Array[String](0)

  def getTrimmedStrings(str: String): Array[String] = {
    if (str == null || str.trim.isEmpty) {
      return emptyStringArray
    }
    // For example, " a , b,c " trims to "a , b,c" and splits into "a", "b", "c"; an inner empty
    // entry as in "a,,b" stays as an empty string.
    str.trim.split("\\s*,\\s*")
  }

  def getKeyValueMap(str: String): Map[String, String] = {
    val strings = getTrimmedStrings(str)
    // An entry is kept only if it splits into exactly two nonempty parts: "k=v" is kept, while
    // "k=", "=v" and "k=v=w" are dropped; for duplicate keys, toMap keeps the last value.
    strings.flatMap { s: String =>
      val parts = s.split("=")
      if (parts.length == 2 && parts(0).length > 0 && parts(1).length > 0)
        Some((parts(0), parts(1)))
      else
        None
    }.toMap
  }

  @throws[URISyntaxException]
  def getUriFromUrl(url: URL): URI = {
    val scheme = Option[String](url.getScheme).getOrElse("")
    val host = url.getHost
    val serUserInfo = url.getUserInfo
    val port = url.getPort
    // A port that is not positive is left out, and a null host gives an empty authority whatever
    // the user info and port are; for example, host "h", port 8020 and no user info give "h:8020".
    val authority = {
      if (host == null)
        ""
      else if (serUserInfo == null && port > 0)
        s"$host:$port"
      else if (serUserInfo == null)
        s"$host"
      else if (port > 0)
        s"$serUserInfo@$host:$port"
      else
        s"$serUserInfo@$host"
    }
    // normalize removes "." and ".." segments from the file path.
    new URI(scheme, authority, url.getFile, null, null).normalize()
  }

  def createLocalResourcesProto(localResources: Map[String, LocalResource]): LocalResourcesProto = {
    if (localResources.nonEmpty) {
      val b = LocalResourcesProto.newBuilder()
      localResources.foreach { case (name, lr) =>
        b.addLocalResources(convertLocalResourceToProtoLocalResource(name, lr))
      }
      b.build()
    } else {
      // An empty map returns the shared default instance instead of building an empty message.
      LocalResourcesProto.getDefaultInstance
    }
  }

  def convertLocalResourceToProtoLocalResource(name: String, lr: LocalResource): DAGAPI.LocalResourceProto = {
    val b = DAGAPI.LocalResourceProto.newBuilder()
    b.setName(name)
    b.setSize(lr.getSize)
    b.setTimestamp(lr.getTimestamp)
    b.setUri(convertToProto(lr.getResource))
    b.setType(convertToProto(lr.getType))
    b.setVisibility(convertToProto(lr.getVisibility))
    // A PATTERN resource must carry a nonempty pattern or the conversion fails; for other types
    // the pattern is never copied, even if one is set.
    if (lr.getType == LocalResourceType.PATTERN) {
      if (lr.getPattern == null || lr.getPattern.isEmpty) {
        throw new MR3UncheckedException("Empty LocalResource pattern")
      } else {
        b.setPattern(lr.getPattern)
      }
    }
    b.build()
  }

  private def convertToProto(url: URL): String = {
    try {
      url.toPath.toString
    } catch {
      case ex: URISyntaxException =>
        // The checked URISyntaxException from toPath is rethrown unchecked, so the builder code
        // above does not need to declare it.
        throw new MR3UncheckedException(s"convertToProto(URL)", ex)
    }
  }

  private def convertToProto(lrType: LocalResourceType): DAGAPI.LocalResourceTypeProto = {
    lrType match {
      case LocalResourceType.ARCHIVE => DAGAPI.LocalResourceTypeProto.ARCHIVE
      case LocalResourceType.FILE => DAGAPI.LocalResourceTypeProto.FILE
      case LocalResourceType.PATTERN => DAGAPI.LocalResourceTypeProto.PATTERN
    }
  }

  private def convertToProto(lrVisibility: LocalResourceVisibility): DAGAPI.LocalResourceVisibilityProto = {
    lrVisibility match {
      case LocalResourceVisibility.PUBLIC => DAGAPI.LocalResourceVisibilityProto.PUBLIC
      case LocalResourceVisibility.PRIVATE => DAGAPI.LocalResourceVisibilityProto.PRIVATE
      case LocalResourceVisibility.APPLICATION => DAGAPI.LocalResourceVisibilityProto.APPLICATION
    }
  }
}
