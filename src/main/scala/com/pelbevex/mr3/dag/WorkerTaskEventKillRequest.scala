package com.pelbevex.mr3.dag

/**
 * No payload. The event itself names no task or kill reason.
 */
case object WorkerTaskEventKillRequest extends WorkerTaskEvent
