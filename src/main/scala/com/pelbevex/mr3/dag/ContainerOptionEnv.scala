/*
 * Pairs a container's Java options string with its environment variables.
 */
package com.pelbevex.mr3.dag

private[mr3] case class ContainerOptionEnv(javaOpts: String, environment: Map[String, String])
