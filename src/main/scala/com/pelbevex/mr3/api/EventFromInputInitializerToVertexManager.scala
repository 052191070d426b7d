/*
 * Empty marker type that, unlike the other event traits, does not extend UserCodeEvent.
 */
package com.pelbevex.mr3.api

trait EventFromInputInitializerToVertexManager
