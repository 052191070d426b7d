/*
 * Defines an MR3 checked exception, subclasses that wrap failures from user-supplied AM
 * components, and a separate unchecked RuntimeException variant.
 */
package com.pelbevex.mr3.api.common

class MR3Exception(msg: String, cause: Throwable) extends Exception(msg, cause) {

  /**
   * Leaves the cause null for errors that do not wrap another exception.
   */
  def this(msg: String) = this(msg, null)
}

/**
 * Used to wrap exceptions coming from user code
 */
abstract class AMUserCodeException(msg: String, cause: Throwable) extends MR3Exception(msg, cause)

class AMEdgeManagerException(msg: String, cause: Throwable) extends AMUserCodeException(msg, cause)
class AMVertexManagerException(msg: String, cause: Throwable) extends AMUserCodeException(msg, cause)
class AMInputInitializerException(msg: String, cause: Throwable) extends AMUserCodeException(msg, cause)
class AMOutputCommitterException(msg: String, cause: Throwable) extends AMUserCodeException(msg, cause)

/**
 * An unchecked exception for MR3
 */
class MR3UncheckedException(msg: String, cause: Throwable) extends RuntimeException(msg, cause) {
  def this(msg: String) = this(msg, null)

  /**
   * Uses an empty message when only a cause is given.
   */
  def this(cause: Throwable) = this("", cause)
}
