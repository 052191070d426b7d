package com.pelbevex.mr3.container

/**
 * A separate singleton from LaunchStatusCancelled; matches must name each one.
 */
case object LaunchStatusCompleted extends LaunchStatusValue
