package co.lorrenor.app.feature.direct

// Forwards edits of the message composer to the view model's draft.
internal class DraftChangeHandler(
    private val vm: ChatViewModel,
) : (String) -> Unit {
    /**
     * Every edit reaches the view model unfiltered, including empty text.
     */
    override fun invoke(text: String) {
        vm.onDraft(text)
    }
}
