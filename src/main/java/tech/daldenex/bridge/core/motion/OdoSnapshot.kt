package tech.daldenex.bridge.core.motion

/**
 * @property odo `null` until a reading parses
 * @property epoch reset count per port; index 0 is port 1
 */
data class OdoSnapshot(val odo: List<Int>?, val epoch: List<Int>)
