package com.pelbevex.mr3.container.k8s

/**
 * An event, typed PodStateEvent, not a PodState; single shared instance.
 */
case object PodStateEventDeleteAllThenStop extends PodStateEvent
