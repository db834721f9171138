package co.lorrenor.app.feature.player

/** پهنای ناحیهٔ مکث در ۱۰۰٪، میانِ ولومِ عادی و تقویت. */
const val BOOST_DETENT = 0.06f

/**
 * مقدارِ خامِ اسلایدر ← ولوم. اگر [max] از ۱ بیشتر نباشد، ولوم به [0, 1] محدود می‌شود؛
 * وگرنه بالای ۱ پس از ناحیهٔ [BOOST_DETENT] به ولومِ تقویت‌شده تا [max] می‌رسد.
 */
fun volumeLevel(raw: Float, max: Float): Float = when {
    // With no boost range the detent is ignored.
    max <= 1f -> raw.coerceIn(0f, 1f) // بی‌تقویت
    raw <= 1f -> raw.coerceAtLeast(0f) // ولومِ عادی
    // Raw values in (1, 1.06] snap to 100%. For example, with max 2, raw 1.5 gives a level of
    // 1.44.
    raw <= 1f + BOOST_DETENT -> 1f // ناحیهٔ مکث روی ۱۰۰٪
    else -> (raw - BOOST_DETENT).coerceAtMost(max)
}

/** ولوم ← مقدارِ خامِ اسلایدر؛ وارونِ [volumeLevel]: بالای ۱ ناحیهٔ مکث افزوده می‌شود. */
fun volumeRaw(level: Float): Float = if (level > 1f) level + BOOST_DETENT else level

/** تقویتِ صدا از طریقِ [SoundStage.boost]. */
class VolumeBoost(private val stage: () -> SoundStage?) {
    /** دامنهٔ تقویتِ فعالِ کاربر ([0, 1]). */
    var amount: Float = 0f
        private set

    /** تقویت همیشه در دسترس است. */
    val available: Boolean get() = true

    /** مقدار را محدود و اعمال می‌کند؛ با مقدارِ صفر یا بی stage، تقویت رها می‌شود و صفر برمی‌گردد. */
    fun set(target: Float): Float {
        val clamped = target.coerceIn(0f, 1f)
        val node = stage()
        // A zero target or a missing stage releases the boost and leaves amount at 0.
        if (clamped <= 0f || node == null) {
            release()
            return 0f
        }
        node.boost = clamped
        amount = clamped
        return clamped
    }

    /** واگذاشتنِ تقویتِ کاربر. */
    fun release() {
        amount = 0f
        // With no stage, only amount is reset.
        stage()?.boost = 0f
    }
}
