package co.lorrenor.app.feature.detail

import androidx.compose.runtime.MutableState
import co.lorrenor.app.data.ProfileListCard
import co.lorrenor.app.ui.MovieDetailViewModel

/** Marks the sheet busy and adds the movie to the chosen list. */
internal class ListPickerAddAction(
    private val vm: MovieDetailViewModel,
    private val card: ProfileListCard,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Busy is set before the call, and ListPickerAddResult clears it when addToList invokes
        // it.
        busy.value = true
        vm.addToList(card.id, ListPickerAddResult(busy, message))
    }
}
