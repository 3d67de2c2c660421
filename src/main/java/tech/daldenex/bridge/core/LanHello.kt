package tech.daldenex.bridge.core

/** The `lan` part of a laptop's hello: who it is and its nonce for the challenge. */
data class LanHello(val laptopId: String, val laptopName: String, val nonceL: String)
