package co.lorrenor.app.feature.detail

/** Default per-item lambda of the list picker: always null. */
object ListPickerNullKey : (Any) -> Any? {
    /**
     * Returns null for every item; the argument is never read.
     */
    override fun invoke(p1: Any): Any? = null
}
