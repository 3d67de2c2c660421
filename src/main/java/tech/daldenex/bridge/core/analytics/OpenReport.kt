package tech.daldenex.bridge.core.analytics

/** Resultado de una apertura: si se creó ahora y si es utilizable. */
data class OpenReport(val createdNow: Boolean, val usable: Boolean)
