/*
 * Member-free supertype accepted by RuntimeEnv's encode, decode, write and read methods.
 */
package com.pelbevex.mr3.api

trait UserCodeEvent
