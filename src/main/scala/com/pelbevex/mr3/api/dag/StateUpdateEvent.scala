/*
 * Marker trait with no members, serving as the common supertype of state-update events.
 */
package com.pelbevex.mr3.api.dag

trait StateUpdateEvent
