/*
 * Bundles a motion trace, a scheduler and a Long-returning clock so they are passed as one value.
 */
package tech.daldenex.bridge.core

import tech.daldenex.bridge.core.motion.MotionScheduler
import tech.daldenex.bridge.core.motion.MotionTrace

class MotionDeps(
    val trace: MotionTrace,
    val scheduler: MotionScheduler,
    val clock: () -> Long,
)
