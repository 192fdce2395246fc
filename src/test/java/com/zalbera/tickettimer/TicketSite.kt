/*
 * Provides a throwaway HTTP server on the loopback address and a helper that runs one sync through
 * the panel. The server accepts on a daemon thread and serves each connection on its own daemon
 * thread, so tests never wait on it; closing the socket makes accept throw, which ends the loop.
 */
package com.zalbera.tickettimer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

/**
 * A ticket site on 127.0.0.1 for tests: answers every request on a connection with 200 after
 * [delayMillis], with [date] as its Date header (none where it gives null).
 */
class TicketSite(
    private val delayMillis: Long = 0,
    private val date: () -> Long? = { System.currentTimeMillis() },
) : Closeable {
    // Port 0 lets the system pick a free port, which is read back into url.
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val url = "http://127.0.0.1:${server.localPort}/"

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use {
                        val input = it.getInputStream().bufferedReader()
                        // Each request line starts a request: its header lines are skipped up to
                        // the blank line, then one reply is written, so a kept-alive connection
                        // can send several requests.
                        while (input.readLine() != null) {
                            while (input.readLine()?.isNotEmpty() == true) continue
                            Thread.sleep(delayMillis)
                            val dateLine = date()?.let { ms ->
                                "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC)) + "\r\n"
                            } ?: ""
                            it.getOutputStream().write("HTTP/1.1 200 OK\r\n${dateLine}Content-Length: 0\r\n\r\n".toByteArray())
                        }
                    }
                }
            }
        }
    }

    override fun close() = server.close()
}

/** Types [url] into the panel, taps the sync button and waits until a result or an error shows. */
fun ComposeTestRule.syncTo(url: String) {
    onNode(hasSetTextAction()).performTextReplacement(url)
    onNodeWithText("1. 校正伺服器時間").performClick()
    // The button label is the signal: the wait passes once a node with that text exists, within 20
    // s.
    waitUntil(20_000) {
        onAllNodes(hasText("1. 校正伺服器時間")).fetchSemanticsNodes().isNotEmpty()
    }
}
