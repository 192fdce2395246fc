/*
 * Reports a successful sync: the host, the chosen offset and round trip, and how many samples
 * succeeded.
 */
package com.zalbera.tickettimer.time

data class SyncResult(
    val host: String,
    val offsetMillis: Long,
    val bestRttMillis: Long,
    val samplesOk: Int,
)
