package com.pelbevex.mr3.dag

/**
 * Holds no fields, so the event itself names no vertex or reason.
 */
case object VertexEventKillRequest extends VertexEventCore
