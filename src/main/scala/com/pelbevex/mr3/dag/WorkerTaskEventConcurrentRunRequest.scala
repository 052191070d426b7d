package com.pelbevex.mr3.dag

/**
 * Carries no count or limit and acts only as a bare signal.
 */
case object WorkerTaskEventConcurrentRunRequest extends WorkerTaskEvent
