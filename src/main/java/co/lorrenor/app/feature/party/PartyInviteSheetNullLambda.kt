package co.lorrenor.app.feature.party

/**
 * A single shared function that ignores its argument and always returns null.
 */
private object PartyInviteSheetNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
