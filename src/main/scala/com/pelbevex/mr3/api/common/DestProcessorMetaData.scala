/*
 * Package-private marker trait with no members, which ToProcessorMetaData mixes in.
 */
package com.pelbevex.mr3.api.common

private[common] trait DestProcessorMetaData
