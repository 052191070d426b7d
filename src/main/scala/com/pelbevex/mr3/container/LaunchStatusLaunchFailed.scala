package com.pelbevex.mr3.container

/**
 * Carries no fields, so no failure cause is attached here.
 */
case object LaunchStatusLaunchFailed extends LaunchStatusValue
