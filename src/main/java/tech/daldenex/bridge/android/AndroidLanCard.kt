/*
 * Turns LanCardPort calls into one notification slot. showTapRequest posts the card with allow and
 * deny actions, showCode replaces it with the pairing code, and close cancels it. Each show and
 * each close first asks CardNotificationTracker about the card id. Every card uses
 * NOTIFICATION_ID, so a new card replaces the one before it.
 */
package tech.daldenex.bridge.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import tech.daldenex.bridge.R
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.lan.CardNotificationTracker
import tech.daldenex.bridge.core.lan.LanCardPort
import tech.daldenex.bridge.core.lan.LanCardView
import tech.daldenex.bridge.core.lan.LanTexts

/**
 * The owner's pairing card as a notification: first the tap request with «Разрешить» and
 * «Отклонить», whose actions reach [LanAdmissionHost.tap] through [BridgeService], then the code
 * for the laptop until it expires or the card closes.
 */
class AndroidLanCard(private val context: Context, private val log: BridgeLog) : LanCardPort {
    private val tracker = CardNotificationTracker()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // The channel is created each time a card object is built. Creating a channel with an
        // existing id does not add a second one.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ноутбуки по Wi-Fi", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    override fun showTapRequest(card: LanCardView) {
        if (!tracker.onShow(card.cardId)) return
        post(
            builder(card)
                .setContentText("Разрешить подключение?")
                .addAction(Notification.Action.Builder(null, "Разрешить", tapIntent(card.cardId, true)).build())
                .addAction(Notification.Action.Builder(null, "Отклонить", tapIntent(card.cardId, false)).build()),
        )
        log.info("AndroidLanCard: card ${card.cardId} asks the owner about «${card.label}»")
    }

    override fun showCode(card: LanCardView) {
        if (!tracker.onShow(card.cardId)) return
        // A card without a code posts nothing, although the tracker has already been told about
        // the show.
        val code = card.code ?: return
        post(builder(card).setContentText("Код для ноутбука: ${LanTexts.spacedCode(code)}"))
        log.info("AndroidLanCard: card ${card.cardId} shows its code")
    }

    override fun close(cardId: Long) {
        if (tracker.onClose(cardId)) manager.cancel(NOTIFICATION_ID)
    }

    private fun builder(card: LanCardView): Notification.Builder =
        Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(LanTexts.cardTitle(card.label))
            .setTimeoutAfter(card.remainingMs.coerceAtLeast(1))
            .setOngoing(true)

    private fun post(builder: Notification.Builder) = manager.notify(NOTIFICATION_ID, builder.build())

    private fun tapIntent(cardId: Long, allow: Boolean): PendingIntent = PendingIntent.getService(
        context,
        (cardId * 2 + if (allow) 1 else 0).toInt(),
        Intent(context, BridgeService::class.java)
            .setAction(BridgeService.ACTION_LAN_CARD_TAP)
            .putExtra(BridgeService.EXTRA_CARD_ID, cardId)
            .putExtra(BridgeService.EXTRA_ALLOW, allow),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private companion object {
        const val CHANNEL_ID = "lan-card"
        // This differs from the service's own notification id of 1, so the card and the service
        // notification can be shown together.
        const val NOTIFICATION_ID = 2
    }
}
