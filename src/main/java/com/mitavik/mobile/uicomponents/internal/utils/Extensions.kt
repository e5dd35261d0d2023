package com.mitavik.mobile.uicomponents.internal.utils

internal fun Float.round(): Int {
  // Math.round would quietly turn NaN into 0, so it is rejected here instead.
  if (isNaN())
    throw IllegalArgumentException("Can't round NaN")
  return Math.round(this)
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun <TYPE> List<TYPE>.runIfEmpty(runBlock: () -> List<TYPE>): Collection<TYPE> =
  if (isEmpty()) runBlock() else this

/**
 * Item i takes the one count places earlier, e.g. [a, b, c] by 1 gives [c, a, b]; empty stays
 * empty, and count above size throws.
 */
internal inline fun <reified T> List<T>.shiftRight(count: Int = 1): List<T> =
  indices.map { this[(it - count + size) % size] }

// Runs the block and closes the receiver; a failure while closing is added as suppressed
// to the block's exception, or thrown if the block succeeded.
internal inline fun <AC : AutoCloseable?, RESULT> AC.use(runBlock: (AC) -> RESULT): RESULT {
  var exception: Throwable? = null
  try {
    return runBlock(this)
  } catch (throwable: Throwable) {
    exception = throwable
    throw throwable
  } finally {
    try {
      this?.close()
    } catch (suppressed: Throwable) {
      if (exception == null) throw suppressed
      exception.addSuppressed(suppressed)
    }
  }
}
