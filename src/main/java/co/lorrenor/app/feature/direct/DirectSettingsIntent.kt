package co.lorrenor.app.feature.direct

/** One-shot flag: request() sets it, consume() returns it and clears it. */
object DirectSettingsIntent {
    private var pending = false
    fun request() { pending = true }
    /**
     * Calling it again without a new request() returns false.
     */
    fun consume(): Boolean { val v = pending; pending = false; return v }
}
