package com.pelbevex.mr3.container

/**
 * Holds no data; only its identity distinguishes this status.
 */
case object LaunchStatusCancelled extends LaunchStatusValue
