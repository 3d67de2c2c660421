package tech.daldenex.bridge.android

import android.content.Context
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.lan.JsonTrustedLaptopStore
import tech.daldenex.bridge.core.lan.RawValueStore

/**
 * Builds a `JsonTrustedLaptopStore` backed by the SharedPreferences
 * `RawValueStore` implementation (`PrefsValue`).
 */
fun sharedPreferencesTrustedLaptopStore(context: Context, log: BridgeLog): JsonTrustedLaptopStore =
    JsonTrustedLaptopStore(PrefsValue(context), log)
