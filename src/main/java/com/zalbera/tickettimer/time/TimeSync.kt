/*
 * Estimates how far the local clock is from a web server's clock by reading the Date header of
 * several HEAD requests. sync normalizes the address and calls singleSample repeatedly. It keeps
 * the sample with the shortest round trip, and only then writes the shared volatile offset that
 * currentExactTimeMillis reads. Before the first successful sync the offset is zero, so the
 * returned time is just the local clock.
 */
package com.zalbera.tickettimer.time

import java.net.HttpURLConnection
import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 以「系統時間 + 校正偏移」計算精準時間。
 *
 * - sync()：對目標網址做 [SAMPLE_COUNT] 次 HEAD（僅解析伺服器 Date header，不下載內容），
 *   取 RTT 最短的那次樣本的 offset 為最終偏移。
 * - currentExactTimeMillis()：任何時間點呼叫都能得到精準時間，不等網路。
 */
object TimeSync {
    /**
     * Samples run one after another, and each can wait up to 5 s to connect plus 5 s to read.
     */
    private const val SAMPLE_COUNT = 5

    /**
     * 目前的校正偏移量（ms）：精準時間 ≈ System.currentTimeMillis() + offset。
     */
    @Volatile
    var offsetMillis: Long = 0L
        private set

    /**
     * Set true by the first successful sync and never reset by this object.
     */
    @Volatile
    var isSynced: Boolean = false
        private set

    /** 目前精準時間（毫秒）：直接呼叫即可，不需先 sync。 */
    fun currentExactTimeMillis(): Long = System.currentTimeMillis() + offsetMillis

    /**
     * 對 [rawUrl] 進行校時。在 IO 執行緒中執行（suspend + withContext）。
     * 回傳 Result：成功含本次校正結果，失敗含錯誤訊息。
     */
    suspend fun sync(rawUrl: String): Result<SyncResult> = withContext(Dispatchers.IO) {
        val normalized =
            if (rawUrl.startsWith("http")) rawUrl else "https://$rawUrl"
        // A malformed address fails at once, before any request is sent.
        val url = runCatching { URL(normalized) }.getOrElse {
            return@withContext Result.failure(IllegalArgumentException("網址格式不正確"))
        }

        // RTT 最短的樣本 最精確
        var best: Sample? = null
        // Counts every successful sample, not only the best one.
        var samplesOk = 0

        repeat(SAMPLE_COUNT) {
            singleSample(url)?.let { sample ->
                samplesOk++
                if (best == null || sample.rttMillis < best!!.rttMillis) {
                    best = sample
                }
            }
        }

        // best is null only when every sample failed, and then offset and isSynced keep their
        // previous values.
        val chosen = best
            ?: return@withContext Result.failure(
                IllegalStateException("對時失敗，請檢查網址或網路")
            )

        // The offset is written before isSynced, so a thread that sees isSynced true through the
        // volatile read also sees this offset.
        offsetMillis = chosen.offsetMillis
        isSynced = true

        Result.success(
            SyncResult(
                host = url.host ?: normalized,
                offsetMillis = chosen.offsetMillis,
                bestRttMillis = chosen.rttMillis,
                samplesOk = samplesOk,
            )
        )
    }

    /**
     * HEAD 請求一次，從 Date header 計算：
     *   serverTime ≈ serverDateMs + rtt/2（去程延遲補償）
     *   offset = serverTime - 請求結束時的本機時間
     * RTT 用於選取最精確的樣本。
     */
    private fun singleSample(url: URL): Sample? {
        // Declared outside try so that finally can disconnect even if a later step throws.
        var connection: HttpURLConnection? = null
        return try {
            val requestStart = System.currentTimeMillis()
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                connectTimeout = 5000
                readTimeout = 5000
            }
            connection.responseCode // Sends the HEAD and waits for its answer.
            val requestEnd = System.currentTimeMillis()

            // A response without a Date header counts as a failed sample.
            val dateHeader = connection.getHeaderField("Date") ?: return null
            val serverDateMillis = ZonedDateTime
                .parse(dateHeader, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
                .toEpochMilli()

            // For example, a request that starts at local 1000 and ends at 1200 has a round trip
            // of 200. A Date parsed to 5000 then gives 5100 as the estimated server time and an
            // offset of 3900. Because Date has only one-second resolution, the offset can be off
            // by up to a second.
            val rtt = requestEnd - requestStart
            val estServerNowMs = serverDateMillis + rtt / 2
            val offset = estServerNowMs - requestEnd
            Sample(offsetMillis = offset, rttMillis = rtt)
        } catch (_: Exception) {
            // Timeouts, I/O errors, a non-HTTP connection and unparseable dates all become a null
            // sample rather than an error.
            null
        } finally {
            connection?.disconnect()
        }
    }
}
