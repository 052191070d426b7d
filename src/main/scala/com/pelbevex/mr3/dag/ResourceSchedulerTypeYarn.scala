package com.pelbevex.mr3.dag

/**
 * Singleton ResourceSchedulerType value with no fields; equality is by object identity.
 */
case object ResourceSchedulerTypeYarn extends ResourceSchedulerType
