// Stand-in for the robot's board (a device): it speaks the board's line protocol as the app reads
// it (FrameSplitter, ProtocolProbe, Proto05Codec, MotionTransport) and computes its answers from
// what it is sent. The start command and the tests plug it in behind the USB stand-in. See README.
package tech.daldenex.stubs

import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Four motors that turn at their power (100 % = [DEG_PER_S_AT_FULL] °/s) or to a positional
 * target, odometry in board units (2° each), a presence mask, and telemetry at the rate asked.
 * Every frame it receives is kept in [received]; [send] gets its answers, always from one thread.
 */
class BoardStandIn(
    private val send: (ByteArray) -> Unit,
    private val clock: () -> Long = java.time.Clock.systemUTC()::millis,
    /** Which of the four ports have a motor. */
    val present: BooleanArray = booleanArrayOf(true, true, true, true),
) : AutoCloseable {
    val received: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    val firmware = StringBuilder()

    private val lock = Any()
    private val power = IntArray(4)
    private val position = DoubleArray(4)
    private val target = arrayOfNulls<Double>(4)
    private var telemetryHz = 0
    private var nextTelemetryAt = 0L
    private var seq = 0
    private var lastTick = clock()
    private val pending = StringBuilder()
    private var flash: Flash? = null

    private class Flash(val size: Int, val image: java.io.ByteArrayOutputStream = java.io.ByteArrayOutputStream(), var lineEnded: Boolean = false)

    /** The board's CRC unit: 32-bit words read low byte first, polynomial 0x04C11DB7, start all ones. */
    private fun stm32Crc(data: ByteArray, length: Int): Int {
        var crc = -1
        for (at in 0 until length step 4) {
            crc = crc xor (0 until 4).fold(0) { w, i -> w or ((data[at + i].toInt() and 0xFF) shl (8 * i)) }
            repeat(32) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    private val outbox = LinkedBlockingQueue<ByteArray>()
    @Volatile private var running = true
    private val sender = Thread({
        try {
            while (running) send(outbox.take())
        } catch (_: InterruptedException) {
        }
    }, "board-stand-in-out").apply { isDaemon = true; start() }
    private val ticker = Thread({
        try {
            while (running) {
                tick()
                Thread.sleep(TICK_MS)
            }
        } catch (_: InterruptedException) {
        }
    }, "board-stand-in-tick").apply { isDaemon = true; start() }

    fun positionsDeg(): List<Int> = synchronized(lock) { position.map { it.roundToInt() } }

    fun powers(): List<Int> = synchronized(lock) { power.toList() }

    /** Bytes from the app. Frames are `#...;`, newlines between them are ignored; a firmware image follows its header line. */
    fun receive(bytes: ByteArray) {
        synchronized(lock) {
            var i = 0
            while (i < bytes.size) {
                val f = flash
                if (f != null) {
                    // The header line ends with a newline, then the image's bytes come.
                    if (!f.lineEnded) {
                        f.lineEnded = bytes[i++] == '\n'.code.toByte()
                        continue
                    }
                    val n = minOf(bytes.size - i, f.size - f.image.size())
                    f.image.write(bytes, i, n)
                    i += n
                    if (f.image.size() >= f.size) {
                        flash = null
                        val image = f.image.toByteArray()
                        val sent = (0 until 4).sumOf { (image[f.size - 4 + it].toInt() and 0xFF).toLong() shl (8 * it) }.toInt()
                        reply(if (sent == stm32Crc(image, f.size - 4)) "#GUDOK;" else "#GUMNO;")
                    }
                    continue
                }
                val c = (bytes[i++].toInt() and 0xFF).toChar()
                if (c == '#') pending.setLength(0)
                if (c == '\n' || c == '\r') continue
                pending.append(c)
                if (c == ';' && pending.startsWith("#")) {
                    val frame = pending.toString()
                    pending.setLength(0)
                    received += frame
                    handle(frame)
                }
            }
        }
    }

    private fun reply(frame: String) {
        outbox.put("$frame\n".toByteArray(Charsets.US_ASCII))
    }

    /** Caller holds [lock]. */
    private fun handle(frame: String) {
        val body = frame.substring(1, frame.length - 1)
        val seqTag = body.substringAfter(':', "").substringBefore(',')
        when {
            body.startsWith("PING:") -> reply("#PONG:$seqTag,$PROTO,$FW,$HW,$SERIAL;")
            body.startsWith("F:") -> {
                telemetryHz = body.substringAfter(',').toIntOrNull() ?: 0
                reply("#OK:$seqTag;")
            }
            body.startsWith("W:") -> reply("#OK:$seqTag;")
            body.startsWith("M") -> body.substring(1).split(',').forEachIndexed { i, v ->
                if (i < 4) v.trim().toIntOrNull()?.let { power[i] = it.coerceIn(-100, 100); target[i] = null }
            }
            body.startsWith("F") -> {
                val (port, pwr, deg) = body.substring(1).split(',').map { it.trim().toIntOrNull() ?: 0 } + listOf(0, 0, 0)
                if (port in 1..4) {
                    target[port - 1] = position[port - 1] + deg
                    power[port - 1] = abs(pwr).coerceAtMost(100) * deg.sign
                }
            }
            body == "X" -> {
                power.fill(0)
                target.fill(null)
            }
            body == "GD" -> reply("#D," + position.joinToString(",") { (it / DEG_PER_UNIT).roundToInt().toString() } + ";")
            body == "GP" -> reply("#P," + present.joinToString(",") { if (it) "1" else "0" } + ";")
            body.startsWith("Z") -> body.substring(1).split(',').mapNotNull { it.toIntOrNull() }
                .filter { it in 1..4 }.forEach { position[it - 1] = 0.0 }
            body.startsWith("UM") || body.startsWith("US") -> {
                val size = body.substring(2).toIntOrNull() ?: 0
                firmware.append(body.take(2)).append(' ').append(size)
                flash = Flash(size)
            }
        }
    }

    private fun tick() {
        synchronized(lock) {
            val now = clock()
            val dt = (now - lastTick).coerceAtLeast(0) / 1000.0
            lastTick = now
            for (i in 0 until 4) {
                if (!present[i] || power[i] == 0) continue
                val step = power[i] / 100.0 * DEG_PER_S_AT_FULL * dt
                val goal = target[i]
                if (goal == null) {
                    position[i] += step
                } else {
                    val left = goal - position[i]
                    position[i] += step.sign * min(abs(step), abs(left))
                    if (abs(goal - position[i]) < 0.5) {
                        position[i] = goal
                        power[i] = 0
                        target[i] = null
                    }
                }
            }
            if (telemetryHz > 0 && now >= nextTelemetryAt) {
                nextTelemetryAt = now + 1000L / telemetryHz
                seq = (seq + 1) and 0xFFFF
                reply(
                    "#V,$now,$seq," + position.joinToString(",") { it.roundToInt().toString() } + "," +
                        power.joinToString(",") + ",0,0,$BATTERY_MV;",
                )
            }
        }
    }

    override fun close() {
        running = false
        sender.interrupt()
        ticker.interrupt()
    }

    companion object {
        const val PROTO = 5
        const val FW = "1.4.0"
        const val HW = "rev-b"
        const val SERIAL = "STANDIN-0001"
        const val DEG_PER_S_AT_FULL = 600.0
        const val DEG_PER_UNIT = 2.0
        const val BATTERY_MV = 7400
        const val TICK_MS = 20L
    }
}
