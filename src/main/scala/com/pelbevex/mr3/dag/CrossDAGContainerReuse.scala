/*
 * Declares CrossDAGContainerReuse as a single shared ContainerReuseType value that pattern matches
 * can name directly.
 */
package com.pelbevex.mr3.dag

case object CrossDAGContainerReuse extends ContainerReuseType
