/*
 * Holds the offset and round-trip time measured by one HEAD request.
 */
package com.zalbera.tickettimer.time

internal data class Sample(val offsetMillis: Long, val rttMillis: Long)
