package tech.daldenex.bridge.core.updates

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.SerialLink

/**
 * Прошивка платы по серийной линии.
 *
 * Последовательность:
 *  1. заголовок из плана передачи с завершающим `\n`;
 *  2. пауза 10 мс;
 *  3. образ кусками по [CHUNK] байт;
 *  4. добивка байтами 0xFF, если она нужна по плану;
 *  5. CRC, младший байт первым;
 *  6. ожидание `#GUDOK;` (образ принят) или `#GUMNO;` (образ отклонён).
 *
 * Ответ модуля приходит из входящего потока: на каждый полученный кадр
 * нужно вызывать [onBoardFrame].
 */
class BoardFlasher(
    private val link: SerialLink,
    private val log: BridgeLog,
    private val replyTimeoutMs: Long = REPLY_TIMEOUT_MS,
) {
    /**
     * The latch opens once and never resets, so one instance waits for one reply, and any later
     * await returns at once.
     */
    private val replyLatch = CountDownLatch(1)
    private val reply = AtomicReference<String?>(null)

    /**
     * Вызывать на каждый входящий кадр. Возвращает true, если кадр — ответ
     * модуля на прошивку (`#GUDOK;` или `#GUMNO;`).
     */
    fun onBoardFrame(frame: String): Boolean {
        // Trimming lets frames with surrounding whitespace or line endings still match.
        val canon = frame.trim()
        if (canon == "#GUDOK;" || canon == "#GUMNO;") {
            // The reply is stored before the latch opens, so the waiting thread always reads it; a
            // later reply overwrites it.
            reply.set(canon)
            replyLatch.countDown()
            return true
        }
        return false
    }

    /**
     * Зашить образ модуля: заголовок, пауза, образ кусками по 512 байт,
     * добивка и CRC, затем ожидание ответа модуля. Блокирует вызывающий поток.
     *
     * @param image сам образ модуля.
     * @param skip сколько байт пропустить в начале образа; передаётся в
     *   [FirmwareTransfer.plan].
     * @param onProgress коллбэк прогресса (bytesSent, totalBytes);
     *   вызывается из потока, в котором идёт прошивка.
     */
    fun flash(
        image: ByteArray,
        skip: Int,
        target: FirmwareTransfer.Target,
        onProgress: (sent: Int, total: Int) -> Unit = { _, _ -> },
    ): FlashOutcome {
        val startNs = System.nanoTime()
        // nanoTime is monotonic, so elapsed times stay correct even if the wall clock changes.
        fun ms(): Long = (System.nanoTime() - startNs) / 1_000_000

        // --- Подготовка плана передачи ---
        val plan = try {
            FirmwareTransfer.plan(image, skip, target)
        } catch (e: IllegalArgumentException) {
            log.error("ПРОШИВКА: образ не годится: ${e.message}")
            return FlashOutcome.Failed("подготовка", e.message ?: "образ не годится")
        }

        log.info("ПРОШИВКА: начало. Линия '${link.name}', цель ${target.human} (${target.code}).")
        log.info("ПРОШИВКА: образ ${image.size} Б, пропуск ${plan.skip} Б, данных ${plan.payload.size} Б, добивка ${plan.paddingLength} Б, CRC 0x${plan.crc.crcHex()}, всего сырых ${plan.rawByteCount} Б.")
        log.info("ПРОШИВКА: первые байты данных ${plan.payload.hexHead()}; последние ${plan.payload.hexTail()}.")

        // --- 1. Заголовок ---
        // Уходит с завершающим \n.
        val header = plan.header + "\n"
        try {
            // Characters outside US-ASCII are encoded as '?'.
            val n = link.write(header.toByteArray(Charsets.US_ASCII))
            log.info("ПРОШИВКА: заголовок '${plan.header}' отправлен ($n Б), +${ms()} мс.")
        } catch (e: Exception) {
            log.error("ПРОШИВКА: заголовок не ушёл: ${e.message}")
            return FlashOutcome.Failed("заголовок", e.message ?: "ошибка записи")
        }

        // Короткая пауза между заголовком и образом.
        try {
            Thread.sleep(FirmwareTransfer.HEADER_GAP_MS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt()
            return FlashOutcome.Failed("пауза", "прервано")
        }
        log.info("ПРОШИВКА: пауза ${FirmwareTransfer.HEADER_GAP_MS} мс выдержана, +${ms()} мс.")

        // --- 2. Образ потоком, по 512 байт на запись ---
        var sent = 0
        val rawByteCount = plan.rawByteCount
        // Returns null on success, else the error text. The sent counter keeps growing across
        // payload, padding and CRC, and progress is always reported against rawByteCount.
        fun writeAll(block: ByteArray, what: String): String? {
            var off = 0
            while (off < block.size) {
                val n = minOf(CHUNK, block.size - off)
                // Example: a 1300-byte block goes out as 512, 512 and 276 bytes.
                val chunk = block.copyOfRange(off, off + n)
                val w = try {
                    link.write(chunk)
                } catch (e: Exception) {
                    log.error("ПРОШИВКА: $what оборвался на $sent из $rawByteCount Б: ${e.message}")
                    return e.message ?: "ошибка записи"
                }
                // A short write is not retried; it ends the flash.
                if (w != n) {
                    // Порт принял не весь кусок — считаем это обрывом.
                    log.error("ПРОШИВКА: $what записал $w из $n Б на смещении $off — обрыв.")
                    return "порт принял $w Б вместо $n"
                }
                off += n
                sent += n
                onProgress(sent, rawByteCount)
                // With 512-byte chunks this logs at 2048, 4096 and so on; after unaligned padding
                // or CRC writes it can also fire at other offsets.
                if (sent % 2048 < CHUNK) {
                    log.debug("ПРОШИВКА: отправлено $sent из $rawByteCount Б (${sent * 100 / rawByteCount}%), +${ms()} мс.")
                }
            }
            return null
        }

        writeAll(plan.payload, "образ")?.let {
            return FlashOutcome.Failed("образ", it)
        }
        log.info("ПРОШИВКА: образ ${plan.payload.size} Б отправлен, +${ms()} мс.")

        // Добивка байтами 0xFF до длины, указанной в плане.
        if (plan.paddingLength > 0) {
            val pad = ByteArray(plan.paddingLength) { 0xFF.toByte() }
            writeAll(pad, "добивка")?.let { return FlashOutcome.Failed("добивка", it) }
            log.info("ПРОШИВКА: добивка ${plan.paddingLength} Б значением 0xFF отправлена.")
        }

        // --- 3. CRC (младший байт первым) ---
        val crcBytes = FirmwareTransfer.crcBytesLittleEndian(plan.crc)
        writeAll(crcBytes, "CRC")?.let {
            return FlashOutcome.Failed("CRC", it)
        }
        log.info("ПРОШИВКА: CRC 0x${plan.crc.crcHex()} отправлен как ${crcBytes.hexHead()} (младший байт первым). Всего $sent Б за ${ms()} мс.")

        // A mismatch is only logged; the flasher still goes on to wait for the reply.
        if (sent != rawByteCount) {
            log.error("ПРОШИВКА: отправлено $sent Б, а обещали в заголовке $rawByteCount. Модуль ждёт остаток.")
        }

        // --- 4. Ждём #GUDOK; / #GUMNO; ---
        log.info("ПРОШИВКА: жду ответ модуля (#GUDOK; или #GUMNO;)…")
        // Returns false on timeout; an interrupt is also treated as no answer.
        val answered = try {
            replyLatch.await(replyTimeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        val total = ms()

        return if (!answered) {
            log.error("ПРОШИВКА: модуль не ответил за ${replyTimeoutMs / 1000} с. Записан образ или нет — отсюда не видно.")
            FlashOutcome.NoAnswer(total, replyTimeoutMs)
        } else if (reply.get() == "#GUDOK;") {
            log.info("ПРОШИВКА: модуль ответил #GUDOK; — CRC сошёлся, образ принят. $total мс.")
            FlashOutcome.Accepted(total)
        } else {
            log.error("ПРОШИВКА: модуль ответил #GUMNO; — CRC не сошёлся, образ отклонён. Старая прошивка на месте. $total мс.")
            FlashOutcome.Rejected(total)
        }
    }

    /**
     * Always eight uppercase hex digits; negative values print in two's-complement form, e.g. -1
     * is FFFFFFFF.
     */
    private fun Int.crcHex(): String = "%08X".format(this)

    private fun ByteArray.hexHead(n: Int = 8): String =
        take(n).joinToString(" ") { "%02X".format(it) } + if (size > n) " …" else ""

    private fun ByteArray.hexTail(n: Int = 8): String =
        (if (size > n) "… " else "") + takeLast(n).joinToString(" ") { "%02X".format(it) }

    companion object {
        /** Размер одного куска записи в порт, байт. */
        const val CHUNK = 512

        /** Сколько ждать ответа модуля после передачи, мс. */
        const val REPLY_TIMEOUT_MS = 120_000L
    }
}
