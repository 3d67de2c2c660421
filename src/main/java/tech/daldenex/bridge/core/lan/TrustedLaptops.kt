package tech.daldenex.bridge.core.lan

// Список доверенных лаптопов с пределом размера.
object TrustedLaptops {
  // Предел числа доверенных лаптопов.
  const val MAX_LAPTOPS = 100

  /**
   * Returns a new list; current is not modified.
   */
  fun insertWithLimit(current: List<TrustedLaptop>, added: TrustedLaptop): List<TrustedLaptop> {
    // повторная привязка того же laptopId заменяет старую запись, а не плодит второй слот
    val next = current.filter { it.laptopId != added.laptopId } + added
    if (next.size <= MAX_LAPTOPS) return next
    // сверх предела вытесняются лаптопы с самым старым lastSeenMs; добавленный не вытесняется
    val over = next.size - MAX_LAPTOPS
    // Example: 100 stored plus one new gives over = 1, so the least recently seen other laptop
    // goes.
    val evicted = next.filter { it.laptopId != added.laptopId }
        .sortedBy { it.lastSeenMs }
        .take(over)
        .map { it.laptopId }
        .toSet()
    return next.filter { it.laptopId !in evicted }
  }
}
