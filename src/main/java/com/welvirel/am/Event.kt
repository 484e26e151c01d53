package com.welvirel.am

/**
 * Wraps a value that is handed out only once, e.g. a LiveData event that must not be replayed to
 * a new observer.
 */
class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /**
     * Returns the content the first time, then null.
     */
    fun getContentIfNotHandled(): T? {
        // The flag is set before returning, so every later call gets null. A null content looks
        // the same as one already handed out.
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }

    // Property form for Kotlin callers (it.contentIfNotHandled); a Kotlin function is not
    // reachable with property syntax.
    val contentIfNotHandled: T?
        @JvmName("contentIfNotHandled") get() = getContentIfNotHandled()
}
