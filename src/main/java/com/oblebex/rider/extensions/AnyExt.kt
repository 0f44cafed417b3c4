package com.oblebex.rider.extensions

import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume

/** The simple name of this object's class, as a log tag. */
fun Any.className(): String = javaClass.simpleName

/** The byte as 0..255. */
fun Byte.safeToInt(): Int = toInt() and 0xFF

/** Reads [byteCount] bytes as an unsigned number, in the buffer's byte order. */
fun ByteBuffer.readInt(byteCount: Int): Int {
    val bytes = ByteArray(byteCount).also { get(it) }
    val ordered = if (order() == java.nio.ByteOrder.LITTLE_ENDIAN) bytes.reversedArray() else bytes
    return ordered.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
}

/** The hex digits of the bytes, for logs. */
val ByteArray.hexString: String get() = joinToString("") { "%02x".format(it.toInt() and 0xFF) }

/** Runs [block]; a failure or running past [timeoutMs] is the result's failure. */
suspend fun <T> runCatchingWithTimeout(timeoutMs: Long = 5000L, block: suspend () -> T): Result<T> =
    runCatching { withTimeout(timeoutMs) { block() } }

/** A cancellation is passed on, not kept as this result's failure. */
fun <T> Result<T>.ignoreCancellation(): Result<T> = onFailure { if (it is CancellationException) throw it }

fun <T> CompletableDeferred<T>.completeOnce(value: T) {
    if (!isCompleted) complete(value)
}

fun <T> CancellableContinuation<T>.resumeWhenActive(value: T) {
    if (isActive) resume(value)
}

fun File.ensureParentDirs(): File = apply { parentFile?.mkdirs() }

fun File.deleteIfExists(): File = apply { if (exists()) delete() }
