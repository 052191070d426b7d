/*
 * Builds the warning for a RunTask command that arrives after the worker was told to finish.
 */
package com.pelbevex.mr3.worker

class IgnoreRunTaskAfterKillWhenFinished()
  extends (() => String) {

  override def apply(): String = {
    s"Ignoring ContainerCommandRunTask received after ContainerCommandKillWhenFinished"
  }
}
