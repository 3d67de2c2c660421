package tech.daldenex.bridge.core

/** How the class-network row of the self-check looks: it never fails on its own. */
enum class LanCheckVerdict { OK, WARN }
