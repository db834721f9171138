package co.lorrenor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import co.lorrenor.app.feature.profile.AvatarArt
import coil.compose.AsyncImage

/**
 * A user's avatar picture, cropped to fill [modifier]'s bounds; the default avatar art (for
 * [gender]) stands in when [url] is null or blank.
 */
@Composable
fun AvatarImage(url: String?, gender: String?, modifier: Modifier = Modifier) {
    AsyncImage(
        model = url?.takeIf { it.isNotBlank() } ?: AvatarArt.defaultRes(gender),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
