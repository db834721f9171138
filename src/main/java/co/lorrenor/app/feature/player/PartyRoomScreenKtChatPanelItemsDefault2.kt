package co.lorrenor.app.feature.player

import kotlin.jvm.internal.Lambda

// Maps an item index to the key of the item at that index.
class `PartyRoomScreenKt$ChatPanel$lambda$320$lambda$306$lambda$305$$inlined$items$default$2`(
    @JvmField internal val `$key`: Function1<Any?, Any?>,
    @JvmField internal val `$items`: List<*>
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        // A non-Number argument throws ClassCastException. toInt truncates, so 2.7 reads index 2.
        return invoke((obj as Number).toInt())
    }

    fun invoke(i: Int): Any? {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        return `$key`.invoke(`$items`[i])
    }
}
