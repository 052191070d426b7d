package com.pelbevex.mr3.dag

/**
 * Singleton ContainerKillPolicy value; its toString is its name, so renaming changes that text.
 */
case object KillPolicyWaitWorkerVertex extends ContainerKillPolicy
