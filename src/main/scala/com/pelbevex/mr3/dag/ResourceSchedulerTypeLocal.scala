package com.pelbevex.mr3.dag

/**
 * Singleton ResourceSchedulerType value; its toString is its name, so renaming changes that text.
 */
case object ResourceSchedulerTypeLocal extends ResourceSchedulerType
