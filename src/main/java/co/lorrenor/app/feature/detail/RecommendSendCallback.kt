package co.lorrenor.app.feature.detail

import androidx.compose.runtime.MutableState

internal class RecommendSendCallback(private val busyId: MutableState<Int>, private val status: MutableState<Pair<Boolean, String>?>) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, m: String) {
        // Resetting to 0 marks no friend as busy, then the result is published.
        busyId.value = 0
        status.value = ok to m
    }
}
