/*
 * Unit-checks the rules behind the watch page, with each test calling one helper on hand-built
 * inputs. The rules covered are session-loss classification, header and key rewriting on requests,
 * the quality label, bounded recovery retries, the subtitle settings writers and the wishlist chip
 * rollback. Fakes replace the session keeper and the player. Recovery runs on
 * Dispatchers.Unconfined with zero backoff, so its coroutine finishes inside each onError call.
 * Only the settings test touches Android storage, through the Robolectric application.
 */
package co.lorrenor.app.player

import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.TextTrack
import co.lorrenor.app.data.Variant
import co.lorrenor.app.designsystem.WishlistController
import co.lorrenor.app.feature.player.PlaybackRecovery
import co.lorrenor.app.feature.player.PlayerQuality
import co.lorrenor.app.feature.player.PlayerSettings
import co.lorrenor.app.feature.player.PlayerSettingsStore
import co.lorrenor.app.feature.player.QualityOption
import co.lorrenor.app.feature.player.RecoverablePlayer
import co.lorrenor.app.feature.player.SessionKeeper
import co.lorrenor.app.feature.player.applyTracks
import co.lorrenor.app.feature.player.isSessionGone
import co.lorrenor.app.feature.player.updateSubtitleCode
import co.lorrenor.app.feature.player.wishlistChipToggle
import co.lorrenor.app.feature.player.withSession
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the watch page rests on: session loss, credentials, quality label, recovery, settings, wishlist. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {

    /**
     * A 401 counts only with code SESSION_EXPIRED, a 410 counts with any code, and
     * SESSION_DISPLACED with 409 does not count.
     */
    @Test fun sessionGoneIsTheListedCodesAndStatusesButNotDisplacement() {
        assertTrue(isSessionGone(ApiResult.Failure("SESSION_EXPIRED", "", 401)))
        assertTrue(isSessionGone(ApiResult.Failure("OTHER", "", 410)))
        assertFalse(isSessionGone(ApiResult.Failure("OTHER", "", 401)))
        assertFalse(isSessionGone(ApiResult.Failure("SESSION_DISPLACED", "", 409)))
    }

    @Test fun credentialsGoOnlyToTheApiHostAndOnlyAnExistingKeyIsRefreshed() {
        val stream = Request.Builder().url("http://127.0.0.1:9/api/v1/stream/hls/4/master.m3u8?playback_key=old").build()
        // Arguments are the request, the API host, the bearer token, the new playback key and a
        // device value.
        val out = withSession(stream, "127.0.0.1", "tok", "new", "dev")
        assertEquals("Bearer tok", out.header("Authorization"))
        // An existing playback_key query parameter is replaced with the new key.
        assertEquals("new", out.url.queryParameter("playback_key"))
        val other = Request.Builder().url("http://cdn.invalid/a.ts?playback_key=old").build()
        // A request to a different host gets no Authorization header.
        assertEquals(null, withSession(other, "127.0.0.1", "tok", "new", "dev").header("Authorization"))
        val bare = Request.Builder().url("http://127.0.0.1:9/api/v1/stream/subtitle?asset_id=4").build()
        // A URL without playback_key does not gain one.
        assertEquals(null, withSession(bare, "127.0.0.1", "tok", "new", "dev").url.queryParameter("playback_key"))
    }

    @Test fun autoNamesThePlayingRungAndFallsBackToAutoWithoutAMatch() {
        // Two rungs: 480p at 480 px and 240p at 240 px.
        val opts = PlayerQuality.optionsFor(listOf(Variant(1, "480p", height = 480, peak_kbps = 900), Variant(2, "240p", height = 240, peak_kbps = 300)))
        // Builds Tracks holding one selected, handled H.264 group of the given height, as if that
        // rung were playing.
        fun playing(height: Int) = Tracks(listOf(Tracks.Group(
            TrackGroup(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(height).build()),
            false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(true),
        )))
        // Under Auto, the label is the rung whose height matches the playing video.
        assertEquals("240p", PlayerQuality.activeLabel(playing(240), opts, QualityOption.Auto))
        // A height of 1080 matches no rung, so the label falls back to Auto's own.
        assertEquals(QualityOption.Auto.label, PlayerQuality.activeLabel(playing(1080), opts, QualityOption.Auto))
        // A manual choice keeps its own label even while another height plays.
        assertEquals("480p", PlayerQuality.activeLabel(playing(240), opts, opts.first { it.label == "480p" }))
    }

    @Test fun recoveryRenewsAGoneSessionAndGivesUpAfterThreeTries() {
        val renewals = mutableListOf<Boolean>()
        val keeper = object : SessionKeeper {
            override suspend fun ensureSession(renew: Boolean): Boolean { renewals += renew; return true }
        }
        var prepared = 0
        val player = object : RecoverablePlayer {
            override val failed = true
            override val playWhenReady = true
            override fun prepare() { prepared++ }
            override fun play() {}
            override fun pause() {}
        }
        // Unconfined dispatch and zero backoff make each retry run before onError returns.
        val recovery = PlaybackRecovery(keeper, CoroutineScope(Dispatchers.Unconfined), backoffMs = { 0L })
        // A gone session is renewed first, so ensureSession is called with renew = true.
        assertTrue(recovery.onError(player, sessionGone = true))
        assertEquals(listOf(true), renewals)
        assertTrue(recovery.onError(player, sessionGone = false))
        assertTrue(recovery.onError(player, sessionGone = false))
        // The fourth error in a row returns false; each of the three before it prepared the player
        // once.
        assertFalse(recovery.onError(player, sessionGone = false))
        assertEquals(3, prepared)
    }

    @Test fun subtitleWritersKeepTheLanguageWhenOffAndTheFlagOnDub() = runBlocking {
        val store = PlayerSettingsStore(RuntimeEnvironment.getApplication())
        val tracks = listOf(TextTrack(1, "en"), TextTrack(2, "fa"))
        updateSubtitleCode(store, "en")
        // Null turns subtitles off but leaves the stored language as en.
        updateSubtitleCode(store, null)
        store.flow.first().let { assertFalse(it.subtitlesEnabled); assertEquals("en", it.subtitleLang) }
        applyTracks(store, tracks, inDub = true)
        // In a dub, fa becomes the primary language and en the dual, and subtitles stay disabled.
        store.flow.first().let { assertFalse(it.subtitlesEnabled); assertEquals("fa" to "en", it.subtitleLang to it.subtitleDual) }
        applyTracks(store, tracks, inDub = false)
        // Outside a dub, the same tracks switch subtitles on.
        assertTrue(store.flow.first().subtitlesEnabled)
    }

    @Test fun aFailedWishlistCommitRollsTheChipBack() = runBlocking {
        // The second lambda returns null, which the test's name treats as a failed commit.
        val failing = WishlistController({ true }, { null }, {})
        val inList = mutableStateOf(true)
        val count = mutableStateOf(4)
        val busy = mutableStateOf(true)
        // The states start in the optimistic position: in the list, count 4, busy. The false and 3
        // passed in are the values it rolls back to.
        wishlistChipToggle(failing, MovieDetail(id = 7), false, 3, inList, count, busy)
        // After the failure the chip reads out of the list, count 3, no longer busy.
        assertEquals(Triple(false, 3, false), Triple(inList.value, count.value, busy.value))
    }
}
