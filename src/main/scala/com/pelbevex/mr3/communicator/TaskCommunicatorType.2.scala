package com.pelbevex.mr3.communicator

/**
 * Singleton case objects, so callers compare and match them by identity.
 */
case object TaskCommunicatorTypeProtobuf extends TaskCommunicatorType

case object TaskCommunicatorTypeProtoWritable extends TaskCommunicatorType

case object TaskCommunicatorTypeWritable extends TaskCommunicatorType

case object TaskCommunicatorTypeDirect extends TaskCommunicatorType
