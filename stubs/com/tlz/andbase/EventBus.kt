// Stand-in for com.tlz.andbase's event bus (not served): post an event; a subscriber receives the events of one
// class on the main thread until it unregisters. Subscriptions are kept per subscriber, so one screen's unregister
// leaves the others' subscriptions in place.
package com.tlz.andbase

import android.os.Handler
import android.os.Looper
import kotlin.reflect.KClass

private val subscriptions = mutableMapOf<Pair<Any, KClass<*>>, (Any) -> Unit>()
private val mainHandler = Handler(Looper.getMainLooper())

fun post(event: Any) {
    mainHandler.post {
        synchronized(subscriptions) { subscriptions.filterKeys { it.second.isInstance(event) }.values.toList() }
            .forEach { it(event) }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> Any.onEvent(type: KClass<T>, onNext: (T) -> Unit) {
    synchronized(subscriptions) { subscriptions[this to type] = { onNext(it as T) } }
}

inline fun <reified T : Any> Any.onEvent(noinline onNext: (T) -> Unit) = onEvent(T::class, onNext)

fun Any.unregister(type: KClass<*>) {
    synchronized(subscriptions) { subscriptions.remove(this to type) }
}

inline fun <reified T : Any> Any.unregister() = unregister(T::class)
