package tech.daldenex.bridge.core.updates

/**
 * Ядро протокола прошивки контроллеров: байты образа на вход, план передачи на выходе.
 *
 * Передача: заголовок `#<код цели><n>;`, где n — длина нагрузки, выровненная до 4,
 * плюс 4 байта CRC32; затем нагрузка, заполнение [PAD_BYTE] до границы 4 и CRC32
 * младшим байтом вперёд. Ответы прошивки — [REPLY_OK] и [REPLY_CRC_FAILED].
 */
object FirmwareTransfer {

    /**
     * Куда пишем прошивку: [code] — префикс заголовка, [human] — название для оператора.
     */
    enum class Target(val code: String, val human: String) {
        /**
         * These codes go straight into the header after #.
         */
        MASTER("UM", "мастер"),
        SLAVE("US", "слейв");
    }

    /** Образ не годится для [plan]. */
    class InvalidImage(message: String) : IllegalArgumentException(message)

    /** Байт заполнения до границы 4: 0xFF. */
    const val PAD_BYTE: Byte = 0xFF.toByte()

    /** Ответ прошивки на успешный приём. */
    const val REPLY_OK = "#GUDOK;"

    /** Ответ прошивки, когда контрольная сумма не сошлась. */
    const val REPLY_CRC_FAILED = "#GUMNO;"

    /** Пауза между строками-заголовками, мс. */
    const val HEADER_GAP_MS = 10L

    /**
     * Аппаратный CRC32 STM32: слова собираются младшим байтом вперёд, полином
     * 0x04C11DB7, начальное значение 0xFFFFFFFF, без отражения и без финального xor.
     * Длина данных должна быть кратна 4.
     */
    fun stm32HardwareCrc32(data: ByteArray): Int {
        // Throws IllegalArgumentException, not InvalidImage; plan always passes a 4-aligned
        // buffer.
        require(data.size % 4 == 0) {
            "CRC STM32: длина ${data.size} не кратна 4"
        }
        var crc = 0xFFFFFFFF.toInt()
        var offset = 0
        while (offset < data.size) {
            // Masking with 0xFF stops sign extension of negative bytes; byte 0 lands in the low
            // bits.
            val word = (data[offset].toInt() and 0xFF) or
                ((data[offset + 1].toInt() and 0xFF) shl 8) or
                ((data[offset + 2].toInt() and 0xFF) shl 16) or
                ((data[offset + 3].toInt() and 0xFF) shl 24)
            crc = crc xor word
            repeat(32) {
                // A negative crc has its top bit set, so shifting it out means xoring in the
                // polynomial; processing is MSB-first, unreflected.
                crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
            offset += 4
        }
        return crc
    }

    /**
     * 4 байта CRC32 — младший байт первым.
     */
    fun crcBytesLittleEndian(crc: Int): ByteArray =
        byteArrayOf(
            (crc and 0xFF).toByte(),
            ((crc ushr 8) and 0xFF).toByte(),
            ((crc ushr 16) and 0xFF).toByte(),
            ((crc ushr 24) and 0xFF).toByte(),
        )

    /**
     * Что и куда пишем.
     *
     *  • [skip] — сколько байт отброшено с начала образа.
     *  • [crc] — CRC32 нагрузки, дополненной [PAD_BYTE] до границы 4.
     */
    data class Plan(
        val target: Target,
        /** Байтов, отброшенных с начала образа. */
        val skip: Int,
        /** Нагрузка без выравнивания; заполнение учитывается в [paddingLength]. */
        val payload: ByteArray,
        val paddingLength: Int,
        val crc: Int,
        /** Длина передачи прошивке: выровненная нагрузка + 4 байта контрольной суммы (n заголовка). */
        val transferLength: Int,
    ) {
        /** Заголовок передачи: `#<код цели><n>;`. */
        val header: String
            get() = "#${target.code}${transferLength};"

        /** Байтов после заголовка: нагрузка, заполнение и CRC. */
        val rawByteCount: Int get() = payload.size + paddingLength + 4

        // Overridden because generated data-class equality would compare the ByteArray by
        // reference.
        override fun equals(other: Any?): Boolean =
            other is Plan && target == other.target && skip == other.skip &&
                payload.contentEquals(other.payload) && paddingLength == other.paddingLength &&
                crc == other.crc && transferLength == other.transferLength

        // transferLength is left out; it follows from payload size, so equal plans still hash
        // alike.
        override fun hashCode(): Int =
            (((target.hashCode() * 31 + skip) * 31 + payload.contentHashCode()) * 31 + paddingLength) * 31 + crc
    }

    /** Округление вверх до ближайшей границы 4 (26013→26016; кратное не трогаем). */
    fun align4(length: Int): Int = (length + 3) and 0x3.inv()

    /**
     * Отбросить [skip] байт с начала [image] и собрать план.
     *
     * [InvalidImage] — если смещение отрицательное или после него не остаётся данных.
     */
    fun plan(
        image: ByteArray,
        skip: Int,
        target: Target,
    ): Plan {
        if (skip < 0) throw InvalidImage("смещение $skip отрицательное")
        // A skip equal to the size would leave an empty payload, so it is rejected too.
        if (skip >= image.size) {
            throw InvalidImage("смещение $skip не меньше размера образа ${image.size} — писать нечего")
        }
        val payload = image.copyOfRange(skip, image.size)
        // Padding is prefilled and the payload copied over it, so pad bytes enter the CRC. E.g.
        // 26013 payload bytes: raw 26016, padding 3, transferLength 26020, header #UM26020; for
        // MASTER.
        val raw = ByteArray(align4(payload.size)) { PAD_BYTE }
        payload.copyInto(raw)
        val crc = stm32HardwareCrc32(raw)
        val paddingLength = raw.size - payload.size
        val transferLength = raw.size + 4
        return Plan(target, skip, payload, paddingLength, crc, transferLength)
    }
}
