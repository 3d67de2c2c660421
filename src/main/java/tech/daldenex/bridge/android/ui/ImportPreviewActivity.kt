/*
 * Opens on a file intent, reads the file's display name and routes by extension: a name ending in
 * .rbu, in any case, goes to the update flow, and anything else is treated as a program. The
 * program path reads capped bytes and lets the service evaluate them. It then shows either a
 * refusal or a preview card whose buttons save through the service. The update path hands the URI
 * to the updater on the service's update worker and writes the resulting state into one status
 * line. All content goes into one panel inside a ScrollView.
 */
package tech.daldenex.bridge.android.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.android.updates.AndroidUpdates
import tech.daldenex.bridge.core.programs.ProgramLibrary
import tech.daldenex.bridge.core.programs.RbkImport

/**
 * A picked file before it lands: an `.rbk` program shows its preview card and is saved (and
 * optionally started) only on the user's word; an `.rbu` update file goes to
 * [AndroidUpdates.applyFromFile], which checks its signature before installing.
 */
class ImportPreviewActivity : Activity() {

    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        body = Brand.panel(this)
        setContentView(ScrollView(this).apply { setBackgroundColor(Brand.SURFACE); addView(body) })
        // Without a data URI there is nothing to show, so the activity closes at once.
        val uri = intent.data ?: return finish()
        if (displayName(uri).endsWith(".rbu", ignoreCase = true)) showUpdateFile(uri) else showProgram(uri)
    }

    private fun displayName(uri: Uri): String =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()

    private fun showProgram(uri: Uri) {
        // If the service does not exist yet, the screen shows a refusal instead of waiting for it.
        val svc = BridgeService.instance ?: return refuse("Служба робота ещё запускается — попробуйте через секунду")
        // readCapped bounds how much is read. A failure to open, a null stream or an exception all
        // end in the same refusal.
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { RbkImport.readCapped(it) } }.getOrNull()
            ?: return refuse("Файл не открывается или слишком большой")
        when (val outcome = svc.evaluateImport(bytes)) {
            is RbkImport.Outcome.Refused -> refuse(outcome.messageRu)
            is RbkImport.Outcome.Preview -> {
                body.addView(Brand.heading(this, outcome.title, 24f))
                outcome.author?.let { body.addView(Brand.text(this, "Автор: $it", color = Brand.MUTED)) }
                outcome.lessonTitle?.let { body.addView(Brand.text(this, "Урок: $it", color = Brand.MUTED)) }
                // Python source is previewed in monospace, one list item per line.
                if (outcome.hasPython) {
                    body.addView(Brand.text(this, outcome.pythonPreviewLines.joinToString("\n"), 13f).apply { typeface = Typeface.MONOSPACE })
                }
                if (outcome.apiVersionNewer) {
                    body.addView(Brand.text(this, "Программа написана для более новой версии — что-то может не сработать", color = Brand.YELLOW))
                }
                (outcome.replace as? RbkImport.Replace.ExistingProgram)?.let {
                    // This warning appears only when the import would replace an existing program.
                    body.addView(Brand.text(this, "Заменит программу «${it.existingTitle}»", color = Brand.ORANGE))
                }
                body.addView(Brand.primaryButton(this, "Сохранить и запустить") { save(svc, outcome, run = true) })
                body.addView(Brand.secondaryButton(this, "Сохранить") { save(svc, outcome, run = false) })
                body.addView(Brand.secondaryButton(this, "Отмена") { finish() })
            }
        }
    }

    private fun save(svc: BridgeService, preview: RbkImport.Outcome.Preview, run: Boolean) {
        // A failed save leaves the activity open with its buttons, so the user can try again.
        svc.importProgramFromUi(preview) { result ->
            if (result !is ProgramLibrary.PutResult.Ok) {
                Toast.makeText(this, "Не удалось сохранить программу", Toast.LENGTH_SHORT).show()
                return@importProgramFromUi
            }
            // Reports success to a caller that started this activity for a result.
            setResult(RESULT_OK)
            if (run) {
                // CLEAR_TOP with SINGLE_TOP reuses a ProgramsActivity already in the task,
                // clearing what is above it, and hands it the autorun id instead of stacking a new
                // one.
                startActivity(Intent(this, ProgramsActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(ProgramsActivity.EXTRA_AUTORUN_PROGRAM_ID, result.programId))
            }
            finish()
        }
    }

    private fun showUpdateFile(uri: Uri) {
        body.addView(Brand.heading(this, "Файл обновления", 24f))
        val line = Brand.text(this, "Подпись проверяется перед установкой", color = Brand.MUTED)
        body.addView(line)
        body.addView(Brand.primaryButton(this, "Установить") {
            // Without the service the press does nothing.
            val svc = BridgeService.instance ?: return@primaryButton
            line.text = "Проверяю файл…"
            // applyFromFile runs on the update worker, and its resulting state is shown back on
            // the UI thread.
            svc.onUpdateWorker {
                val shown = svc.updates.applyFromFile(uri)
                runOnUiThread {
                    // Each state the file check ends in becomes the line's text. Any state not
                    // listed reads as another install already running. The button stays, so a
                    // press after granting permission tries again.
                    line.text = when (shown) {
                        is AndroidUpdates.State.Failed -> shown.reason
                        is AndroidUpdates.State.NeedsInstallPermission -> "Разрешите установку из этого источника и нажмите ещё раз"
                        is AndroidUpdates.State.AwaitingConfirmation -> "Подтвердите установку ${shown.version}\n${AndroidUpdates.PLAY_PROTECT_HINT}"
                        else -> "Уже идёт другая установка"
                    }
                }
            }
        })
        body.addView(Brand.secondaryButton(this, "Отмена") { finish() })
    }

    /**
     * Adds an error heading, the message and a close button to the panel.
     */
    private fun refuse(message: String) {
        body.addView(Brand.heading(this, "Не получилось открыть", 24f))
        body.addView(Brand.text(this, message))
        body.addView(Brand.secondaryButton(this, "Закрыть") { finish() })
    }
}
