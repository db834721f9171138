package co.lorrenor.app.feature.player

import kotlin.jvm.internal.Lambda

// Default content type for chat items: none for any item.
class `PartyRoomScreenKt$ChatPanel$lambda$320$lambda$306$lambda$305$$inlined$items$default$1` : Lambda<Void?>(1), Function1<Any?, Void?> {

    /**
     * The argument is ignored, so every item gets the same null content type.
     */
    override fun invoke(obj: Any?): Void? {
        return null
    }

    companion object {
        /**
         * It holds no state, so one shared instance serves every caller.
         */
        @JvmField
        val INSTANCE = `PartyRoomScreenKt$ChatPanel$lambda$320$lambda$306$lambda$305$$inlined$items$default$1`()
    }
}
