package tech.daldenex.bridge.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.sense.CaptureIndicator
import tech.daldenex.bridge.core.sense.ClapGate
import tech.daldenex.bridge.core.sense.ShutdownLatch

/**
 * The robot's ears: ambient loudness and clap detection.
 *
 * A daemon thread owns the [AudioRecord] session -- started on demand, ended
 * by [stop]. Permission is never requested here: without the grant the
 * sensor simply stays off (level -1, no claps).
 *
 * A window counts as a clap when its peak passes [CLAP_PEAK] and its RMS
 * jumps well above the rolling room baseline. Whether the ears are trusted
 * around motor movement is left to [ClapGate].
 */
class MicSensor(
    private val context: Context,
    private val log: BridgeLog,
    private val indicator: CaptureIndicator,
    /** "The robot is moving right now". Defaults to "never busy". */
    private val motorsBusy: () -> Boolean = { false },
) {
    companion object {
        private const val SAMPLE_RATE = 16000
        /**
         * 1024 samples at 16 kHz make a 64 ms window, so the 150 ms refractory spans two to three
         * windows.
         */
        private const val WINDOW_SAMPLES = 1024
        private const val LEVEL_GAIN = 4.0 // RMS 0.25 == full meter
        private const val CLAP_PEAK = 0.4
        /**
         * With the starting baseline of 0.03, a window needs RMS above 0.09 as well as a peak
         * above 0.4 to count.
         */
        private const val CLAP_RMS_MULT = 3.0
        private const val CLAP_REFRACTORY_MS = 150L
    }

    @Volatile private var running = false

    /** Bumped on every [stop]/[ensureStarted]: a loop from an older generation
     *  sees the mismatch and exits. */
    @Volatile private var epoch = 0

    @Volatile private var thread: Thread? = null

    @Volatile private var level = -1 // -1 = нечего отдавать
    private val clapPending = AtomicBoolean(false)
    private val shutdownLatch = ShutdownLatch()

    // The mic-open edge has to be a COUNT, not a [start, stop] pair. Each
    // loop starts (+1) and stops (-1); the mark stays lit while any loop is
    // alive.
    private var openLoops = 0

    /** Synchronized with [loopClosed]: two loops racing to report could
     *  otherwise land the marker in the dark while one is still capturing. */
    @Synchronized private fun loopOpened() {
        openLoops += 1
        indicator.report(CaptureIndicator.Source.MIC_LEVEL, true)
    }

    @Synchronized private fun loopClosed() {
        openLoops -= 1
        indicator.report(CaptureIndicator.Source.MIC_LEVEL, openLoops > 0)
    }

    /** 0..100, or -1 if the microphone is not available to us. Starts the
     *  sensor session on first call. */
    fun level(): Int {
        ensureStarted()
        return level
    }

    /** True once per detected clap. */
    fun takeClap(): Boolean {
        ensureStarted()
        // Read-and-clear in one step, so each clap is handed out once to a polling caller.
        return clapPending.getAndSet(false)
    }

    @Synchronized
    fun ensureStarted() {
        // admitsStart() turns false after stop(permanently = true), and running blocks a second
        // worker.
        if (running || !shutdownLatch.admitsStart()) return
        // A missing permission leaves running false, so each later call checks again and starts
        // once the grant exists.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            log.warn("MicSensor: нет разрешения на микрофон — громкость и хлопки недоступны")
            level = -1
            return
        }
        running = true
        // Each generation carries its own id: once `stop()` bumps `epoch`, an
        // orphaned thread (stuck in open() or a blocked read()) sees the
        // mismatch and does not resurrect the sensor.
        val gen = ++epoch
        val worker = Thread({ loop(gen) }, "mic-sensor")
        // Daemon, so a capture thread never keeps the process alive.
        worker.isDaemon = true
        worker.start()
        thread = worker
    }

    @Synchronized
    fun stop(permanently: Boolean = false) {
        // A permanent stop closes the gate: from now on this sensor will
        // never open the mic again, however many `ensureStarted()` callers
        // step through it afterwards. The plain epoch-bump below only retires
        // the CURRENT generation.
        if (permanently) shutdownLatch.shut()
        epoch++ // the old thread sees the generation mismatch on its next iteration
        running = false
        thread = null
        // Readers see "unavailable" at once, even while the old thread finishes its current read.
        level = -1
        clapPending.set(false)
        // The loop polls running/epoch after each read, so the thread exits
        // and releases the session within one read window.
    }

    /** True while this generation should keep read()-ing. */
    private fun keepsRunning(mine: Int): Boolean = running && epoch == mine

    /** RMS and peak of one window, normalised to 16-bit PCM full scale. */
    private fun windowStats(
        buf: ShortArray,
        n: Int,
    ): Pair<Double, Double> {
        var sumSq = 0.0
        var peak = 0.0
        for (i in 0 until n) {
            // Dividing by 32768 maps the 16-bit range onto -1.0 up to just under 1.0, so abs gives
            // 0..1.
            val s = abs(buf[i] / 32768.0)
            sumSq += s * s
            if (s > peak) peak = s
        }
        // n is never 0 here, because loop skips reads that return n <= 0.
        return sqrt(sumSq / n) to peak
    }

    /** The mic could not be initialised: report it unavailable and end this
     *  generation. */
    private fun micIsBusy(mine: Int) {
        log.warn("MicSensor: микрофон занят — громкость и хлопки недоступны")
        level = -1
        // Only the generation that is still current may clear running. A newer generation started
        // after stop() keeps its flag.
        if (epoch == mine) running = false
    }

    /** Ends this generation and releases the `AudioRecord` session, if any. */
    private fun releaseRecord(
        record: AudioRecord?,
        mine: Int,
    ) {
        if (epoch == mine) running = false
        record?.let {
            /**
             * stop() can throw when recording never started. release() must still run.
             */
            runCatching { it.stop() }
            it.release()
        }
    }

    @Suppress("TooGenericExceptionCaught")
    // Any Exception during the session must release the AudioRecord and
    // clear the marker. Each loop only releases what IT opened.
    private fun loop(mine: Int) {
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val bufSize = maxOf(minBuf, WINDOW_SAMPLES)
        var record: AudioRecord? = null
        var openedThisLoop = false
        try {
            // The size argument is in bytes, two per 16-bit sample, hence bufSize * 2.
            val rec =
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufSize * 2,
                )
            // Assigned before the state check, so finally also releases an instance that failed to
            // initialise.
            record = rec
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                // The mic is held elsewhere; report it unavailable rather
                // than as a silent room.
                micIsBusy(mine)
            } else {
                val buf = ShortArray(bufSize)
                rec.startRecording()
                // Set only after startRecording() succeeds, so loopClosed() runs only to balance a
                // loopOpened().
                openedThisLoop = true
                loopOpened()
                // Starting guess for the room. The rolling average (weight 0.03 per 64 ms window)
                // absorbs half of any step in room noise after about 23 windows, roughly 1.5 s.
                // Clap windows feed into it too.
                var baseline = 0.03 // rolling RMS of the room
                var lastClapAt = 0L
                // The last moment the robot was seen moving.
                var lastMovementAt = 0L
                while (keepsRunning(mine)) {
                    val n = rec.read(buf, 0, buf.size)
                    // Negative values are error codes. Skipping them goes straight back to the
                    // running/epoch check.
                    if (n <= 0) continue
                    val (rms, peak) = windowStats(buf, n)
                    // Example: RMS 0.1 gives 0.4, a level of 40. Anything at or above 0.25 clamps
                    // to 100.
                    // Written under stop()'s lock, so a stopped generation cannot overwrite its -1.
                    val loudness = (min(1.0, rms * LEVEL_GAIN) * 100).roundToInt()
                    synchronized(this) { if (keepsRunning(mine)) level = loudness }

                    val now = System.currentTimeMillis()
                    // A throwing motorsBusy() must lose the signal, never the mic.
                    val moving = runCatching { motorsBusy() }.getOrDefault(false)
                    // Updated each window while moving, so ClapGate can tell how long ago the
                    // robot last moved.
                    if (moving) lastMovementAt = now
                    // ClapGate decides whether the ears are trusted given
                    // current and recent movement.
                    if (peak > CLAP_PEAK &&
                        rms > CLAP_RMS_MULT * baseline &&
                        now - lastClapAt > CLAP_REFRACTORY_MS &&
                        ClapGate.trustsEars(
                            nowMs = now,
                            motorsBusy = moving,
                            lastBusyMs = lastMovementAt,
                        )
                    ) {
                        synchronized(this) { if (keepsRunning(mine)) clapPending.set(true) }
                        lastClapAt = now
                    }
                    // Slow rolling average of the room's RMS.
                    baseline = baseline * 0.97 + rms * 0.03
                }
            }
        } catch (e: Exception) {
            // Any failure reports the level as unavailable. finally still releases the session.
            log.warn("MicSensor: запись оборвалась: ${e.message}")
            level = -1
        } finally {
            releaseRecord(record, mine)
            // Balances the +1 from loopOpened(), so the marker goes dark only when no loop
            // remains.
            if (openedThisLoop) loopClosed()
        }
    }
}
