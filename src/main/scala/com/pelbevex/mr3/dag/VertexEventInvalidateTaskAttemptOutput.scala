package com.pelbevex.mr3.dag

/**
  * Notification from an origin vertex in case of any re-computation
  *
  * @param inputName input name for this vertex
  * @param destTaskIndex the index of the task
  * @param destInputIndex the index of the destination input
  * @param version the producer attempt index
  */
case class VertexEventInvalidateTaskAttemptOutput(
    inputName: String,
    destTaskIndex: Int,
    destInputIndex: Int,
    version: Int)
  extends VertexEventCore
