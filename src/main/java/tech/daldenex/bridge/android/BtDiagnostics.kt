package tech.daldenex.bridge.android

import android.content.Context

/**
 * Always `true` in this build.
 */
val Context.isDiagBuild: Boolean
    get() = true
