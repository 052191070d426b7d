package com.pelbevex.mr3.api.dag

/**
 * Holds no fields, so any settings for a custom edge must be carried elsewhere.
 */
case object EdgeMovementCustom extends EdgeMovementType
