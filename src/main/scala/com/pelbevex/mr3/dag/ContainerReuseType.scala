/*
 * Marker type whose values are compared by equality to pick a container reuse mode.
 */
package com.pelbevex.mr3.dag

private[mr3] trait ContainerReuseType
