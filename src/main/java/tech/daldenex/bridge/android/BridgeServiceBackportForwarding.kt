/*
 * Declares an internal class with no members, constructor parameters or behavior.
 */
package tech.daldenex.bridge.android

internal class BridgeServiceBackportForwarding
