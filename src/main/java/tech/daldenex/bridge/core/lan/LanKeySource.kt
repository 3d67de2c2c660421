/*
 * Produces an EC keypair; LanEnvironment takes one and defaults to FreshLanKeys.
 */
package tech.daldenex.bridge.core.lan

interface LanKeySource { fun generate(): LanKeyPair }
