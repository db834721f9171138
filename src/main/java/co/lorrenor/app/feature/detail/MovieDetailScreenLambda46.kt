/*
 * Bundles all the arguments of one MovieDetailScreen call so the call can be replayed: each invoke
 * with a composer calls MovieDetailScreen again with the same factory, model, title, content,
 * callbacks and change masks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.lorrenor.app.feature.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import co.lorrenor.app.data.CastRef
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory

class MovieDetailScreenLambda46(
    private val factory: VMFactory,
    private val model: SessionViewModel,
    private val title: String,
    private val content: Function3<PaddingValues, ScrollState, Boolean, Unit>,
    private val onPlay: (Int) -> Unit,
    private val onShare: () -> Unit,
    private val sheet: Function2<List<CastRef>, Int, Unit>,
    private val onDismiss: () -> Unit,
    private val onRetry: () -> Unit,
    private val onSelectPerson: (Int) -> Unit,
    private val onSelectCollection: (Int) -> Unit,
    private val onSelectGenre: (String) -> Unit,
    private val onClose: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {

    override fun invoke(composerOrNull: Composer?, flags: Int) {
        // A null composer throws a NullPointerException here, before the screen is called.
        val composer = composerOrNull!!
        // Only the first mask changes: its lowest bit is set (changed 4 becomes 5) before
        // updateChangedFlags rewrites it, while changed1 and changed2 pass through as they were
        // captured.
        MovieDetailScreen(this.factory, this.model, this.title, this.content, this.onPlay, this.onShare, this.sheet, this.onDismiss, this.onRetry, this.onSelectPerson, this.onSelectCollection, this.onSelectGenre, this.onClose, composer, updateChangedFlags(
            this.changed or 1
        ), this.changed1, this.changed2)
    }
}
