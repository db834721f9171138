/*
 * Lists the ways video can be fitted to its frame, each with a lookup key and a display label.
 */
package co.lorrenor.app.feature.player

/** شیوهٔ جای‌دادنِ ویدئو در قاب. */
enum class VideoFit(val key: String, val label: String) {
    FIT("fit", "تناسبِ اصلی"),
    CROP("crop", "برشِ حاشیه"),
    STRETCH("stretch", "کشیده");

    fun next(): VideoFit = entries[(ordinal + 1) % entries.size]
    /**
     * A null or unmatched key yields FIT.
     */
    companion object { fun from(key: String?): VideoFit = entries.find { it.key == key } ?: FIT }
}
