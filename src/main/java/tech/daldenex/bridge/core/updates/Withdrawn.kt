package tech.daldenex.bridge.core.updates

import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonException
import tech.daldenex.bridge.core.JsonValue

/**
 * Разбор ответа `/api/v1/update/withdrawn` — списка снятых версий канала.
 * Строки, которые не разбираются как semver, отбрасываются.
 */
fun parseWithdrawn(text: String): List<String> {
    val root = try {
        Json.decode(text)
    } catch (e: JsonException) {
        throw UpdateRejected("список снятых версий не разбирается как JSON: ${e.message}")
    }
    val items = (root as? JsonValue.Obj)?.fields?.get("withdrawn") as? JsonValue.Arr
        ?: throw UpdateRejected("список снятых версий: в ответе нет массива withdrawn")
    return items.items.mapNotNull { (it as? JsonValue.Str)?.value }
        .filter { runCatching { Semver.parse(it) }.isSuccess }
}

/**
 * Эта ли версия в списке снятых: совпадение по [Semver.compare].
 * Неразбираемая установленная версия снятой не считается.
 */
fun isWithdrawn(installed: String, withdrawn: Collection<String>): Boolean {
    if (runCatching { Semver.parse(installed) }.isFailure) return false
    return withdrawn.any {
        runCatching { Semver.compare(installed, it) == 0 }.getOrDefault(false)
    }
}

fun fetchWithdrawnOf(http: Http, url: String, timeoutMs: Int): List<String> {
    val text = try {
        http.getText(url, timeoutMs)
    } catch (rejected: UpdateRejected) {
        // 404 по `/withdrawn` считается пустым списком; любой иной отказ пробрасывается.
        if ("HTTP 404" in rejected.reason) return emptyList() else throw rejected
    }
    return parseWithdrawn(text)
}

/**
 * Объединение снятых версий со всех источников. Ошибка источника передаётся в [onError];
 * `answered` — ответил хотя бы один источник.
 */
fun fetchWithdrawnUnion(
    sources: List<UpdateSource>,
    query: UpdateQuery,
    onError: (UpdateSource, Exception) -> Unit = { _, _ -> },
): WithdrawnResult {
    val set = LinkedHashSet<String>()
    var answered = false
    for (source in sources) {
        try {
            set.addAll(source.fetchWithdrawn(query))
            answered = true
        } catch (e: Exception) {
            onError(source, e)
        }
    }
    return WithdrawnResult(set.toList(), answered)
}
