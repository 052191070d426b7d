package com.pelbevex.mr3.api.dag

/**
 * Case objects are serializable and keep singleton identity after deserialization, so equality
 * checks hold.
 */
case object EdgeMovementScatterGather extends EdgeMovementType
