package com.pelbevex.mr3.api.dag

/**
 * A single shared instance that is never constructed; compare by equality or pattern match.
 */
case object EdgeMovementOneToOne extends EdgeMovementType
