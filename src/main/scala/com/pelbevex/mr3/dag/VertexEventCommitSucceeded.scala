package com.pelbevex.mr3.dag

/**
 * Fieldless singleton: every send yields the identical, equal object.
 */
case object VertexEventCommitSucceeded extends VertexEventCore
