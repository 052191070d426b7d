package com.pelbevex.mr3.api.dag

/**
 * Being a case object, its toString yields exactly its name, usable as a label.
 */
case object EdgeMovementBroadcast extends EdgeMovementType
