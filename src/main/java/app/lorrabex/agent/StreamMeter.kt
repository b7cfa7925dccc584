package app.lorrabex.agent

/**
 * Окно измерений стрима: fps за окно и задержка кадров на агенте относительно
 * минимальной разницы между часами агента и PTS.
 */
class StreamMeter(private val windowMs: Long = 10_000) {
    /**
     * -1 means no window has begun. The first frame starts it.
     */
    private var windowStart = -1L
    private var frames = 0
    private val lags = ArrayList<Double>()
    /**
     * Kept across windows. Only onSession resets it.
     */
    private var baseline = Double.MAX_VALUE
    private var maxQueued = 0L

    /** Новый стрим начинается с нуля: прошлый минимум к нему не относится. */
    fun onSession() { baseline = Double.MAX_VALUE }

    /**
     * @param ptsUs presentation time кадра, как его отдаёт MediaCodec
     * @param queuedBytes байты, которые OkHttp ещё не успел отдать на сокет
     * @return строка результата, когда окно истекло; иначе null
     */
    fun onFrame(ptsUs: Long, nowMs: Long, queuedBytes: Long): String? {
        if (windowStart < 0) windowStart = nowMs
        // Agent clock minus PTS in ms; it includes a constant offset, which subtracting the
        // minimum removes.
        val lag = nowMs - ptsUs / 1000.0
        if (lag < baseline) {
            // Новый минимум: уже набранные задержки пересчитываются от него.
            if (baseline != Double.MAX_VALUE) {
                // With baseline 100, a stored 30 (absolute 130) and new lag 90, the shift is 10
                // and the entry becomes 40.
                val shift = baseline - lag
                for (i in 0 until lags.size) lags[i] = lags[i] + shift
            }
            baseline = lag
        }
        lags.add(lag - baseline)
        frames++
        if (queuedBytes > maxQueued) maxQueued = queuedBytes

        val elapsed = nowMs - windowStart
        if (elapsed < windowMs) return null
        lags.sort()
        // The list is never empty here. With 20 lags the indices are 10 and 19, always below the
        // size.
        val p50 = lags[lags.size / 2].toLong()
        val p95 = lags[lags.size * 95 / 100].toLong()
        val worst = lags.last().toLong()
        val queued = maxQueued / 1024
        // Integer division: 300 frames over 10000 ms gives 30.
        val fps = frames * 1000 / elapsed
        val line = String.format(
            "%d fps, lag at agent p50 %d ms, p95 %d ms, max %d ms, ws queue max %d KB",
            fps, p50, p95, worst, queued
        )
        lags.clear()
        frames = 0
        maxQueued = 0
        windowStart = nowMs
        return line
    }
}
