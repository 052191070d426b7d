/*
 * Marker trait, with no members, for the mode given to an edge.
 */
package com.pelbevex.mr3.dag

private[dag] trait EdgeMode
