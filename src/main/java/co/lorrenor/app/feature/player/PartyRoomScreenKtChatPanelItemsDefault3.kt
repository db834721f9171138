package co.lorrenor.app.feature.player

import kotlin.jvm.internal.Lambda

// Maps an item index to the content type of the item at that index.
class `PartyRoomScreenKt$ChatPanel$lambda$320$lambda$306$lambda$305$$inlined$items$default$3`(
    @JvmField internal val `$contentType`: Function1<Any?, Any?>,
    @JvmField internal val `$items`: List<*>
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        // A non-Number argument throws ClassCastException, and toInt truncates fractions, so 3.9
        // becomes index 3.
        return invoke((obj as Number).toInt())
    }

    fun invoke(i: Int): Any? {
        // The item is looked up on every call, and an out-of-range index throws.
        return `$contentType`.invoke(`$items`[i])
    }
}
