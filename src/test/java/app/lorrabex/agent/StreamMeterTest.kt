package app.lorrabex.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StreamMeterTest {
    private val meter = StreamMeter(1_000)

    private fun frame(nowMs: Long, lagMs: Long, queued: Long = 0) = meter.onFrame((nowMs - lagMs) * 1000, nowMs, queued)

    @Test fun oneLinePerWindowWithBaselineKept() {
        assertNull(frame(0, 50))
        // A new minimum: the lag already taken moves to 10 ms above it.
        assertNull(frame(500, 40, queued = 2048))
        assertEquals("3 fps, lag at agent p50 10 ms, p95 30 ms, max 30 ms, ws queue max 2 KB", frame(1_000, 70))
        // The next window counts its own frames from zero, against the same 40 ms minimum.
        assertNull(frame(1_500, 60))
        assertEquals("2 fps, lag at agent p50 20 ms, p95 20 ms, max 20 ms, ws queue max 0 KB", frame(2_000, 45))
    }
}
