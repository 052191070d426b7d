/*
 * Declares PullEdge as a singleton EdgeMode value that code compares and matches as a stable
 * constant.
 */
package com.pelbevex.mr3.dag

case object PullEdge extends EdgeMode
