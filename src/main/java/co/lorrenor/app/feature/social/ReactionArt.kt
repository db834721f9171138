package co.lorrenor.app.feature.social

import androidx.compose.ui.graphics.Color

/**
 * Reaction artwork: SVG assets under assets/reactions/<type>.svg, with
 * Persian labels, verb phrases and particle colours per reaction type.
 */
object ReactionArt {

    /**
     * asset() and known() check this list, while label, verb and particles match the same strings
     * independently, so a new type must be added in all four places. An unknown type draws heart's
     * asset and heart's particle palette, but gets the generic label and verb.
     */
    val TYPES = listOf("hello", "heart", "flower", "popcorn", "laugh", "fire")

    /** file:/// URI of the reaction's SVG asset; unknown types fall back to heart. */
    fun asset(type: String): String =
        "file:///android_asset/reactions/${if (type in TYPES) type else "heart"}.svg"

    /** Short Persian label. */
    fun label(type: String): String = when (type) {
        "hello" -> "سلام"
        "heart" -> "قلب"
        "flower" -> "گل"
        "popcorn" -> "پاپ‌کورن"
        "laugh" -> "خنده"
        "fire" -> "آتیش"
        else -> "واکنش"
    }

    /** Persian verb phrase for the reaction. */
    fun verb(type: String): String = when (type) {
        "hello" -> "سلام داد"
        "heart" -> "برایت قلب فرستاد"
        "flower" -> "برایت گل فرستاد"
        "popcorn" -> "پاپ‌کورن فرستاد"
        "laugh" -> "خندید"
        "fire" -> "برایت آتیش فرستاد"
        else -> "برایت واکنش فرستاد"
    }

    /** Particle colours for the reaction; heart and unknown types share the fallback palette. */
    fun particles(type: String): List<Color> = when (type) {
        "flower" -> listOf(Color(0xFFFDA4AF), Color(0xFFFB7185), Color(0xFF4ADE80))
        "fire" -> listOf(Color(0xFFFDE047), Color(0xFFFB923C), Color(0xFFF97316))
        "hello" -> listOf(Color(0xFFFDE68A), Color.White, Color(0xFFFBBF24))
        "popcorn" -> listOf(Color(0xFFFFFBEB), Color(0xFFFDE68A), Color(0xFFE11D48))
        "laugh" -> listOf(Color(0xFF7DD3FC), Color(0xFFFDE047), Color.White)
        else -> listOf(Color(0xFFFB7185), Color(0xFFF43F5E), Color(0xFFFECDD3))
    }

    /** Whether the type is one of [TYPES]. */
    fun known(type: String): Boolean = type in TYPES
}
