package com.pelbevex.mr3.dag

/**
 * Singleton ResourceSchedulerType value; matching on it needs no extractor or arguments.
 */
case object ResourceSchedulerTypeKubernetes extends ResourceSchedulerType
