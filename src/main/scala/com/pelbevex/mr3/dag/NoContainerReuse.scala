/*
 * Declares NoContainerReuse as a ContainerReuseType singleton that code can compare and match as a
 * constant.
 */
package com.pelbevex.mr3.dag

case object NoContainerReuse extends ContainerReuseType
