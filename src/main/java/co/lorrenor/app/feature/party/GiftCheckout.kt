package co.lorrenor.app.feature.party

class GiftCheckout(
    val busy: Boolean = false,
    val error: String? = null,
    val prepare: (onReady: () -> Unit) -> Unit = { it() },
)
