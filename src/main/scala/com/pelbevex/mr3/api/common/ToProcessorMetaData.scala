package com.pelbevex.mr3.api.common

/**
 * Usable wherever either parent type is expected; one shared, field-less instance.
 */
case object ToProcessorMetaData extends AMDestMetaData with DestProcessorMetaData {

}
