/*
 * Member-free UserCodeEvent subtype, used by RuntimeEnv's processor-bound send methods and daemon
 * control events.
 */
package com.pelbevex.mr3.api

trait EventToProcessor extends UserCodeEvent
