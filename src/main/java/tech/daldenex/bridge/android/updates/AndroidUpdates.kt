/*
 * Runs the Android app's update lifecycle. It checks for a newer build, can download it in the
 * background ahead of time, and hands the APK to PackageInstaller; it also installs from a signed
 * .rbu file and reports whether the bundled module firmware can be flashed. Each visible change
 * goes through publish, which writes the volatile state under publishLock, passes the phase to
 * InstallHold and then notifies onStateChanged. checkForUpdate fills pending, which prefetch,
 * downloadAndInstall and the install-button rules all read, so it has to run before them. Install
 * entry points are serialized by installFlight, and the committed session id is kept so that
 * system verdicts, busy events and leftover sessions can be matched or abandoned through
 * InstallSessionFlow.
 */
package tech.daldenex.bridge.android.updates

import tech.daldenex.bridge.BuildConfig
import android.content.Context
import android.content.pm.PackageInstaller
import android.net.Uri
import java.io.File
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import tech.daldenex.bridge.android.AnalyticsRuntime
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.updates.Arch
import tech.daldenex.bridge.core.updates.BusyEvent
import tech.daldenex.bridge.core.updates.CheckOutcome
import tech.daldenex.bridge.core.updates.DownloadLocks
import tech.daldenex.bridge.core.updates.FirmwareState
import tech.daldenex.bridge.core.updates.InstallButtonRule
import tech.daldenex.bridge.core.updates.InstallHold
import tech.daldenex.bridge.core.updates.InstallPermissionUi
import tech.daldenex.bridge.core.updates.InstallPhase
import tech.daldenex.bridge.core.updates.InstallSessionFlow
import tech.daldenex.bridge.core.updates.InstallSessionRule
import tech.daldenex.bridge.core.updates.Kind
import tech.daldenex.bridge.core.updates.PendingRule
import tech.daldenex.bridge.core.updates.Platform
import tech.daldenex.bridge.core.updates.PrefetchPublisher
import tech.daldenex.bridge.core.updates.RbuFile
import tech.daldenex.bridge.core.updates.RunContext
import tech.daldenex.bridge.core.updates.SessionIdRule
import tech.daldenex.bridge.core.updates.SingleFlight
import tech.daldenex.bridge.core.updates.UpdateManifest
import tech.daldenex.bridge.core.updates.UpdateRejected
import tech.daldenex.bridge.core.updates.UpdateService
import tech.daldenex.bridge.core.updates.UpdateSignature
import tech.daldenex.bridge.core.updates.UpdateSource
import tech.daldenex.bridge.core.updates.UpdateStateKind
import tech.daldenex.bridge.core.updates.VerdictIdAction
import tech.daldenex.bridge.core.updates.WithdrawnFlag
import tech.daldenex.bridge.core.updates.checkBoardFirmware

/** Проверка, скачивание и установка обновлений приложения на Android. */
class AndroidUpdates(private val context: Context, private val log: BridgeLog) {

    /** Состояние обновления для карточки. */
    sealed class State {
        /** начальное состояние: проверки обновлений ещё не было */
        object Idle : State()
        /**
         * Published at the very start of checkForUpdate, before the teacher host is discovered or
         * the service is built.
         */
        object Checking : State()
        /** версия актуальна */
        object UpToDate : State()
        /** доступна новая версия */
        data class Available(val version: String, val from: String, val notes: String) : State()
        /**
         * percent stays within 0..100 and is 0 when the total size is not positive.
         */
        data class Downloading(val version: String, val percent: Int) : State()
        /** APK сдан PackageInstaller'у, системное подтверждение на экране */
        data class AwaitingConfirmation(val version: String) : State()
        /** ждём разрешения «устанавливать из этого источника» */
        object NeedsInstallPermission : State()
        /**
         * reason is the exception message, a run-context refusal or a fixed fallback phrase, and
         * it is shown to the user as is.
         */
        data class Failed(val reason: String) : State()
        /** обновления недоступны */
        data class Unavailable(val reason: String) : State()
    }

    /**
     * Written only by publish or by the prefetch publisher's sink, both under publishLock; readers
     * get the latest value without taking the lock.
     */
    @Volatile var state: State = State.Idle
        private set

    /** Подписчик на смену состояния. */
    var onStateChanged: ((State) -> Unit)? = null

    /** Идентификатор устройства из хранилища аналитики. */
    val deviceId: String by lazy { AnalyticsRuntime.deviceIdStore(context).get() }

    /** Установленная версия приложения; «0.0.0», если её не прочитать. */
    val installedVersion: String by lazy {
        // If getPackageInfo throws or versionName is null, the result is "0.0.0". That value is
        // then used both as the service's installed version and as the version an .rbu file must
        // expect.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "0.0.0"
    }

    /**
     * Computed once per instance: the manifest JSON is read eagerly and the binary is passed as an
     * opener. Any exception, such as a missing asset, becomes Absent rather than Corrupt.
     */
    val firmware: FirmwareState by lazy {
        runCatching {
            val manifestJson = context.assets.open("firmware/firmware.json")
                .use { it.readBytes().decodeToString() }
            checkBoardFirmware(manifestJson) { context.assets.open("firmware/firmware.bin") }
        }.getOrElse { FirmwareState.Absent }
    }

    /**
     * Only a Verified firmware yields a version; Absent and Corrupt give null, which is passed to
     * the update service unchanged.
     */
    val firmwareVersion: String? get() = (firmware as? FirmwareState.Verified)?.firmware?.version

    /** Проверка перед записью прошивки модуля: можно ли писать и что сказать пользователю. */
    fun flashPreflight(linkPresent: Boolean, linkName: String?): FlashPreflight = when (val fw = firmware) {
        is FirmwareState.Absent -> FlashPreflight(false, "В этой сборке приложения прошивки модуля нет.")
        is FirmwareState.Corrupt -> FlashPreflight(
            false,
            "Прошивка ${fw.firmware.version} повреждена — записывать её нельзя.\n" +
                "Ожидался хеш ${fw.firmware.sha256.take(16)}…, получился ${fw.actualSha256.take(16)}…",
        )
        is FirmwareState.Verified -> {
            val board = fw.firmware
            // Only the exact string "US" selects the secondary-controller wording; any other
            // flashTarget reads as the main controller.
            val target = if (board.flashTarget == "US") "ведомый контроллер" else "основной контроллер"
            val summary = buildString {
                append("Прошивка ${board.version}, модуль «${board.board}».\n")
                // The written size is the file size minus flashSkip. For example, a 65536-byte
                // file with flashSkip 4096 reports 61440 bytes written.
                append("Файл ${board.sizeBytes} Б, пишется ${board.sizeBytes - board.flashSkip} Б в $target ")
                append("(первые ${board.flashSkip} Б — загрузчик, он остаётся на месте).\n\n")
                if (!linkPresent) {
                    append("Модуль не подключён. Воткните кабель и разрешите доступ к USB.")
                } else {
                    append("Модуль на связи: ${linkName ?: "по USB"}.\n\n")
                    append(
                        "Запись занимает около минуты. Не выдёргивайте кабель: оборванная запись оставит " +
                            "модуль с неполной прошивкой. Если контрольная сумма не сойдётся, модуль откажется " +
                            "от образа и останется на старой прошивке — это безопасный исход.",
                    )
                }
            }
            // canFlash simply mirrors linkPresent, because a verified image still cannot be
            // written without a link.
            FlashPreflight(linkPresent, summary)
        }
    }

    /** Последняя найденная публикация и её источник. */
    @Volatile private var pending: Pair<UpdateManifest, UpdateSource>? = null

    /** Установка, отложенная до разрешения на установку из этого источника. */
    @Volatile private var stalledInstall: Pair<File, String>? = null

    /**
     * checkForUpdate calls discover() while both download paths use only lastKnown(), so a
     * download goes through the relay an earlier discovery found.
     */
    val discovery = TeacherDiscovery(context, File(context.filesDir, "teacher-host.txt"))

    /** Режим запуска и занятость аппарата; подставляются снаружи. */
    @Volatile var runContext: () -> RunContext = { RunContext.IDLE }

    /** Сессия установки, созданная этим процессом и ждущая вердикта. */
    @Volatile private var committedSessionId = NO_SESSION
    /**
     * The flow lists and abandons sessions through this class; a null list from mySessionIdsOrNull
     * means the read failed, not that there are no sessions.
     */
    private val sessions = InstallSessionFlow(
        listSessions = { mySessionIdsOrNull() },
        abandonSession = ::abandonSessionLogged,
    )

    /** Не даёт запустить две установки одновременно. */
    private val installFlight = SingleFlight()

    /** Удержание по фазам установки. */
    private val installHold = InstallHold()

    /** Замок от записи устаревшего скачивания поверх актуального статуса. */
    private val publishLock = Any()

    /** Записать состояние под замком и сообщить подписчику. */
    private fun publish(next: State) {
        // The state write and the hold update happen together under the lock, so the prefetch
        // publisher, which takes the same lock, cannot slip a write between them.
        synchronized(publishLock) {
            state = next
            installHold.observe(phaseOf(next), System.currentTimeMillis())
        }
        // The subscriber is called outside the lock, so a slow or re-entrant listener does not
        // hold publishLock.
        onStateChanged?.invoke(next)
    }

    /**
     * Only the three install states map to a real phase. Every other state, including Failed and
     * Available, is NONE, and InstallHold sees that as the phase having ended.
     */
    private fun phaseOf(next: State) = when (next) {
        is State.Downloading -> InstallPhase.DOWNLOADING
        is State.NeedsInstallPermission -> InstallPhase.NEEDS_PERMISSION
        is State.AwaitingConfirmation -> InstallPhase.AWAITING_CONFIRMATION
        else -> InstallPhase.NONE
    }

    /** Держится ли удержание установки на момент [now]. */
    fun installHolds(now: Long): Boolean = installHold.holds(now)

    /**
     * The when is exhaustive over the sealed State, so adding a new State subclass fails to
     * compile until it is mapped here.
     */
    private fun kindOf(shown: State) = when (shown) {
        is State.Idle -> UpdateStateKind.IDLE
        is State.Checking -> UpdateStateKind.CHECKING
        is State.UpToDate -> UpdateStateKind.UP_TO_DATE
        is State.Available -> UpdateStateKind.AVAILABLE
        is State.Downloading -> UpdateStateKind.DOWNLOADING
        is State.AwaitingConfirmation -> UpdateStateKind.AWAITING_CONFIRMATION
        is State.NeedsInstallPermission -> UpdateStateKind.NEEDS_INSTALL_PERMISSION
        is State.Failed -> UpdateStateKind.FAILED
        is State.Unavailable -> UpdateStateKind.UNAVAILABLE
    }

    /**
     * runContext is a function and is called on each query, so visibility follows the current run
     * mode, not the mode at check time.
     */
    fun installButtonVisible(shown: State): Boolean =
        InstallButtonRule.visible(kindOf(shown), pending != null, runContext())

    fun allowInstallVisible(shown: State): Boolean = InstallPermissionUi.showAllowButton(kindOf(shown))

    /**
     * Returns true when, for this state and run context, the permission-waiting install should be
     * retried once the screen is shown again.
     */
    fun retryInstallOnResume(shown: State): Boolean = InstallPermissionUi.retryOnResume(kindOf(shown), runContext())

    /** Почему кнопка «установить» сейчас недоступна. */
    fun installBlockedLine(shown: State) = InstallButtonRule.blockedLine(kindOf(shown), pending != null, runContext())

    /**
     * Reads the signing.pub asset on every call and parses it into the Ed25519 key that downloads
     * and .rbu files are verified against.
     */
    private fun publicKey(): Ed25519PublicKeyParameters {
        val pem = context.assets.open("signing.pub").use { it.readBytes().decodeToString() }
        return UpdateSignature.loadPublicKey(pem)
    }

    /**
     * A fresh service per operation captures installedVersion, deviceId, firmwareVersion and the
     * chosen teacher URL at that moment; downloads go to cacheDir/updates.
     */
    private fun service(teacherBaseUrl: String?): UpdateService = UpdateService(
        UpdateService.Config(
            kind = Kind.ANDROID,
            platform = Platform.ANDROID,
            arch = Arch.UNIVERSAL,
            installedVersion = installedVersion,
            downloadDir = File(context.cacheDir, UPDATES_DIR),
            portalBaseUrl = PORTAL_URL,
            teacherBaseUrl = teacherBaseUrl,
            deviceId = deviceId,
            firmwareVersion = firmwareVersion,
        ),
        publicKey = publicKey(),
        log = { log.info("updates: $it") },
    )

    /**
     * The order is check, then withdrawn verdict, then checkin, then updating pending and
     * publishing the result. The state it publishes is also returned to the caller.
     */
    fun checkForUpdate(): State {
        publish(State.Checking)
        val s = service(discovery.discover())

        // If the check fails, Failed is published and the method returns at once, so withdrawn,
        // checkin and pending are left unchanged.
        val result = try {
            s.check()
        } catch (e: Exception) {
            log.warn("updates: проверка сорвалась: ${e.message}")
            return publishAndReturn(State.Failed(e.message ?: "не удалось проверить обновления"))
        }

        // The update combines the previous newerAvailable, the withdrawn verdict (null if that
        // call threw) and whether this check found a newer build. A null outcome clears withdrawn.
        withdrawn = WithdrawnFlag.update(
            old = withdrawn?.newerAvailable,
            verdict = runCatching { s.checkWithdrawn() }.getOrNull(),
            newerAvailable = result is UpdateService.CheckResult.Available,
        )?.let(::Withdrawn)

        runCatching { s.checkin() } // провал checkin не мешает обновиться

        return when (result) {
            is UpdateService.CheckResult.UpToDate -> {
                // PendingRule decides whether an earlier found release survives an up-to-date
                // answer; the Unavailable branch leaves pending untouched.
                pending = PendingRule.afterCheck(pending, CheckOutcome.UP_TO_DATE, null)
                publishAndReturn(State.UpToDate)
            }
            is UpdateService.CheckResult.Unavailable -> publishAndReturn(State.Unavailable(result.reason))
            is UpdateService.CheckResult.Available -> {
                // The new manifest and its source replace or merge with the old pending entry
                // according to PendingRule.
                pending = PendingRule.afterCheck(pending, CheckOutcome.AVAILABLE, result.manifest to result.source)
                publishAndReturn(State.Available(result.manifest.version, result.source.name, result.manifest.notes))
            }
        }
    }

    /** Фоновое скачивание без кнопки: версия уже известна с прошлой проверки. */
    fun prefetch(expected: State) {
        // Without a pending release there is nothing to fetch, and the method returns without
        // publishing anything.
        val (manifest, source) = pending ?: return
        // The sink mirrors publish but does not notify. The publisher decides, under publishLock
        // and against expected and the current state, whether a write is accepted, so a stale
        // background download does not overwrite newer state.
        val publisher = PrefetchPublisher<State>(publishLock, expected, { state }) { next ->
            state = next
            installHold.observe(phaseOf(next), System.currentTimeMillis())
        }

        // Подписчику сообщаем только о записях, которые публикатор принял.
        fun publishGuarded(next: State, finish: Boolean = false) {
            // finish is used only for the final write that restores expected.
            val applied = if (finish) publisher.finish(next) else publisher.publish(next)
            if (applied) onStateChanged?.invoke(next)
        }

        try {
            publishGuarded(State.Downloading(manifest.version, 0))
            val relay = discovery.lastKnown()?.let { TeacherDiscovery.relayUrl(it) }
            service(relay).download(manifest, source) { done, total ->
                val pct = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0
                publishGuarded(State.Downloading(manifest.version, pct))
            }
            log.info("updates: ${manifest.version} скачана заранее, установка будет мгновенной")
        } catch (e: Exception) {
            // A failed prefetch is only logged; the user still sees the card restored in finally.
            log.warn("updates: фоновое скачивание ${manifest.version} не удалось: ${e.message}")
        } finally {
            // This runs after both success and failure and asks the publisher to put back the
            // state the caller expected.
            publishGuarded(expected, finish = true)
        }
    }

    /**
     * Довести до конца установку, отложенную без разрешения на установку: скачанное уже на диске,
     * второго скачивания не нужно.
     */
    fun retryStalledInstall(): State? = installFlight.runOrElse({ null }) {
        // With nothing stalled it returns null; it also returns null when another install holds
        // installFlight.
        val (apk, version) = stalledInstall ?: return@runOrElse null
        // If the cached APK has disappeared, the stalled record is dropped and null is returned,
        // so nothing is retried.
        if (!apk.exists()) return@runOrElse null.also { stalledInstall = null }
        // installApk checks the permission again and can stall once more if it is still missing.
        installApk(apk, version)
    }

    /** Скачать и установить; пока идёт другая установка, возвращает текущее состояние. */
    fun downloadAndInstall(): State = installFlight.runOrElse({ state }) { downloadAndInstallOnce() }

    private fun downloadAndInstallOnce(): State {
        // This refusal is returned without publishing, so the card keeps its current state;
        // installApk's own refusal check does publish.
        runContext().refusal()?.let { return State.Failed(it) }
        val (manifest, source) = pending
            ?: return publishAndReturn(State.Failed("нечего устанавливать"))

        // Через ретранслятор учителя, если он известен.
        val relay = discovery.lastKnown()?.let { TeacherDiscovery.relayUrl(it) }
        // A null relay leaves the service without a teacher URL for this download.
        val s = service(relay)

        val apk = try {
            publish(State.Downloading(manifest.version, 0))
            // download returns the local APK file, which is then given to installApk with the
            // manifest's version.
            s.download(manifest, source) { done, total ->
                val pct = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else 0
                publish(State.Downloading(manifest.version, pct))
            }
        } catch (e: Exception) {
            // Any download failure, including a failed verification inside the service, ends as a
            // published Failed without touching the installer.
            return publishAndReturn(State.Failed(e.message ?: "не удалось скачать обновление"))
        }

        return installApk(apk, manifest.version)
    }

    /**
     * Установка из файла обновления (`.rbu`) без выхода в сеть: файл проверяется по подписи и ожидаемой
     * сборке перед установкой.
     */
    fun applyFromFile(uri: Uri): State = installFlight.runOrElse({ state }) { applyFromFileOnce(uri) }

    private fun applyFromFileOnce(uri: Uri): State {
        // The work directory is wiped and recreated on every call, so files from an earlier .rbu
        // never mix with this one.
        val work = File(context.cacheDir, "rbu").apply { deleteRecursively(); mkdirs() }
        return try {
            // A provider that returns no stream is treated as a rejected file.
            val stream = context.contentResolver.openInputStream(uri)
                ?: throw UpdateRejected("файл не открывается")
            // RbuFile.open checks the file against the signing key and the expected kind,
            // platform, arch and installed version. The callback only logs entries it skipped.
            val opened = stream.use { input ->
                RbuFile.open(
                    input = input,
                    workDir = work,
                    expected = RbuFile.Expected(Kind.ANDROID, Platform.ANDROID, Arch.UNIVERSAL, installedVersion),
                    publicKey = publicKey(),
                ) { skipped -> log.warn("updates: $skipped") }
            }
            // On success the work directory is kept; the next call wipes it.
            installApk(opened.installer, opened.manifest.version)
        } catch (e: Exception) {
            // Any exception, from opening, verifying or installing, wipes the work directory
            // before Failed is published.
            work.deleteRecursively()
            publishAndReturn(State.Failed(e.message ?: "файл отклонён"))
        }
    }

    /** Отдать готовый APK в PackageInstaller и ждать системного подтверждения. */
    private fun installApk(apk: File, version: String): State {
        runContext().refusal()?.let { return publishAndReturn(State.Failed(it)) }

        // Без разрешения на установку из этого источника APK ждёт повторной попытки.
        if (!context.packageManager.canRequestPackageInstalls()) {
            // The file and version are kept so that retryStalledInstall can finish without a
            // second download.
            stalledInstall = apk to version
            return publishAndReturn(State.NeedsInstallPermission)
        }
        // Permission is now granted, so any earlier stalled record is dropped before the session
        // is created.
        stalledInstall = null

        // The id stays NO_SESSION until createSession succeeds, which lets the catch block tell
        // whether there is a session to clean up.
        var sessionId = NO_SESSION
        return try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
            }
            sessionId = installer.createSession(params)
            // Recorded before any bytes are written, so a verdict or busy event arriving during
            // the copy can already be matched to this session.
            committedSessionId = sessionId
            installer.openSession(sessionId).use { active ->
                // Каталог скачивания заперт, пока APK переписывается в сессию.
                DownloadLocks.hold(apk.parentFile ?: File(context.cacheDir, UPDATES_DIR)) {
                    // The total length is declared up front, and the copy runs while DownloadLocks
                    // holds the APK's directory.
                    active.openWrite("daldenex", 0, apk.length()).use { out ->
                        apk.inputStream().use { input -> input.copyTo(out) }
                        // fsync makes the staged bytes durable before commit hands the session to
                        // the system.
                        active.fsync(out)
                    }
                }
                // The result intent carries this session id back through InstallResultReceiver,
                // which eventually calls reportInstallOutcome.
                val sender = InstallResultReceiver.pendingIntent(context, sessionId).intentSender
                active.commit(sender)
            }
            log.info("updates: сессия установки $version создана")
            var shown = publishAndReturn(State.AwaitingConfirmation(version))
            // Right after commit, the flow checks the run context once more and may decide that
            // this and other sessions have to be abandoned.
            val decision = sessions.afterCommit(sessionId, runContext())
            if (decision.abandon) {
                abandonOurSessions(decision.ids, decision.text)
                // abandonOurSessions may have published Failed, so the current state is returned
                // instead of AwaitingConfirmation.
                shown = state
            }
            shown
        } catch (e: Exception) {
            // A session the flow has already abandoned counts as deliberate: the exception is
            // expected, so the message becomes the current refusal when there is one.
            val deliberate = sessionId != NO_SESSION && sessions.abandonedIds().contains(sessionId)
            // A session this failed install created is abandoned, so its staged bytes do not stay.
            if (sessionId != NO_SESSION && !deliberate) abandonOurSessions(listOf(sessionId), refusal = null)
            publishAndReturn(State.Failed(
                (if (deliberate) runContext().refusal() else null)
                    ?: "установка не началась: ${e.message}",
            ))
        }
    }

    /** Итог системной установки, переданный получателем результата. */
    fun reportInstallOutcome(success: Boolean, message: String, sessionId: Int = NO_SESSION): VerdictIdAction {
        // A success verdict is always CLEAR, whatever id it carries.
        val action = if (success) {
            VerdictIdAction.CLEAR
        } else {
            // For a failure, the rule compares the committed id, the ids already abandoned and the
            // verdict's id to decide whether this failure is ours.
            SessionIdRule.onVerdict(committedSessionId, sessions.abandonedIds(), sessionId)
        }
        return when (action) {
            // DROP and KEEP publish nothing and leave committedSessionId unchanged, so only a
            // verdict that matches can change the card.
            VerdictIdAction.DROP -> VerdictIdAction.DROP
            VerdictIdAction.KEEP -> VerdictIdAction.KEEP
            VerdictIdAction.CLEAR -> {
                // Вердикт получен — id больше не ждём.
                committedSessionId = NO_SESSION
                // Success shows UpToDate; failure shows the system's message.
                if (success) publish(State.UpToDate) else publish(State.Failed(message))
                VerdictIdAction.CLEAR
            }
        }
    }

    /** Вердикт относится к нашей установке? */
    fun isCurrentSession(sessionId: Int): Boolean =
        SessionIdRule.onVerdict(committedSessionId, sessions.abandonedIds(), sessionId) == VerdictIdAction.CLEAR

    /** Сессии установки, созданные этим приложением. */
    private fun mySessionIds(): List<Int> = mySessionIdsOrNull().orEmpty()

    /** То же, но null, если список прочитать не удалось. */
    internal fun mySessionIdsOrNull(): List<Int>? = try {
        // mySessions lists only sessions created by this package; only their ids are kept.
        context.packageManager.packageInstaller.mySessions.map { it.sessionId }
    } catch (e: Exception) {
        log.warn("updates: список сессий установки не получен: ${e.message}")
        // Null, not an empty list, so InstallSessionFlow can tell a failed read from having no
        // sessions.
        null
    }

    /**
     * Errors are logged and swallowed, so abandoning a list of sessions continues past one that
     * fails.
     */
    internal fun abandonSessionLogged(id: Int) {
        try {
            context.packageManager.packageInstaller.abandonSession(id)
        } catch (e: Exception) {
            log.warn("updates: abandonSession($id) не удалась: ${e.message}")
        }
    }

    /** Бросить наши сессии установки, снять уведомление и при отказе показать его причину. */
    private fun abandonOurSessions(ids: List<Int>, refusal: String?) {
        sessions.abandon(ids)
        // Clearing the id means a later verdict for an abandoned session is no longer treated as
        // current.
        committedSessionId = NO_SESSION
        InstallResultReceiver.cancelInstallNotification(context)
        // With a null refusal nothing is published, and the card keeps whatever it showed.
        refusal?.let { publish(State.Failed(it)) }
    }

    /** Бросить сессии установки, оставшиеся от прошлых запусков. */
    fun abandonStaleSessions() {
        // An empty list does nothing, so the install notification is left alone too.
        mySessionIds().takeIf { it.isNotEmpty() }?.let {
            abandonOurSessions(it, refusal = null)
        }
    }

    /**
     * Аппарат занят: установка может быть брошена.
     *
     * @return true, если установка ещё идёт.
     */
    fun onBusyStarted(event: BusyEvent): Boolean {
        // The decision depends on the phase of the current state, so outside the three install
        // phases the flow can report that nothing was abandoned.
        val decision = sessions.onBusy(phaseOf(state), event)
        // false also means that no state was published and the session id was kept.
        if (!decision.abandoned) return false
        committedSessionId = NO_SESSION
        InstallResultReceiver.cancelInstallNotification(context)
        publish(State.Failed(
            if (decision.stillOpen) "Идёт установка обновления — подожди и запусти программу снова"
            else InstallSessionRule.refusalText(runContext(), event),
        ))
        // true tells the caller that the system install is still open even though this process has
        // let go of it.
        return decision.stillOpen
    }

    private fun publishAndReturn(next: State): State {
        // Delegates to publish, so the returned state is the one subscribers have already been
        // notified of.
        publish(next)
        return next
    }

    /** Итог проверки перед записью прошивки. */
    data class FlashPreflight(val canFlash: Boolean, val summary: String)

    /** Отметка об отзыве установленной версии. */
    data class Withdrawn(val newerAvailable: Boolean) {
        /**
         * The line is chosen only by newerAvailable: a newer build found gives WITHDRAWN_NEWER,
         * otherwise WITHDRAWN_SOON.
         */
        val line: String
            get() = if (newerAvailable) WITHDRAWN_NEWER else WITHDRAWN_SOON
    }

    /**
     * Set only by checkForUpdate, after a successful check.
     */
    @Volatile var withdrawn: Withdrawn? = null
        private set

    companion object {
        /**
         * Taken from the build configuration and used as the portal base URL in every service
         * Config.
         */
        const val PORTAL_URL = BuildConfig.UPDATE_PORTAL_URL
        private const val UPDATES_DIR = "updates"

        const val WITHDRAWN_NEWER = "Эта версия отозвана — обновите приложение робота"
        const val WITHDRAWN_SOON = "Эта версия отозвана — новая версия скоро появится"

        /** Подсказка на случай проверки приложения Play Защитой. */
        const val PLAY_PROTECT_HINT =
            "Android может предложить проверить приложение (Google Play Защита) — выберите установку без проверки"

        /** Нет зафиксированной сессии установки. */
        private const val NO_SESSION = -1
    }
}
