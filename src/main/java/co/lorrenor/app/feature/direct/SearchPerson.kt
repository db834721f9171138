package co.lorrenor.app.feature.direct

import co.lorrenor.app.data.UserCardDto

internal class SearchPerson(
    private val vm: ThreadListViewModel,
    private val onOpen: (Int, Int, String) -> Unit,
    private val person: UserCardDto,
) : () -> Unit {
    override fun invoke() {
        // The search is cleared first, before onOpen runs.
        vm.clearSearch()
        // No thread exists yet for a person found by search
        onOpen(0, person.id, person.username)
    }
}
