/*
 * Wraps a byte array as a Hadoop Writable that writes it length-prefixed and reads it back; write
 * and getBytes both drop the held reference, so the bytes are handed out once.
 */
package com.pelbevex.mr3.communicator

import java.io.{DataInput, DataOutput}

import org.apache.hadoop.io.Writable

/**
  * byte[] as Writable for serialization 
  */
private[mr3]
class ByteArrayWritable(
    private var bytes: Array[Byte]) extends Writable {

  def this() = this(null)
  
  override def write(out: DataOutput): Unit = {
    out.writeInt(bytes.length)
    out.write(bytes)
    bytes = null // to release memory early
  }

  override def readFields(in: DataInput): Unit = {
    val len = in.readInt()
    bytes = new Array[Byte](len)
    in.readFully(bytes)
  }

  def getSize: Int = bytes.length

  def getBytes: Array[Byte] = {
    val curBytes = bytes
    bytes = null
    curBytes
  }
}
