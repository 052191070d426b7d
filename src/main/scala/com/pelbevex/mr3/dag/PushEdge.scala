/*
 * Declares PushEdge as a singleton EdgeMode, whose case-object toString returns its name,
 * "PushEdge".
 */
package com.pelbevex.mr3.dag

case object PushEdge extends EdgeMode
