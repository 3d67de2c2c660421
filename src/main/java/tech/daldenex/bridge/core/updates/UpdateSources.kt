/*
 * Builds update-server URLs from a base address, trimming trailing slashes so "base/" and "base"
 * give the same path, and URL-encodes every query value.
 */
package tech.daldenex.bridge.core.updates

import java.net.URLEncoder

internal fun manifestUrl(baseUrl: String, q: UpdateQuery): String =
    "${baseUrl.trimEnd('/')}/api/v1/update/manifest?kind=${enc(q.kind.wire)}&platform=${enc(q.platform.wire)}&arch=${enc(q.arch.wire)}&channel=${enc(q.channel.wire)}"

/**
 * Unlike the manifest URL, this one sends no channel parameter.
 */
internal fun withdrawnUrl(baseUrl: String, q: UpdateQuery): String =
    "${baseUrl.trimEnd('/')}/api/v1/update/withdrawn?kind=${enc(q.kind.wire)}&platform=${enc(q.platform.wire)}&arch=${enc(q.arch.wire)}"

internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
