/*
 * UserCodeEvent subtype that adds no members of its own.
 */
package com.pelbevex.mr3.api

trait EventToLogicalOutput extends UserCodeEvent
