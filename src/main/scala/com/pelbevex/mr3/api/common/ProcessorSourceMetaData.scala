package com.pelbevex.mr3.api.common

/**
 * Singleton with no fields, so every use shares this one instance.
 */
case object ProcessorSourceMetaData extends RuntimeTaskSourceMetaData {

}
