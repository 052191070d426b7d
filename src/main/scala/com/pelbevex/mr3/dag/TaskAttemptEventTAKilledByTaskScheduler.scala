package com.pelbevex.mr3.dag

/**
 * Singleton event whose equality and hashing are those of one instance.
 */
case object TaskAttemptEventTAKilledByTaskScheduler extends TaskAttemptEvent
