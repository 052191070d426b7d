package com.pelbevex.mr3.api.common

/**
 * Implicit conversions for MR3Exception. common.Utils imports it; no conversion is in use.
 */
private[mr3] object MR3ExceptionImplicits
