/*
 * Renders a title's detail page from MovieDetailViewModel. MovieDetailScreen loads the slug, turns
 * the view model's toast and actionMessage into Android toasts, and switches on the view model's
 * state. The states are a spinner, an error with retry and back, or DetailBody. DetailBody keeps
 * the screen's local state: which DetailSheet is open, whether the info block is expanded, and the
 * chosen season index. It also holds one offline flow shared by the film's and each episode's
 * download buttons. It lays the sections out in one LazyColumn and stacks the person folder, the
 * user-list sheet, the chosen DetailSheet and the offline sheets above it, later ones drawn on
 * top. Actions that need an account pass through a signedIn wrapper that sends guests to onLogin
 * instead.
 */
package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.hasDubbed
import co.lorrenor.app.feature.offline.DlLook
import co.lorrenor.app.feature.offline.DownloadGlyph
import co.lorrenor.app.feature.offline.OfflineFlowSheets
import co.lorrenor.app.feature.offline.offlineMeta
import co.lorrenor.app.feature.offline.rememberOfflineFlow
import androidx.compose.runtime.collectAsState
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.Episode
import co.lorrenor.app.data.FriendItem
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.MovieUserList
import co.lorrenor.app.designsystem.FpBackButton
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.GlassChip
import co.lorrenor.app.designsystem.ImdbChip
import co.lorrenor.app.designsystem.LocalWishlist
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.TypeChip
import co.lorrenor.app.designsystem.WaterDropCta
import co.lorrenor.app.designsystem.YearChip
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.party.PartyInviteSheet
import co.lorrenor.app.ui.DetailUiState
import co.lorrenor.app.ui.ErrorRetry
import co.lorrenor.app.ui.LoadingBox
import co.lorrenor.app.ui.MovieDetailViewModel
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.atName
import co.lorrenor.app.ui.auth.faDigits
import co.lorrenor.app.ui.avatarModel
import coil.compose.AsyncImage
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.launch

import androidx.compose.foundation.lazy.grid.items as gridItems

/** Which sheet the detail screen has open over its body. */
private enum class DetailSheet { Lists, Recommend, Party }

/**
 * Title detail for [movieSlug]: the hero with its chips, play and watch-party entries, wishlist,
 * lists and recommend actions, the star rating, the private note, the episodes of a series, cast,
 * the full info block, collection, curated lists, related and suggested rails and the comments,
 * with the person folder, list, recommend and party sheets over them.
 */
@Composable
fun MovieDetailScreen(
    factory: VMFactory,
    session: SessionViewModel,
    movieSlug: String,
    onWatchTitle: (String, Int, Int) -> Unit,
    onWatchParty: (String) -> Unit,
    onOpenSub: () -> Unit,
    onUpgrade: (String, String?) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
    onOpenMovie: (String) -> Unit,
    onOpenUser: (String) -> Unit,
    onOpenOffline: (String) -> Unit,
    onOpenDownloads: () -> Unit,
) {
    // viewModel(factory) returns the instance held by the current ViewModelStoreOwner, so
    // recomposition and the effects below reuse one view model.
    val vm: MovieDetailViewModel = viewModel(factory = factory)
    // The context is captured here for the Toast calls in the effects below.
    val ctx = LocalContext.current
    // Keyed on the slug, so the same route entry loads once and a new slug loads again.
    LaunchedEffect(movieSlug) { vm.load(movieSlug) }
    // Clearing after showing lets the same message show again later.
    LaunchedEffect(vm.toast) { vm.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.toast = null } }
    // This works like the toast effect above, with a blank string as the idle value instead of
    // null. The effect re-keys on every new message and resets it to "" after showing.
    LaunchedEffect(vm.actionMessage) {
        if (vm.actionMessage.isNotBlank()) { Toast.makeText(ctx, vm.actionMessage, Toast.LENGTH_SHORT).show(); vm.actionMessage = "" }
    }

    // s is a local val, so the Error and Ready branches can read their payloads after the smart
    // cast.
    when (val s = vm.state) {
        DetailUiState.Loading -> LoadingBox()
        is DetailUiState.Error -> Box(Modifier.fillMaxSize()) {
            // A blank server message falls back to a fixed text. Retry calls load with the same
            // slug that the LaunchedEffect used.
            ErrorRetry(s.message.ifBlank { "این عنوان باز نشد." }) { vm.load(movieSlug) }
            // The error state has no hero, so a back button is drawn here over the error.
            // Otherwise the user would have no way out but the system back.
            FpBackButton(onBack, Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp))
        }
        is DetailUiState.Ready -> DetailBody(
            vm = vm, movie = s.movie, factory = factory, loggedIn = session.isLoggedIn(),
            onWatchTitle = onWatchTitle, onWatchParty = onWatchParty, onOpenSub = onOpenSub,
            onUpgrade = onUpgrade, onLogin = onLogin, onBack = onBack,
            onOpenMovie = onOpenMovie, onOpenUser = onOpenUser,
            onOpenOffline = onOpenOffline, onOpenDownloads = onOpenDownloads,
        )
    }
}

/**
 * The Ready body. It receives the loaded MovieDetail and the signed-in flag, and routes every
 * outward action through the callbacks it was given. It also routes actions through the view model
 * and the sheets it opens itself.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailBody(
    vm: MovieDetailViewModel,
    movie: MovieDetail,
    factory: VMFactory,
    loggedIn: Boolean,
    onWatchTitle: (String, Int, Int) -> Unit,
    onWatchParty: (String) -> Unit,
    onOpenSub: () -> Unit,
    onUpgrade: (String, String?) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
    onOpenMovie: (String) -> Unit,
    onOpenUser: (String) -> Unit,
    onOpenOffline: (String) -> Unit,
    onOpenDownloads: () -> Unit,
) {
    // null means no sheet is open, and only one DetailSheet can be open at a time. This uses plain
    // remember, so an open sheet is lost on activity recreation, unlike infoOpen and seasonIdx,
    // which use rememberSaveable.
    var sheet by remember { mutableStateOf<DetailSheet?>(null) }
    // Download buttons (the film's, each episode's) go through one flow; its sheets are drawn below.
    val offline = rememberOfflineFlow({ loggedIn }, onLogin)
    // collectAsState without an initial value reads a StateFlow, so episode rows and download
    // buttons recompose as the engine's items change.
    val offlineItems by offline.engine.items.collectAsState()
    // The info block's open state survives recreation. It is not keyed on the title.
    var infoOpen by rememberSaveable { mutableStateOf(false) }
    // The season index is keyed on movie.id, so opening another title starts again at its first
    // season, while rotation keeps the chosen one.
    var seasonIdx by rememberSaveable(movie.id) { mutableIntStateOf(0) }
    // A guest's tap on an action that needs an account opens login instead.
    val signedIn: (() -> Unit) -> Unit = { action -> if (loggedIn) action() else onLogin() }
    // An out-of-range saved index falls back to the first season. For example, seasonIdx 3 with
    // two seasons gives seasons[0]. A title with no seasons gives null, which hides the whole
    // episode section below.
    val season = movie.seasons.getOrNull(seasonIdx) ?: movie.seasons.firstOrNull()
    // onPlay binds the slug, so episode rows and the play button pass only season and episode
    // numbers.
    val onPlay: (Int, Int) -> Unit = { s, e -> onWatchTitle(movie.slug, s, e) }
    // A movie plays as season 0 episode 0; a series starts at the first episode of the open season.
    val play = {
        val ep = season?.episodes?.firstOrNull()
        if (movie.is_series && season != null && ep != null) onPlay(season.season_number, ep.episode_number)
        else onPlay(0, 0)
    }

    // The Box stacks the sheets drawn after the LazyColumn on top of it, in source order.
    Box(Modifier.fillMaxSize()) {
        // The 48dp bottom padding lets the last section scroll clear of the screen edge.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 48.dp)) {
            // The hero scrolls away with the content, because it is a list item and not a fixed
            // header.
            item { DetailHero(movie, onBack) }
            item {
                // A series gets no title-level download (onDownload null). Its downloads are per
                // episode in EpisodePickerItemContent. A film's tap hands offlineMeta and the
                // dubbed flag to the shared offline flow.
                DetailActions(
                    movie = movie,
                    onPlay = play,
                    onParty = { signedIn { sheet = DetailSheet.Party } },
                    onLists = { signedIn { sheet = DetailSheet.Lists } },
                    onRecommend = { signedIn { sheet = DetailSheet.Recommend } },
                    onDownload = if (movie.is_series) null else ({ offline.tap(offlineMeta(movie), movie.hasDubbed()) }),
                )
            }
            // A star tap goes through signedIn, so a guest lands on login and vm.rate is not
            // called.
            item { RatingCard(vm.myRating, vm.avgRating, vm.ratingCount) { n -> signedIn { vm.rate(n) } } }
            item {
                // The description is skipped when blank. The toggle and the collapsible info block
                // follow it in the same column.
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    if (movie.description.isNotBlank()) {
                        Text(movie.description, style = MaterialTheme.typography.bodyMedium, lineHeight = 24.sp, color = FpTheme.textSoft)
                        Spacer(Modifier.height(8.dp))
                    }
                    // The same text toggles both ways. Its label names the action that the next
                    // tap performs.
                    Text(
                        if (infoOpen) "بستن مشخصات" else "مشخصات کامل",
                        color = FpTheme.accentText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).clickable { infoOpen = !infoOpen }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                    )
                    // مشخصات: کارگردان / کشور / زبان اصلی / مدت / رده سنی / کالکشن.
                    AnimatedVisibility(infoOpen) {
                        // The explicit Top and Start arguments stack the InfoRows from the leading
                        // edge. Each InfoRow hides itself when its value is blank, so missing
                        // fields leave no gap.
                        Column(Modifier.fillMaxWidth().padding(start = 6.dp, top = 10.dp, end = 6.dp),
                        Arrangement.Top, Alignment.Start) {
                        // The linked directors list wins; the plain director text is shown only when that list is
                        // empty.
                        if (movie.directors.isNotEmpty()) {
                            // A director tap opens the person folder with KIND_DIRECTOR and this
                            // title's id, the same call the cast section makes with KIND_ACTOR.
                            DirectorsInfoRow(movie.directors) { vm.openPerson(KIND_DIRECTOR, it, movie.id) }
                        } else {
                            // The plain director text is a single string. InfoRow drops it when
                            // blank, so a title with neither the list nor the text shows no
                            // director row.
                            InfoRow("کارگردان", movie.director)
                        }
                        // Country and original language show only when the server sends non-blank
                        // text.
                        InfoRow("کشور", movie.country)
                        InfoRow("زبان اصلی", movie.original_language)
                        // duration is copied to a local val, so the null check below smart-casts
                        // it for the comparison and faDigits. For example, 95 gives the minutes
                        // text, and 0, -5 or null give "", which drops the row.
                        val duration = movie.duration_minutes
                        // Series get the per-episode label. A null or non-positive duration gives an empty value,
                        // e.g. 0 or null → "".
                        InfoRow(if (movie.is_series) "مدت هر قسمت" else "مدت",
                                if (duration != null && duration > 0) { "${faDigits(duration)} دقیقه" } else { "" })
                        // The age rating row also goes through InfoRow. The same value shows as a
                        // chip in the hero only when non-blank.
                        InfoRow("رده سنی", movie.age_rating)

                        // The release-status row exists only for series.
                        if (movie.is_series) {

                            // A blank release_status still drops this row for a series.
                            InfoRow("وضعیت پخش", movie.release_status)
                        }

                        // Reading the collection into a local val lets the null check smart-cast
                        // it before title is read.
                        val collection = movie.collection
                        // The collection row is skipped when the collection is null or its title is blank or
                        // whitespace.
                        if (collection != null) {
                            if (collection.title.isNotBlank()) {

                                // This row names the collection only. The collection's titles are
                                // shown separately by CollectionRail further down.
                                InfoRow("کالکشن", collection.title)
                            }
                        }}
                    }
                }
            }
            // Both conditions guard the whole episode block, so a series without seasons shows no
            // header and no rows.
            if (movie.is_series && season != null) {
                // The header receives the index of the season actually shown, from indexOf. After
                // a fallback to the first season the tabs mark 0, not the stale saved index.
                item {
                    SeriesHeader(
                        movie = movie,
                        seasonIdx = movie.seasons.indexOf(season),
                        requestBusy = vm.requestBusy,
                        onSeason = { seasonIdx = it },
                        onBell = { signedIn { vm.toggleEpisodeBell() } },
                        onRequest = { signedIn { vm.requestEpisode() } },
                    )
                }
                // Lazy list keys must be unique within the list. This key joins the episode id and
                // number, and the rows are only this season's episodes. Each row gets the shared
                // offline flow and its items, so its download button reflects the engine's state.
                items(season.episodes, key = { "ep-${it.id}-${it.episode_number}" }) { ep ->
                    EpisodePickerItemContent(ep, offline, offlineItems, movie, season, false, onPlay)
                }
            }
            // An actor tap opens the same person folder sheet as a director, with KIND_ACTOR.
            item { CastSection(movie.cast) { vm.openPerson(KIND_ACTOR, it, movie.id) } }
            // NoteCard handles the guest case itself, showing a login prompt instead of the field.
            item { NoteCard(vm, loggedIn, onLogin) }
            // The collection rail is added only when the title belongs to a collection. It
            // receives this slug, presumably to tell the current title apart.
            movie.collection?.let { c -> item { CollectionRail(c, movie.slug, onOpenMovie) } }
            // The curated-lists section exists only while the view model holds at least one list,
            // so an empty or failed load leaves no header.
            if (vm.userLists.isNotEmpty()) {
                // A horizontal LazyRow nested in the vertical LazyColumn scrolls on its own axis.
                item {
                    Column(Modifier.padding(vertical = 10.dp)) {
                        SectionHeader("در لیست‌های کاربران", vm.userLists.size)
                        Spacer(Modifier.height(10.dp))
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Cards are keyed by list id, so a like toggle that replaces one list
                            // keeps the others' state and position.
                            itemsIndexed(vm.userLists, key = { _, l -> l.id }) { itemIndex, list ->
                                // Indices above 6 all pass 6, e.g. index 9 → 6.
                                Reveal(min(itemIndex, 6)) {
                                    // Opening a list needs no account. Liking one goes through
                                    // signedIn, so a guest is sent to login.
                                    UserListCard(list, vm::openUserList, onOpenUser) { id -> signedIn { vm.toggleListLike(id) } }
                                }
                            }
                        }
                    }
                }
            }
            // The related and suggested rails take the title's own lists and open a tapped poster
            // through onOpenMovie.
            item { InfinitePosterRail("عناوین مرتبط", movie.related, onOpenMovie) }
            item { InfinitePosterRail("پیشنهاد برای شما", movie.suggested, onOpenMovie) }
            // The comments section comes last and gets the signed-in flag, so it can send guests
            // to login.
            item { CommentsAndRating(vm, loggedIn, onLogin, onOpenUser) }
        }

        // The person folder sheet is shown while the view model holds an opened folder. Closing
        // and retrying are handed back to the view model.
        vm.openedPerson?.let { folder ->
            PersonFolderSheet(folder, onOpenMovie, vm::retryPerson, vm::closePerson)
        }
        // The list sheet is shown while the view model holds an opened list. It is drawn after the
        // person folder, so it sits above it if both are open.
        vm.openedList?.let { list ->
            SolidSheet(list.title, vm::closeUserList, 0.85f) {
                Column(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The count text takes the remaining width, pushing the like chip to the
                        // far end of the row.
                        Text("${faDigits(list.item_count)} عنوان", color = FpTheme.textSoft, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        // Liking from inside the sheet goes through signedIn as on the card.
                        ListLikeChip(list.is_liked, list.like_count, { signedIn { vm.toggleListLike(list.id) } })
                    }
                    if (list.description.isNotBlank()) {
                        Text(list.description, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
                    }
                    // The spinner shows only while the list is loading and has no items yet. A
                    // reload over items already shown keeps the grid without a spinner.
                    if (vm.listLoading && list.items.isEmpty()) {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                    // The grid has three fixed columns, the same layout as the catalogue, with the
                    // sheet's own padding.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 24.dp),
                    ) {
                        // gridItems is the grid's items function, imported under another name so
                        // it does not clash with the lazy list items import.
                        gridItems(list.items, key = { it.id }) { m ->
                            val current = m.slug == movie.slug
                            // The poster of the title being viewed is marked with the label passed
                            // here. A tap closes the sheet first and then navigates, so the sheet
                            // is not left open over the next title.
                            CollectionPosterCard(m, current, "همین عنوان") {
                                vm.closeUserList(); onOpenMovie(m.slug)
                            }
                        }
                    }
                }
            }
        }
        // Exactly one of the three sheets is drawn, chosen by the sheet state. Each one's close
        // sets it back to null.
        when (sheet) {
            DetailSheet.Lists -> ListPickerSheet(vm) { sheet = null }
            DetailSheet.Recommend -> RecommendSheet(vm) { sheet = null }
            // A null roomCode starts a new party for this title. On reaching a lobby the sheet
            // closes before onWatchParty navigates with the room code.
            DetailSheet.Party -> PartyInviteSheet(
                factory, roomCode = null, movie = movie,
                onLobby = { code -> sheet = null; onWatchParty(code) }, onClose = { sheet = null },
                onOpenSub = onOpenSub, onUpgrade = onUpgrade,
            )
            null -> Unit
        }
        // The offline flow's sheets are drawn last, so they sit above every other sheet this
        // screen can open.
        OfflineFlowSheets(offline, onOpenSub, onOpenOffline, onOpenDownloads)
    }
}

/** Backdrop with the poster, title, alternative title and chips laid over its foot. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailHero(movie: MovieDetail, onBack: () -> Unit) {
    // The title falls back from title to title_fa to title_en. For example, title "" and title_fa
    // "" give title_en.
    val title = movie.title.ifBlank { movie.title_fa }.ifBlank { movie.title_en }
    // The alternative line is title_en unless it is blank or already used as the title; then
    // title_alt is used. For example, title "", title_fa "A" and title_en "B" give title "A" and
    // alt "B". If title_en is the title, alt comes from title_alt and may be blank, which hides
    // the line.
    val alt = movie.title_en.takeIf { it.isNotBlank() && it != title } ?: movie.title_alt
    // The hero has a fixed height of 400dp, whatever the image's proportions.
    Box(Modifier.fillMaxWidth().height(400.dp)) {
        // The backdrop falls back to the banner and then to the poster, so a title with only a
        // poster still fills the hero.
        AsyncImage(
            model = movie.backdrop_url.ifBlank { movie.banner_url }.ifBlank { movie.poster_url },
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The gradient darkens the top for the back button, clears by 40%, and fades into the
        // screen background at the foot. This lets the title text and chips read over any image
        // and joins the hero to the list below.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color(0x66000000),
                    0.4f to Color.Transparent,
                    1f to MaterialTheme.colorScheme.background,
                ),
            ),
        )
        // The back button sits under the status bar through statusBarsPadding, over the darkened
        // top of the image.
        FpBackButton(onBack, Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp), highlighted = true)
        // The poster and text row is pinned to the hero's bottom, aligned on their bottoms so the
        // text column ends level with the poster.
        Row(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The poster is 108dp wide at 2:3, so 162dp tall. The surfaceVariant fill shows until
            // the image loads or if it fails.
            AsyncImage(
                model = movie.poster_url,
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.width(108.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(FpRadius.sm))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
            // A 14dp gap separates the poster from the title column.
            Spacer(Modifier.width(14.dp))
            // The title column takes all width left of the poster, so long titles wrap within it.
            Column(Modifier.weight(1f)) {
                // The title is capped at two lines with an ellipsis, so a long title cannot push
                // the chips past the hero's foot.
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The alt line is skipped when blank, and the chips move up into its place.
                if (alt.isNotBlank()) {
                    Text(alt, color = FpTheme.textSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(8.dp))
                // FlowRow wraps the chips onto new lines when they overflow the width. Year and
                // IMDb chips appear only when non-null, the age chip only when non-blank, and
                // there is one chip per genre.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TypeChip(movie.is_series)
                    movie.year?.let { YearChip(it) }
                    movie.imdb_rating?.let { ImdbChip(it) }
                    if (movie.age_rating.isNotBlank()) GlassChip { Text(movie.age_rating, fontSize = 11.sp, color = Color.White) }
                    for (g in movie.genres) GlassChip { Text(g.name, fontSize = 11.sp, color = Color.White) }
                }
            }
        }
    }
}

/** Play, watch party, wishlist, add-to-list and recommend. */
@Composable
private fun DetailActions(
    movie: MovieDetail,
    onPlay: () -> Unit,
    onParty: () -> Unit,
    onLists: () -> Unit,
    onRecommend: () -> Unit,
    onDownload: (() -> Unit)?,
) {
    // LocalWishlist can provide null, and then the wishlist button ignores taps.
    val controller = LocalWishlist.current
    val scope = rememberCoroutineScope()
    // The optimistic state is keyed on the title id and the server's value, so a fresh server
    // value for the same title resets the local flip.
    val inList = remember(movie.id, movie.in_wishlist) { mutableStateOf(movie.in_wishlist) }
    // The count is keyed the same way on the server's wishlist_count, for the same reason.
    val count = remember(movie.id, movie.wishlist_count) { mutableStateOf(movie.wishlist_count) }
    // busy is keyed only on the title, and it blocks a second wishlist tap until toggleWishlist
    // clears it.
    val busy = remember(movie.id) { mutableStateOf(false) }
    // Play takes the full width, so its label stays on one line on a phone; the round actions
    // share the row under it.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The play button is a full-width 48dp pill whose gradient ends in the brand red. Its
        // semantics mark it as a button, since it is a Row.
        Row(
            Modifier.fillMaxWidth().height(48.dp)
                .semantics { role = Role.Button }
                .springPress(onClick = onPlay)
                .clip(RoundedCornerShape(50))
                .background(Brush.horizontalGradient(listOf(Color(0xFFFF6296), FpColor.brandRed))),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Filled.PlayArrow, null, Modifier.size(22.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            // The label reads as an episode play for a series, matching the play lambda that
            // starts at the open season's first episode.
            Text(if (movie.is_series) "پخش قسمت" else "پخش", color = Color.White, fontWeight = FontWeight.Bold)
        }
        // SpaceEvenly spreads the round actions, four or five depending on whether the download
        // action is present.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            DetailAction("تماشای گروهی", onParty) { Icon(Icons.Filled.Groups, null, Modifier.size(22.dp), tint = Color.White) }
            DetailAction("علاقه‌مندی", {
                // The optimistic flip and count are settled by toggleWishlist once the server answers.
                when {
                    // A tap while a toggle is in flight, or with no controller, does nothing.
                    controller == null || busy.value -> Unit
                    // A guest is sent to login through the controller, not through signedIn,
                    // because this action uses the controller's own login check.
                    !controller.isLoggedIn() -> controller.onNeedLogin()
                    else -> {
                        // The previous values are kept, so toggleWishlist can restore them if the
                        // server refuses.
                        val prevIn = inList.value
                        val prevCount = count.value
                        inList.value = !prevIn
                        // The count never goes below zero. For example, removing with prevCount 0
                        // gives -1, which is clamped to 0.
                        count.value = (prevCount + if (prevIn) -1 else 1).coerceAtLeast(0)
                        busy.value = true
                        // The coroutine runs in rememberCoroutineScope, which is cancelled when
                        // DetailActions leaves composition.
                        scope.launch { toggleWishlist(controller, movie, prevIn, prevCount, inList, count, busy) }
                    }
                }
            }) { HeartIcon(inList.value, 24.dp) }
            DetailAction("افزودن به لیست", onLists) { BookmarkPlusGlyph(22.dp) }
            DetailAction("پیشنهاد به دوستان", onRecommend) { ShareNodesGlyph(20.dp) }
            // Download appears only when onDownload is given, which DetailBody does only for
            // films. Its glyph is drawn static in the idle look.
            if (onDownload != null) DetailAction("دانلود", onDownload) { DownloadGlyph(DlLook.Idle, 0f, 22.dp, Color.White, animate = false) }
        }
    }
}

/**
 * A 46dp round glass button. The label becomes its content description, because the icons passed
 * in have null descriptions.
 */
@Composable
private fun DetailAction(label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(46.dp)
            .semantics { contentDescription = label; role = Role.Button }
            .springPress(onClick = onClick)
            .luxGlass(CircleShape),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** My stars (a guest's tap opens login) beside the community average. */
@Composable
private fun RatingCard(myRating: Int, average: Double?, count: Int, onRate: (Int) -> Unit) {
    // The card is padded outside the glass for spacing and inside it for content.
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
            .luxGlass(RoundedCornerShape(18.dp)).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("امتیاز شما", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The average appears only when it is non-null and has at least one vote, so a title
            // with no votes shows just the heading.
            if (average != null && count > 0) {
                // Locale.US fixes the dot as the decimal separator before faDigits, whatever the
                // device locale. "%.1f" rounds to one place, so 3.46 gives "3.5".
                Text(
                    "${faDigits(String.format(Locale.US, "%.1f", average))} از ۵ · ${faDigits(count)} رأی",
                    color = FpTheme.textSoft, fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Stars 1 to 5 are filled up to myRating. myRating 0 leaves all empty, and 3 fills
            // stars 1–3. Each star reports its own number to onRate and exposes a selected state
            // for screen readers.
            for (n in 1..5) {
                Box(
                    Modifier.size(36.dp)
                        .semantics { contentDescription = "${faDigits(n)} ستاره"; role = Role.Button; selected = n <= myRating }
                        .springPress { onRate(n) },
                    contentAlignment = Alignment.Center,
                ) {
                    // A filled star gets a gold vertical gradient; an empty one a faint white.
                    if (n <= myRating) SiteStar(30.dp, brush = Brush.verticalGradient(listOf(Color(0xFFFFE27A), Color(0xFFF5B400))))
                    else SiteStar(30.dp, Color(0x33FFFFFF))
                }
            }
        }
    }
}

/** A label and its value; a blank value leaves the row out. */
@Composable
fun InfoRow(label: String, value: String) {
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // The label column has a fixed 84dp width, so the values of all rows line up, and the
        // value takes the rest. Top alignment keeps a wrapped value level with its label.
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.width(84.dp),
        )
        Text(value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}

/** Section head of a series: the bell, the episode request and the season tabs. */
@Composable
private fun SeriesHeader(
    movie: MovieDetail,
    seasonIdx: Int,
    requestBusy: Boolean,
    onSeason: (Int) -> Unit,
    onBell: () -> Unit,
    onRequest: () -> Unit,
) {
    // The series header holds the section title, a row of bell and request pills, and the season
    // tabs when there is more than one season.
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        SectionHeader("قسمت‌ها")
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val bell = movie.episode_bell
            // The bell pill appears only when the server marks the bell available. Its text,
            // highlight and icon all follow the following flag.
            if (bell.available) {
                SeriesPill(
                    text = if (bell.following) "خبرم می‌کنی" else "خبرم کن",
                    active = bell.following,
                    onClick = onBell,
                ) {
                    Icon(
                        if (bell.following) Icons.Filled.NotificationsActive else Icons.Filled.Notifications,
                        null, Modifier.size(16.dp), tint = if (bell.following) Color(0xFFFF8FA0) else Color.White,
                    )
                }
            }
            val req = movie.episode_request
            // The request pill appears only when requests are available. Its icon slot shows a
            // small spinner while requestBusy and is empty otherwise.
            if (req.available) {
                SeriesPill(
                    text = if (req.requested) "درخواست ثبت شد" else "درخواست قسمت جدید",
                    active = req.requested,
                    onClick = onRequest,
                ) {
                    if (requestBusy) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                }
                // The request count is shown only when above zero.
                if (req.count > 0) {
                    Text("${faDigits(req.count)} درخواست", color = FpTheme.textSoft, fontSize = 11.sp)
                }
            }
        }
        // Season tabs appear only when there are two or more seasons. A single season is shown
        // without a picker.
        if (movie.seasons.size > 1) {
            Spacer(Modifier.height(10.dp))
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tabs are keyed by season id but selected by list position. onSeason passes the
                // position i, which DetailBody stores as seasonIdx and compares here through
                // indexOf.
                itemsIndexed(movie.seasons, key = { _, s -> s.id }) { i, s ->
                    val on = i == seasonIdx
                    Text(
                        s.title.ifBlank { "فصل ${faDigits(s.season_number)}" },
                        color = if (on) Color.White else FpTheme.textSoft,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(50))
                            .background(if (on) FpColor.brandRed else Color(0x14FFFFFF))
                            .clickable { onSeason(i) }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    )
                }
            }
        }
    }
}

/**
 * A rounded pill whose fill, border and text color switch to the highlighted red tones when
 * active. The icon slot comes first in the row.
 */
@Composable
private fun SeriesPill(text: String, active: Boolean, onClick: () -> Unit, icon: @Composable () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (active) Color(0x33FF304F) else Color(0x14FFFFFF))
            .border(1.dp, if (active) Color(0x73FF304F) else Color(0x2EFFFFFF), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        icon()
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = if (active) Color(0xFFFF8FA0) else Color.White)
    }
}

/** One episode of the open season; tapping it plays that episode. [download] is its download button. */
@Composable
fun EpisodeCard(ep: Episode, onPlay: () -> Unit, download: (@Composable () -> Unit)? = null) {
    // The label is built with faDigits. The title check below compares the trimmed title against
    // both that label and one with plain digits, so either spelling of the bare label is dropped.
    val label = "قسمت ${faDigits(ep.episode_number)}"
    // A title that only repeats the generic episode label is dropped.
    val epTitle = ep.title.trim().takeIf { t -> t.isNotEmpty() && t != label && t != "قسمت ${ep.episode_number}" }
    // The whole row is the play target. The download slot, when given, sits just before the play
    // icon.
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth()
            .luxGlass(RoundedCornerShape(14.dp))
            .springPress(onClick = onPlay)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(Color(0x1FFFFFFF)),
            contentAlignment = Alignment.Center,
        ) { Text(faDigits(ep.episode_number), fontWeight = FontWeight.Bold, fontSize = 13.sp) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            // The subtitle joins the kept title and a positive duration with " · ". For example,
            // no title and 42 minutes give only the duration text. Neither gives an empty list and
            // no line.
            val sub = listOfNotNull(epTitle, ep.duration_minutes?.takeIf { it > 0 }?.let { "${faDigits(it)} دقیقه" })
            if (sub.isNotEmpty()) {
                Text(sub.joinToString(" · "), color = FpTheme.textSoft, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The download composable is invoked only when given, so callers without one show just the
        // play icon.
        download?.invoke()
        Icon(Icons.Filled.PlayArrow, "پخش $label", Modifier.size(22.dp), tint = Color.White)
    }
}

/** The private note: typed text is saved after a pause, only its owner sees it. */
@Composable
private fun NoteCard(vm: MovieDetailViewModel, loggedIn: Boolean, onLogin: () -> Unit) {
    // The note card's padding and glass match RatingCard.
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
            .luxGlass(RoundedCornerShape(18.dp)).padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LockGlyph(14.dp)
            Spacer(Modifier.width(6.dp))
            Text("یادداشت خصوصی", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The length counter against 320 shows only for a signed-in member.
            if (loggedIn) Text(faDigits("${vm.note.length}/320"), color = FpTheme.textSoft, fontSize = 10.sp)
        }
        Spacer(Modifier.height(8.dp))
        // A guest sees only a login prompt. return@Column ends the card there, so no field or
        // status is drawn.
        if (!loggedIn) {
            Text(
                "برای نوشتن یادداشت وارد شو",
                color = FpTheme.accentText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onLogin).padding(vertical = 4.dp),
            )
            return@Column
        }
        // The placeholder is drawn in the same Box over the field while the note is empty, because
        // BasicTextField has no placeholder of its own.
        Box {
            BasicTextField(
                value = vm.note,
                onValueChange = vm::onNoteChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "یادداشت خصوصی" },
                textStyle = TextStyle(fontSize = 13.sp, color = FpTheme.text, fontFamily = fpFontFamily, lineHeight = 21.sp),
                cursorBrush = SolidColor(FpColor.brandBlue),
            )
            if (vm.note.isEmpty()) Text("چیزی که فقط خودت می‌بینی…", fontSize = 13.sp, color = FpTheme.textSoft)
        }
        // The status line appears only while the view model's noteStatus is non-blank.
        if (vm.noteStatus.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(vm.noteStatus, color = FpTheme.textSoft, fontSize = 10.5.sp)
        }
    }
}

/** A curated list that holds this title: covers, title, owner and the like chip. */
@Composable
fun UserListCard(
    list: MovieUserList,
    onOpenList: (MovieUserList) -> Unit,
    onUser: (String) -> Unit,
    onLike: (Int) -> Unit,
) {
    // The card is 212dp wide and opens the list on a tap. Its content description names the list
    // for screen readers, without merging the inner owner and like targets.
    Column(
        Modifier.width(212.dp)
            .semantics(mergeDescendants = false) { contentDescription = "لیست ${list.title}" }
            .springPress { onOpenList(list) }
            .luxGlass(RoundedCornerShape(18.dp))
            .padding(10.dp),
    ) {
        Row(Modifier.fillMaxWidth().height(92.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // At most three covers share the row equally by weight; two covers each take half.
            // With none, a single plain block fills the row.
            val covers = list.covers.take(3)
            if (covers.isEmpty()) {
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant))
            }
            for (c in covers) {
                AsyncImage(
                    model = c, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(list.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // This card reads items_count and the sheet header reads item_count; both come straight
        // from the model.
        Text("${faDigits(list.items_count)} عنوان", color = FpTheme.textSoft, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // owner is read once and used for both the avatar and the tap target.
            val owner = list.owner
            // Taps do nothing when the owner has no username.
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(50))
                    .clickable { if (owner.username.isNotBlank()) onUser(owner.username) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = avatarModel(owner.avatar_url), contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(20.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
                )
                Spacer(Modifier.width(5.dp))
                Text(atName(owner.username), color = FpTheme.textSoft, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The card's like chip uses viewer_liked and likes, and reports the list id to onLike.
            ListLikeChip(list.viewer_liked, list.likes, { onLike(list.id) })
        }
    }
}

/** My lists, each adding this title on a tap, and a field that creates a new list with it. */
@Composable
private fun ListPickerSheet(vm: MovieDetailViewModel, onClose: () -> Unit) {
    // busy and msg are held here and also handed to the rows built by movieDetailsListPickerItem.
    // Creating a list and adding to an existing one therefore share one busy flag and one message
    // line.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    var newTitle by remember { mutableStateOf("") }
    // LaunchedEffect(Unit) runs once each time the sheet enters composition, so every opening
    // loads the member's lists again.
    LaunchedEffect(Unit) { vm.loadMyLists() }
    SolidSheet("افزودن به لیست", onClose, 0.75f) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SheetField(newTitle, { newTitle = it }, "نام لیست تازه", Modifier.weight(1f))
                // Create is enabled only when nothing is in flight and the name is not blank. The
                // button's fill shows the same state.
                val canCreate = !busy.value && newTitle.isNotBlank()
                Text(
                    "ساخت و افزودن", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.semantics { role = Role.Button }
                        .springPress(enabled = canCreate) {
                            // The message is cleared and busy set before the call. The callback
                            // clears busy, shows the returned message, and empties the field only
                            // on success, so a failed name stays for editing.
                            busy.value = true; msg.value = null
                            vm.createListAndAdd(newTitle.trim()) { ok, m ->
                                busy.value = false
                                msg.value = m
                                if (ok) newTitle = ""
                            }
                        }
                        .clip(RoundedCornerShape(50))
                        .background(if (canCreate) FpColor.brandRed else Color(0x24FFFFFF))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
            // The message line appears only once there is a result to report.
            msg.value?.let {
                Text(it, color = FpTheme.textSoft, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
            Spacer(Modifier.height(10.dp))
            // The rows come from movieDetailsListPickerItem, fed with the loaded lists and the
            // same busy and message states as the create button.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
                content = movieDetailsListPickerItem(vm.myLists, vm, busy, msg),
            )
        }
    }
}

/** Followers to send this title to, with an optional short message. */
@Composable
private fun RecommendSheet(vm: MovieDetailViewModel, onClose: () -> Unit) {
    // These states live for as long as the sheet is open. busyIdState holds the id of the friend
    // whose send is running, and statusState pairs a success flag with its message.
    val messageState = remember { mutableStateOf("") }
    val busyIdState = remember { mutableStateOf(0) }
    val statusState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The search text is plain local state, and the effect below re-queries on each change.
    var query by remember { mutableStateOf("") }
    // Every change of the search text asks again; the blank query lists everyone.
    LaunchedEffect(query) { vm.loadFriends(query.trim()) }
    SolidSheet("پیشنهاد به دوستان", onClose, 0.8f) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The search field drives the query, and the message field below is sent with each
            // recommendation.
            SheetField(query, { query = it }, "جستجوی دنبال‌کننده‌ها")
            Spacer(Modifier.height(8.dp))
            SheetField(messageState.value, { messageState.value = it }, "پیامی کوتاه (اختیاری)")
            // The status line is green for a success and red otherwise, and stays until the next
            // send replaces it.
            statusState.value?.let { (ok, m) ->
                Text(m, color = if (ok) FpColor.onlineGreen else FpColor.brandRed, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
            Spacer(Modifier.height(10.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Friends are keyed by id, so a refreshed search keeps rows that are still present
                // in place.
                items(vm.friends, key = { it.id }) { item: FriendItem ->
                    // Clip comes before background so the fill takes the rounded shape; the border uses the
                    // same radius.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(FpRadius.sm))
                                .background(FpTheme.surface1)
                                .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.sm))
                                .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The surfaceVariant fill shows inside the circle while the avatar loads or if it
                        // fails to load.
                        AsyncImage(
                            model = item.avatar_url,
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .size(38.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                            contentScale = ContentScale.Crop,
                        )
                        // A 10dp gap separates the avatar from the name column.
                        Spacer(Modifier.width(10.dp))
                        // The weight takes the width left over after the avatar and the button, so a long name
                        // stays within that space.
                        Column(Modifier.weight(1f)) {
                            Text(
                                item.display_name,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                atName(item.username),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Show a spinner while this friend's recommendation is being sent
                        if (busyIdState.value == item.id) {
                            // While this friend's id is busy, the button is not shown, so the send cannot be
                            // tapped again for the same friend.
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = MaterialTheme.colorScheme.primary,
                            )
                        } else {
                            // The action is rebuilt only when item, vm or messageState changes, and again
                            // whenever the spinner branch has replaced it.
                            val send: () -> Unit = remember(item, vm, messageState) {
                                // The action receives the same busy-id, message and status states
                                // that this sheet reads for the spinner, the message field and the
                                // status line.
                                movieDetailActRecommendSendAction(
                                    friend = item,
                                    vm = vm,
                                    busyId = busyIdState,
                                    msg = messageState,
                                    status = statusState,
                                )
                            }
                            // The send button is a WaterDropCta, which keeps calling the latest
                            // send even though its press state is remembered apart from it.
                            WaterDropCta(
                                text = "ارسال",
                                onClick = send,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A single-line text field on the glass well with its placeholder. */
@Composable
private fun SheetField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // The field's shape, glass well fill and faint border are applied to the whole box, so the
    // placeholder and the text share one rounded area.
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(FpColor.glassWell)
            .border(1.dp, Color(0x1CFFFFFF), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // singleLine keeps the field one line high. The placeholder doubles as its content
        // description, so a screen reader names the field even after text is typed.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
            textStyle = TextStyle(fontSize = 13.sp, color = FpTheme.text, fontFamily = fpFontFamily),
            cursorBrush = SolidColor(FpColor.brandBlue),
        )
        // The placeholder is drawn under the same box padding as the text, so it sits where typing
        // begins and vanishes with the first character.
        if (value.isEmpty()) Text(placeholder, fontSize = 13.sp, color = FpTheme.textSoft)
    }
}
