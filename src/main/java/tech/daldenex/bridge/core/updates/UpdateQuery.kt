package tech.daldenex.bridge.core.updates

/**
 * What the client asks from the network: which manifest, for which platform.
 * The channel is stable unless given.
 */
data class UpdateQuery(
    val kind: Kind,
    val platform: Platform,
    val arch: Arch,
    val channel: Channel = Channel.STABLE,
)
