package com.pelbevex.mr3.container

/**
 * A single shared instance, so matches compare it without fields.
 */
case object LaunchStatusReady extends LaunchStatusValue
