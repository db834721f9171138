package co.lorrenor.app.feature.detail

/** Default per-item lambda of the episode list: always null. */
object EpisodePickerNullKey : (Any) -> Any? {
    /**
     * Returns null for every item; the argument is never read.
     */
    override fun invoke(p1: Any): Any? = null
}
