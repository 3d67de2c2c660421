package tech.daldenex.bridge.core.lan

import java.security.PrivateKey

/** An EC keypair as the protocol sees it: a private key plus the SEC1 public point. */
class LanKeyPair(val privateKey: PrivateKey, val publicSec1: ByteArray)
