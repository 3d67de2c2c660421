package tech.daldenex.bridge.core.sense

/**
 * Decides which capture sources the run-terminal cleanup closes. CAMERA/MIC_VOICE
 * stay open while the demo itself is holding them; every other source is
 * always closed.
 */
object RunEndCapture {

    /**
     * The [CaptureIndicator.Source]s this run may close: every source EXCEPT
     * CAMERA/MIC_VOICE while the demo holds them.
     */
    fun stops(
        demoHoldsCamera: Boolean,
        demoHoldsVoice: Boolean,
    ): Set<CaptureIndicator.Source> {
        // A source goes into this excluded set while the demo holds it, so the run closes it
        // only when the demo does not.
        val held =
            setOfNotNull(
                if (demoHoldsCamera) CaptureIndicator.Source.CAMERA else null,
                if (demoHoldsVoice) CaptureIndicator.Source.MIC_VOICE else null,
            )
        // Subtracting from all entries means any source not excluded here is closed, including
        // sources added to the enum later.
        return CaptureIndicator.Source.entries.toSet() - held
    }

    /**
     * The ordered closing steps for the run end: the [stops] in [CLOSING_ORDER],
     * skipping any source without a closer.
     */
    fun plan(
        demoHoldsCamera: Boolean,
        demoHoldsVoice: Boolean,
        closers: Map<CaptureIndicator.Source, () -> Unit>,
    ): List<CaptureCleanup.Step> {
        val stops = stops(demoHoldsCamera, demoHoldsVoice)
        // A source in stops but absent from CLOSING_ORDER gets no step.
        return CLOSING_ORDER
            .filter { it in stops }
            .mapNotNull { source -> closers[source]?.let { CaptureCleanup.Step(source.name, it) } }
    }

    /** The order in which the sources are closed. */
    private val CLOSING_ORDER =
        listOf(
            CaptureIndicator.Source.VIDEO_RECORDING,
            CaptureIndicator.Source.MIC_LEVEL,
            CaptureIndicator.Source.CAMERA,
            CaptureIndicator.Source.MIC_VOICE,
        )
}
