package tech.daldenex.bridge.core.programs

/** Кто завершил run; префикс runId — `"ide:…"` ноутбук, `"pult:…"` пульт, `"phone:…"` телефон. */
object RunEndNotice {
    private const val IDE_RUN_PREFIX = "ide:"
    private const val PHONE_RUN_PREFIX = "phone:"
    private const val PULT_RUN_PREFIX = "pult:"

    /** Причины остановки, при которых показывается уведомление об остановке с ноутбука. */
    private val LAPTOP_REASONS = setOf("stopped", "preempted")

    fun enderOfClient(isPult: Boolean): RunEnder = if (isPult) RunEnder.PULT else RunEnder.LAPTOP

    /** Источник сменившего run по префиксу [runId]; `null` для прочих префиксов. */
    fun enderOfReplacingRun(runId: String): RunEnder? = when {
        // A phone-prefixed runId maps to null, so a phone replacing run names no ender.
        runId.startsWith(IDE_RUN_PREFIX) -> RunEnder.LAPTOP
        runId.startsWith(PULT_RUN_PREFIX) -> RunEnder.PULT
        else -> null
    }

    /**
     * Текст уведомления, если run, запущенный телефоном, остановили с ноутбука; иначе `null`.
     */
    fun stoppedFromLaptop(runId: String, programTitle: String?, reason: String, end: RunEnd?): String? {
        // A null end counts as not LAPTOP, so there is no notice without a known ender.
        if (end?.by != RunEnder.LAPTOP || reason !in LAPTOP_REASONS) return null
        if (!runId.startsWith(PHONE_RUN_PREFIX)) return null
        // Without a title, the quoted name is dropped from the text.
        return programTitle?.let { "Программу «$it» остановили с ноутбука" } ?: "Программу остановили с ноутбука"
    }
}
