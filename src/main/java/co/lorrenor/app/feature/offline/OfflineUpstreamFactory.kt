package co.lorrenor.app.feature.offline

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource

/**
 * Wraps the upstream in a [ResolvingDataSource] so a request for a remote URL
 * can be answered from a local one when [resolver] knows it.
 *
 * The reported uri stays the original remote one, so the player sees the same
 * URL whether the bytes come from disk or the network.
 */
@OptIn(UnstableApi::class)
class OfflineUpstreamFactory(
    private val upstream: DataSource.Factory,
    private val resolver: OfflineResolver,
) : DataSource.Factory {
    override fun createDataSource(): DataSource = ResolvingDataSource(
        upstream.createDataSource(),
        object : ResolvingDataSource.Resolver {
            // Each created source gets its own resolver, so this field tracks only that source's
            // current request.
            private var original: Uri? = null

            override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
                val local = resolver.resolve(dataSpec.uri)
                // Cleared when there is no local copy, so a network request is never reported
                // under an earlier remote uri.
                original = if (local != null) dataSpec.uri else null
                return if (local != null) dataSpec.withUri(local) else dataSpec
            }

            // Without a local hit the given uri is already the remote one.
            override fun resolveReportedUri(uri: Uri): Uri = original ?: uri
        },
    )
}
