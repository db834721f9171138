/*
 * Holds the arguments of one MovieDetailScreen call for a loaded MovieDetail and replays them:
 * each invoke with a composer calls MovieDetailScreen again with the same captured values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.lorrenor.app.feature.detail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import co.lorrenor.app.data.CollectionRef
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.PersonRef
import co.lorrenor.app.feature.offline.OfflineFlow
import co.lorrenor.app.ui.MovieDetailViewModel

/**
 * Fourteen screen arguments come first, followed by two change masks that become the trailing
 * parameters of the call.
 */
class MovieDetailScreenLambda61(
    private val detail: MovieDetail,
    private val model: MovieDetailViewModel,
    private val scrollState: ScrollState,
    private val enabled: Boolean,
    private val expanded: Boolean,
    private val onPlay: () -> Unit,
    private val onTrailer: () -> Unit,
    private val onShare: () -> Unit,
    private val onPerson: (PersonRef) -> Unit,
    private val onCollection: (CollectionRef?) -> Unit,
    private val onReviews: () -> Unit,
    private val onSimilar: () -> Unit,
    private val flow: OfflineFlow,
    private val onDownload: () -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer?, Int, Unit> {

    override fun invoke(composerOrNull: Composer?, flags: Int) {
        // A null composer throws a NullPointerException here, before the screen is called.
        val composer = composerOrNull!!
        // Only changed gets its lowest bit set (6 becomes 7) before updateChangedFlags rewrites
        // it, and changed1 is forwarded unchanged.
        MovieDetailScreen(this.detail, this.model, this.scrollState, this.enabled, this.expanded, this.onPlay, this.onTrailer, this.onShare, this.onPerson, this.onCollection, this.onReviews, this.onSimilar, this.flow, this.onDownload, composer, updateChangedFlags(
            this.changed or 1
        ), this.changed1)
    }
}
