package com.pelbevex.mr3.common

private[mr3] object ReflectionUtils {

  /**
   * Loads className through the context ClassLoader of the current thread, which is the
   * DAGClassLoader in threads working for a DAG. Classes are not cached, so a class of one DAG is
   * never handed to another.
   */
  def createClazzInstance(className: String, paramTypes: Array[Class[_]], args: Array[Object]): AnyRef = {
    val classLoader = Option(Thread.currentThread.getContextClassLoader).getOrElse(getClass.getClassLoader)
    val clazz = Class.forName(className, true, classLoader)
    clazz.getConstructor(paramTypes: _*).newInstance(args: _*).asInstanceOf[AnyRef]
  }
}
