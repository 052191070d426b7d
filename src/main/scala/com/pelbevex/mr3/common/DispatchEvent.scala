/*
 * Marker trait with no members, visible only within the mr3 package.
 */
package com.pelbevex.mr3.common

private[mr3] trait DispatchEvent
