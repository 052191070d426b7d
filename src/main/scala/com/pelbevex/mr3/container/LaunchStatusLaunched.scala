package com.pelbevex.mr3.container

/**
 * As a case object, it is serializable and has one instance.
 */
case object LaunchStatusLaunched extends LaunchStatusValue
