/*
 * Declares IntraDAGContainerReuse as one singleton ContainerReuseType instance, with case-object
 * equality and toString.
 */
package com.pelbevex.mr3.dag

case object IntraDAGContainerReuse extends ContainerReuseType
