/*
 * Shows the phone's program library held by BridgeService, runs a chosen program after an
 * on-screen 3-2-1 countdown, and offers import, share and delete actions. onCreate builds every
 * view once; onResume starts a self-reposting refresher that polls the service at 2 Hz for the
 * stop button, error banner and list, and onPause stops it. Tapping a row starts a countdown whose
 * steps are posted one second apart on the main handler. Each step re-checks stop requests and
 * refusals before the service is asked to run the program. A program id passed in the autorun
 * extra goes through the same countdown once the service is connected and the activity is resumed.
 */
package tech.daldenex.bridge.android.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.time.Instant
import java.time.format.DateTimeParseException

import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.core.programs.PendingStartGate
import tech.daldenex.bridge.core.programs.ProgramAutorunGate
import tech.daldenex.bridge.core.programs.ProgramLibrary.IndexEntry
import tech.daldenex.bridge.core.programs.RelativeTimeRu
import tech.daldenex.bridge.core.programs.RunRefusalText

/**
 * The phone-local program library. Lists the stored programs, runs one after
 * a 3-2-1 countdown (then shows the robot face), shows a STOP button while a
 * program runs, and lets a program be shared or deleted from a long-press menu.
 */
class ProgramsActivity : Activity() {

    /**
     * All lateinit views are assigned inside build(), which onCreate calls, so no method may touch
     * them before onCreate has run.
     */
    private lateinit var listBody: LinearLayout
    private lateinit var emptyLabel: TextView
    private lateinit var errorBanner: TextView
    private lateinit var countdownOverlay: FrameLayout
    private lateinit var countdownLabel: TextView
    private lateinit var stopButton: View

    /**
     * Main-looper handler: the refresher, countdown steps, autorun retries and list retries all
     * run on the UI thread and can update views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cache for renderList; the list is rebuilt only when the new snapshot differs by == or the
     * minute changed, and null forces the next rebuild.
     */
    private var lastRendered: List<IndexEntry>? = null
    /**
     * Text last put in the banner, null meaning hidden; it starts null, matching the banner's
     * initial GONE state.
     */
    private var lastRenderedError: String? = null
    /**
     * System.nanoTime() taken when the countdown starts; compared with the service's last stop
     * time and handed to runProgramFromUi.
     */
    private var countdownStartedAtNanos = 0L
    /**
     * The next scheduled countdown step, kept so cancelCountdown can remove it from the handler.
     */
    private var countdownRunnable: Runnable? = null
    /**
     * Kept so a second refusal rewrites the message of the dialog already showing instead of
     * stacking another, and so onDestroy can dismiss it.
     */
    private var refusalDialog: AlertDialog? = null

    /** Minute of the last render, so relative times are refreshed once a minute. */
    private var lastRenderedMinute = -1L

    /** Autorun of an imported program: retried while the service connects
     *  or the activity is not yet resumed. */
    private var isActivityResumed = false
    /**
     * Retry count handed to ProgramAutorunGate; reset to 0 for each new autorun request.
     */
    private var autorunAttempt = 0
    /**
     * Pending autorun retry, kept so onPause can cancel it.
     */
    private var autorunRetryRunnable: Runnable? = null
    /**
     * Posted in onResume and removed in onPause; between them it reposts itself every 500 ms. A
     * stale countdown is cancelled before the views are refreshed.
     */
    private val refresher = object : Runnable {
        override fun run() {
            // A stop requested after the countdown started cancels the countdown.
            if (countdownRunnable != null &&
                !PendingStartGate.shouldStart(
                    countdownStartedAtNanos,
                    BridgeService.instance?.lastStopRequestedAtNanos ?: 0L,
                )
            ) cancelCountdown()
            // The stop button, banner and list are each refreshed on every tick, but the banner
            // and list only touch views when their content changed.
            refreshStopButton()
            refreshErrorBanner()
            renderList()
            handler.postDelayed(this, 500L) // 2 Hz polling.
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // build() must finish here so that onResume and the refresher find every view assigned.
        setContentView(build())
    }

    override fun onResume() {
        super.onResume()
        // Set before maybeAutorunFromImport so the autorun gate sees the activity as resumed.
        isActivityResumed = true
        renderList()
        refreshErrorBanner()
        // Balanced by removeCallbacks in onPause; because onPause always precedes the next
        // onResume, only one refresher loop runs at a time.
        handler.post(refresher)
        maybeAutorunFromImport()
    }

    private fun maybeAutorunFromImport() {
        // Without the extra there is nothing to autorun.
        val id = intent.getStringExtra(EXTRA_AUTORUN_PROGRAM_ID) ?: return
        // The extra is removed so the same intent does not start the program again on a later
        // resume.
        intent.removeExtra(EXTRA_AUTORUN_PROGRAM_ID)
        autorunAttempt = 0
        attemptAutorun(id)
    }

    /**
     * The gate decides from service presence, resume state and attempt count. Start looks the id
     * up in the library snapshot and does nothing if it is absent. Retry schedules another attempt
     * 300 ms later with the count raised by one. GiveUp drops the request.
     */
    private fun attemptAutorun(programId: String) {
        // This runnable is now running, so nothing is left for onPause to cancel.
        autorunRetryRunnable = null
        val connected = BridgeService.instance != null
        when (ProgramAutorunGate.decide(connected, isActivityResumed, autorunAttempt)) {
            ProgramAutorunGate.Decision.Start -> {
                val entry =
                    BridgeService.instance?.programLibrarySnapshot()
                        ?.firstOrNull { it.programId == programId }
                if (entry != null) startCountdown(entry)
            }
            ProgramAutorunGate.Decision.Retry -> {
                autorunAttempt += 1
                val runnable = Runnable { attemptAutorun(programId) }
                autorunRetryRunnable = runnable
                handler.postDelayed(runnable, 300L)
            }
            ProgramAutorunGate.Decision.GiveUp -> Unit
        }
    }

    /**
     * Order: mark not resumed, stop polling, drop any autorun retry, then cancel the countdown so
     * no program starts while the screen is in the background. A dropped autorun is not retried
     * later, because its extra was already removed.
     */
    override fun onPause() {
        isActivityResumed = false
        handler.removeCallbacks(refresher)
        autorunRetryRunnable?.let { handler.removeCallbacks(it) }
        autorunRetryRunnable = null
        cancelCountdown()
        super.onPause()
    }

    override fun onDestroy() {
        // Dismissing here keeps the refusal dialog from outliving its window.
        refusalDialog?.dismiss()
        refusalDialog = null
        super.onDestroy()
    }

    /**
     * Builds a vertical content column inside a FrameLayout root, then stacks the round stop
     * button and the countdown overlay above it. Children added later draw on top, so the overlay
     * covers everything.
     */
    private fun build(): View {
        val ctx = this
        val root = FrameLayout(ctx).apply { setBackgroundColor(Brand.SURFACE) }
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setPadding(pad(), pad(), pad(), pad())
        }

        // Title row with the «Из файла» import button.
        content.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Weight 1 on a zero-width title pushes the import button to the row's end.
                addView(
                    Brand.heading(ctx, "Программы", 22f).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        )
                    },
                )
                addView(Brand.secondaryButton(ctx, "Из файла") { pickImportFile() })
            },
        )

        content.addView(spacer(12))

        // Autonomous run error banner; tapping it dismisses the error.
        errorBanner = Brand.text(ctx, "", 14f, Brand.ORANGE).apply {
            visibility = View.GONE
            setOnClickListener {
                BridgeService.instance?.dismissAutonomousRunError()
                refreshErrorBanner()
            }
        }
        content.addView(errorBanner)
        content.addView(spacer(8))

        // renderList swaps this text for a connecting message while the service is absent and
        // restores it once connected.
        emptyLabel = Brand.text(
            ctx,
            "Программ пока нет — отправьте их из приложения на компьютере.",
            color = Brand.MUTED,
        ).apply { visibility = View.GONE }
        content.addView(emptyLabel)

        // Height 0 with weight 1 lets the scroll view take whatever space the header, banner and
        // empty label leave.
        listBody = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content.addView(
            ScrollView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
                )
                addView(listBody)
            },
        )

        root.addView(content)

        // Round STOP button pinned bottom-end, shown while a program runs.
        stopButton = Brand.primaryButton(ctx, "СТОП") {
            BridgeService.instance?.stopRunningProgramFromUi()
        }.apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Brand.RED)
            }
            setTextColor(Brand.WHITE)
            setSingleLine(true)
            textSize = 15f
            setPadding(0, 0, 0, 0)
            // Equal width and height with an oval background give a circle of 80 dp.
            val size = Brand.dp(ctx, 80f)
            layoutParams = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = Brand.dp(ctx, 24f)
                rightMargin = Brand.dp(ctx, 24f)
            }
            visibility = View.GONE
        }
        root.addView(stopButton)

        // Added after the stop button so the full-screen overlay hides it during a countdown.
        countdownOverlay = buildCountdownOverlay()
        root.addView(countdownOverlay)

        return root
    }

    /**
     * Opaque full-screen panel with a large centred digit and a cancel button; it starts hidden.
     */
    private fun buildCountdownOverlay(): FrameLayout {
        val ctx = this
        return FrameLayout(ctx).apply {
            setBackgroundColor(Brand.SURFACE)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            visibility = View.GONE
            // Eat taps so only «Отмена» works.
            isClickable = true
            countdownLabel = Brand.heading(ctx, "3", 96f).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                )
            }
            addView(countdownLabel)
            // «Отмена» pinned bottom-center.
            addView(
                Brand.secondaryButton(ctx, "Отмена") { cancelCountdown() }.apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                    ).apply {
                        bottomMargin = Brand.dp(ctx, 48f)
                    }
                },
            )
        }
    }

    /**
     * Shared 18 dp padding for the content column.
     */
    private fun pad(): Int = Brand.dp(this, 18f)

    /**
     * Full-width view of the given dp height; renderList also uses a 1 dp one, tinted, as a row
     * divider.
     */
    private fun spacer(dp: Int): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            Brand.dp(this@ProgramsActivity, dp.toFloat()),
        )
    }

    /**
     * With no service, this shows a connecting message, clears the rows and reschedules itself
     * every 300 ms, separately from the refresher. With a service, it rebuilds the rows only when
     * the snapshot or the current minute changed.
     */
    private fun renderList() {
        val svc = BridgeService.instance
        if (svc == null) {
            emptyLabel.text = "Подключаемся к службе робота…"
            emptyLabel.visibility = View.VISIBLE
            listBody.removeAllViews()
            // Clearing the cache forces a rebuild on the first render after the service appears.
            lastRendered = null
            handler.postDelayed({ renderList() }, 300L)
            return
        }
        emptyLabel.text = "Программ пока нет — отправьте их из приложения на компьютере."
        val list = svc.programLibrarySnapshot()
        // Whole minutes since the epoch, e.g. 125000 ms gives 2. Its change at each minute
        // boundary re-renders the relative times even when the list is unchanged.
        val minute = System.currentTimeMillis() / 60000L
        if (list == lastRendered && minute == lastRenderedMinute) return
        lastRendered = list
        lastRenderedMinute = minute
        // Full rebuild: every row view is discarded and recreated.
        listBody.removeAllViews()
        emptyLabel.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (entry in list) {
            listBody.addView(buildRow(entry))
            listBody.addView(
                spacer(1).apply { setBackgroundColor(Brand.PANEL) },
            )
        }
    }

    /**
     * Row content: a mode icon, the title, an optional orange "новее" tag, an author and
     * relative-time line, and an optional lesson line. A tap starts the countdown; a long press
     * opens the share/delete menu.
     */
    private fun buildRow(e: IndexEntry): View {
        val ctx = this
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, Brand.dp(ctx, 14f), 0, Brand.dp(ctx, 14f))
            isClickable = true
            isLongClickable = true

            addView(
                LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        Brand.text(ctx, if (e.mode == "blocks") "▦" else "⌨", 18f, Brand.CYAN).apply {
                            setPadding(0, 0, Brand.dp(ctx, 10f), 0)
                        },
                    )
                    addView(Brand.text(ctx, e.title, 17f))
                    // apiVersion above 1 marks a program made for a newer robot; tapping the tag
                    // explains that the app needs updating.
                    if (e.apiVersion > 1) {
                        addView(
                            Brand.text(ctx, "  новее", 13f, Brand.ORANGE).apply {
                                setOnClickListener {
                                    AlertDialog.Builder(this@ProgramsActivity)
                                        .setMessage(
                                            "Программа сделана для более новой версии робота — " +
                                                "обновите приложение",
                                        )
                                        .setPositiveButton("Понятно", null)
                                        .show()
                                }
                            },
                        )
                    }
                },
            )

            // A null or blank author falls back to "Без автора".
            val author = e.author?.takeIf { it.isNotBlank() } ?: "Без автора"
            addView(
                Brand.text(
                    ctx,
                    "$author · ${relativeTime(e.updatedAt)}",
                    13f,
                    Brand.MUTED,
                ),
            )
            e.lessonTitle?.takeIf { it.isNotBlank() }?.let { lesson ->
                addView(Brand.text(ctx, "из урока «$lesson»", 13f, Brand.MUTED))
            }

            setOnClickListener { startCountdown(e) }
            setOnLongClickListener {
                showRowMenu(e)
                // Returning true consumes the long press, so the row's tap handler does not also
                // fire.
                true
            }
        }
    }

    /**
     * Parses an ISO-8601 instant and formats it relative to now. A string that does not parse is
     * shown as given instead of failing the row.
     */
    private fun relativeTime(iso: String): String {
        val timestamp = try {
            Instant.parse(iso).toEpochMilli()
        } catch (_: DateTimeParseException) {
            return iso
        }
        return RelativeTimeRu.format(timestamp, System.currentTimeMillis())
    }

    /**
     * Item indexes follow the array order: 0 shares, 1 deletes.
     */
    private fun showRowMenu(e: IndexEntry) {
        AlertDialog.Builder(this)
            .setTitle(e.title)
            .setItems(arrayOf("Поделиться", "Удалить")) { _, which ->
                when (which) {
                    0 -> shareProgram(e)
                    1 -> confirmDelete(e)
                }
            }
            .show()
    }

    private fun confirmDelete(e: IndexEntry) {
        AlertDialog.Builder(this)
            .setTitle("Удалить программу?")
            .setMessage("«${e.title}» будет удалена с телефона без возможности восстановить.")
            .setPositiveButton("Удалить") { _, _ ->
                BridgeService.instance?.deleteProgramFromUi(e.programId) {
                    renderList()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Does nothing without a service. The service hands back a file, or null when the program is
     * gone, which is reported in a toast.
     */
    private fun shareProgram(e: IndexEntry) {
        val svc = BridgeService.instance ?: return
        svc.shareProgramFromUi(e.programId) { file ->
            if (file == null) {
                Toast.makeText(this, "Программа не найдена", Toast.LENGTH_SHORT).show()
                return@shareProgramFromUi
            }
            // The receiving app reads the file through this app's FileProvider.
            val uri = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file,
            )
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "application/octet-stream"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Without this grant the receiving app could not open the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    "Поделиться программой",
                ),
            )
        }
    }

    /** Opens the system file picker; the picked file goes on to
     *  ImportPreviewActivity in onActivityResult. */
    private fun pickImportFile() {
        val open = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // A phone with no document picker throws on start; any Throwable here becomes a toast
        // instead of a crash.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(open, REQUEST_PICK_IMPORT_FILE)
        } catch (_: Throwable) {
            Toast.makeText(this, "Не нашёл, чем выбрать файл на этом телефоне", Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("startActivityForResult -- the app has no androidx.activity result API wired up")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result without a URI is ignored.
        if (requestCode == REQUEST_PICK_IMPORT_FILE && resultCode == Activity.RESULT_OK) {
            val uri = data?.data ?: return
            // Hand the picked file to the import preview.
            val intent = Intent(this, ImportPreviewActivity::class.java).apply {
                action = "tech.daldenex.bridge.action.IMPORT_FILE"
                setData(uri)
            }
            // The preview's result comes back under REQUEST_FORWARD_IMPORT_FILE, which this method
            // does not act on.
            startActivityForResult(intent, REQUEST_FORWARD_IMPORT_FILE)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets maybeAutorunFromImport read the new extra; if the activity is not
        // resumed, the next onResume handles it.
        setIntent(intent)
        if (isActivityResumed) maybeAutorunFromImport()
    }

    /**
     * Joins the error's headline and detail into one text and touches the banner only when that
     * text differs from the last shown.
     */
    private fun refreshErrorBanner() {
        val info = BridgeService.instance?.autonomousRunErrorSnapshot()
        val text = info?.let { "${it.headline}\n${it.detail}" }
        if (text == lastRenderedError) return
        lastRenderedError = text
        if (text == null) {
            errorBanner.visibility = View.GONE
        } else {
            errorBanner.text = text
            errorBanner.visibility = View.VISIBLE
        }
    }

    /**
     * Any countdown in progress is cancelled first, so two never tick at once. A refusal such as a
     * busy board stops the run before the overlay appears.
     */
    private fun startCountdown(e: IndexEntry) {
        cancelCountdown()
        // The board may already be busy: refuse before counting down.
        refusalForPhoneStart()?.let {
            showRunRefusal(it)
            return
        }
        countdownStartedAtNanos = System.nanoTime()
        countdownOverlay.visibility = View.VISIBLE
        // Shows 3, 2 and 1 at 0, 1 and 2 s, then runs the program at about 3 s.
        runCountdownStep(3, e)
    }

    /**
     * Returns null, meaning no refusal, when the service or its status is absent. Otherwise
     * RunRefusalText builds the message from the running run, the abandoned run and a pending
     * board replacement.
     */
    private fun refusalForPhoneStart(): String? {
        val status = BridgeService.instance?.status ?: return null
        return RunRefusalText.forPhoneStart(
            status.runningRunId,
            status.abandonedRunId,
            status.boardReplacePending,
        )
    }

    /**
     * Skipped once the activity is finishing or destroyed, so no dialog is attached to a dead
     * window.
     */
    private fun showRunRefusal(message: String) {
        if (isFinishing || isDestroyed) return
        refusalDialog?.takeIf { it.isShowing }?.let {
            it.setMessage(message)
            return
        }
        refusalDialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("Понятно", null)
            .show()
    }

    /**
     * Each step checks stop requests and refusals again, so a stop or a board change during the
     * countdown aborts it before anything runs.
     */
    private fun runCountdownStep(n: Int, e: IndexEntry) {
        // A stop requested after the countdown started means the program never runs.
        if (!PendingStartGate.shouldStart(
                countdownStartedAtNanos,
                BridgeService.instance?.lastStopRequestedAtNanos ?: 0L,
            )
        ) {
            cancelCountdown()
            renderList()
            return
        }
        refusalForPhoneStart()?.let {
            cancelCountdown() // hide the countdown, then refuse
            showRunRefusal(it)
            return
        }
        // Last step: the overlay is hidden, and the service is given the same start time that was
        // checked against stop requests.
        if (n <= 0) {
            countdownOverlay.visibility = View.GONE
            // The service performs the run; this only reacts to its result.
            BridgeService.instance?.runProgramFromUi(e.programId, countdownStartedAtNanos) { result ->
                when (result) {
                    is BridgeService.RunFromUiResult.Started -> showRobotFace()
                    is BridgeService.RunFromUiResult.ProgramNotFound ->
                        Toast.makeText(this, "Программа не найдена", Toast.LENGTH_SHORT).show()
                    is BridgeService.RunFromUiResult.Refused ->
                        showRunRefusal(result.message)
                    is BridgeService.RunFromUiResult.CancelledByStop -> Unit
                }
                renderList() // repaint — errorBanner/stop pill are polled separately
            }
            return
        }
        // The current digit is shown, then the next step is posted one second later.
        countdownLabel.text = "$n"
        val runnable = Runnable { runCountdownStep(n - 1, e) }
        countdownRunnable = runnable
        handler.postDelayed(runnable, 1000L)
    }

    private fun showRobotFace() {
        if (isFinishing || isDestroyed) return
        // REORDER_TO_FRONT brings an existing RobotActivity forward rather than stacking a new
        // one.
        startActivity(Intent(this, RobotActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /**
     * Can be called repeatedly: from the cancel button, onPause, the refresher, and at the start
     * of each new countdown.
     */
    private fun cancelCountdown() {
        countdownRunnable?.let(handler::removeCallbacks)
        countdownRunnable = null
        countdownOverlay.visibility = View.GONE
    }

    private fun refreshStopButton() {
        // The button shows only while the service reports a running run id; with no service it
        // stays hidden.
        val running = BridgeService.instance?.status?.runningRunId != null
        stopButton.visibility = if (running) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Request codes that tell the picker result apart from the forwarded import preview in
         * onActivityResult.
         */
        private const val REQUEST_PICK_IMPORT_FILE = 401
        private const val REQUEST_FORWARD_IMPORT_FILE = 402

        /** Intent extra with the id of a program to start (after the
         *  countdown) when this screen is resumed. */
        const val EXTRA_AUTORUN_PROGRAM_ID = "tech.daldenex.bridge.extra.AUTORUN_PROGRAM_ID"
    }
}
