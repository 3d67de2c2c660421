package tech.daldenex.bridge.core.lan

/**
 * Time, randomness and an EC key generator, injected so they can be replaced
 * in tests.
 */
class LanEnvironment(
    val clock: LanClock = SystemLanClock,
    val random: LanRandom = SecureLanRandom(),
    val keys: LanKeySource = FreshLanKeys,
)
