package co.lorrenor.app.feature.detail

import androidx.compose.runtime.MutableState

/** Result of adding to a list: clears the busy flag and shows the message. */
internal class ListPickerAddResult(
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : (Boolean, String) -> Unit {
    /**
     * ok is ignored, so busy clears and msg shows on success and failure alike.
     */
    override fun invoke(ok: Boolean, msg: String) {
        busy.value = false
        message.value = msg
    }
}
