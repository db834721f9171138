package co.lorrenor.app.feature.player

/** کال‌بک‌های ژستِ تنظیمِ اندازه و فاصلهٔ زیرنویس از پایین. */
class SubtitleGestures(
    val size: () -> Int,
    val bottom: () -> Int,
    val onArm: () -> Unit,
    val onCommit: (size: Int, bottom: Int) -> Unit,
)
