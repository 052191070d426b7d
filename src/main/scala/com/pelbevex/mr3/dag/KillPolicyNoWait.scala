package com.pelbevex.mr3.dag

/**
 * Singleton ContainerKillPolicy value with no fields; equality is by object identity.
 */
case object KillPolicyNoWait extends ContainerKillPolicy
