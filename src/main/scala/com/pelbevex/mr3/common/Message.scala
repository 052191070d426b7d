package com.pelbevex.mr3.common

/**
 * Pairs a user-code event with its metadata. Covariant in both, so a message about a specific
 * event and metadata can stand where a more general one is expected.
 */
case class Message[+E, +S](event: E, info: S)
