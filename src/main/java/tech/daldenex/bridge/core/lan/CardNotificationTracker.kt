package tech.daldenex.bridge.core.lan

/**
 * Decides which pairing card owns the single card notification. A card may only be
 * shown when it is at least as new as the current one, and only the current card's
 * close may remove the notification, so a stale teardown never removes a newer card.
 */
class CardNotificationTracker {
    /**
     * shownId never decreases, and onClose leaves it unchanged, so older cards stay refused after
     * the current card closes.
     */
    private var shownId: Long = 0L

    /** A card wants to be shown. False = a newer card already owns the notification. */
    @Synchronized fun onShow(cardId: Long): Boolean {
        // Equal ids pass, so the same card may show again.
        if (cardId < shownId) return false
        shownId = cardId
        return true
    }

    /** A card is being torn down. Only the current card may remove the notification. */
    @Synchronized fun onClose(cardId: Long): Boolean = cardId == shownId
}
