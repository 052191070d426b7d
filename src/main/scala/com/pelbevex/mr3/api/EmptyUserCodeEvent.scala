/*
 * Defines a singleton UserCodeEvent that adds no data or members.
 */
package com.pelbevex.mr3.api

case object EmptyUserCodeEvent extends UserCodeEvent {

}
