/*
 * Lists the four task communicator kinds as case objects of a sealed trait and maps each to and
 * from its constant string. encode matches every case object, while decode compares the input
 * against three of the constants in turn.
 */
package com.pelbevex.mr3.communicator

import com.pelbevex.mr3.api.common.MR3Constants

private[mr3] object TaskCommunicatorType {
  val values = Seq(
      TaskCommunicatorTypeProtobuf,
      TaskCommunicatorTypeProtoWritable,
      TaskCommunicatorTypeWritable,
      TaskCommunicatorTypeDirect)

  def encode(tcType: TaskCommunicatorType): String  = {
    tcType match {
      case TaskCommunicatorTypeProtobuf => MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOBUF
      case TaskCommunicatorTypeProtoWritable => MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOWRITABLE
      case TaskCommunicatorTypeWritable => MR3Constants.MR3_TASKCOMMUNICATORTYPE_WRITABLE
      case TaskCommunicatorTypeDirect => MR3Constants.MR3_TASKCOMMUNICATORTYPE_DIRECT
    }
  }

  // any unknown string falls back to TaskCommunicatorTypeDirect
  def decode(str: String): TaskCommunicatorType = {
    // With the constant on the left, a null str compares as unequal and falls through to Direct
    // instead of throwing.
    if (MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOBUF == str) {
      TaskCommunicatorTypeProtobuf
    }
    else if (MR3Constants.MR3_TASKCOMMUNICATORTYPE_PROTOWRITABLE == str) {
      TaskCommunicatorTypeProtoWritable
    }
    else if (MR3Constants.MR3_TASKCOMMUNICATORTYPE_WRITABLE == str) {
      TaskCommunicatorTypeWritable
    }
    else {
      // Direct's own constant is never compared; it reaches this branch like any other unmatched
      // string.
      TaskCommunicatorTypeDirect
    }
  }
}

private[mr3] sealed trait TaskCommunicatorType

case object TaskCommunicatorTypeProtobuf extends TaskCommunicatorType

case object TaskCommunicatorTypeProtoWritable extends TaskCommunicatorType

case object TaskCommunicatorTypeWritable extends TaskCommunicatorType

case object TaskCommunicatorTypeDirect extends TaskCommunicatorType
