/*
 * Tests the export of a saved title to a single MKV file and the commit rules of FileTarget. The
 * main test saves a title, points the exporter at a plain file and taps the gallery action. It
 * then checks the started service, the Matroska markers in the raw bytes, and the tracks and
 * sample times that Media3's own Matroska reader sees through readMkv. It ends on the result
 * notification, whose content intent must view that file. readMkv hands the extractor a fresh
 * input whenever it asks to seek, and collects one entry per track.
 */
package co.lorrenor.app.offline

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import co.lorrenor.app.StandIn
import co.lorrenor.app.feature.offline.export.ExportState
import co.lorrenor.app.feature.offline.export.FileTarget
import co.lorrenor.app.feature.offline.export.OfflineExportService
import co.lorrenor.app.offline.OfflineStandIn.app
import co.lorrenor.app.offline.OfflineStandIn.await
import co.lorrenor.app.offline.OfflineStandIn.engine
import co.lorrenor.app.offline.OfflineStandIn.openAndSettle
import co.lorrenor.app.offline.OfflineStandIn.shows
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** (sample mime type, sample count, latest sample time in µs) of each track Media3's [MatroskaExtractor] reads from [file]. */
private fun readMkv(file: File): List<Triple<String?, Int, Long>> {
    // Keyed by track id. LinkedHashMap keeps tracks in the order they first report a format, which
    // is the order the test's list of mime types expects.
    val found = LinkedHashMap<Int, Triple<String?, Int, Long>>()
    val output = object : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput = object : TrackOutput {
            // A repeated format keeps the sample count and latest time already gathered for that
            // track.
            override fun format(format: Format) { found[id] = Triple(format.sampleMimeType, found[id]?.second ?: 0, found[id]?.third ?: 0L) }
            // Sample bytes are read into a throwaway buffer and only metadata is counted;
            // returning the bytes read lets the extractor advance.
            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
                input.read(ByteArray(length), 0, length)
            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)
            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
                // Relies on format having arrived first for this id. Each sample adds one to the
                // count and keeps the largest timestamp, so out-of-order presentation times never
                // lower it.
                found[id] = found[id]!!.let { Triple(it.first, it.second + 1, maxOf(it.third, timeUs)) }
            }
        }
        override fun endTracks() = Unit
        override fun seekMap(seekMap: SeekMap) = Unit
    }
    val source = FileDataSource()
    // Reopens the file source at position and wraps it in an input with that position and the
    // file's length, so a seek restarts reading there.
    fun at(position: Long) = DefaultExtractorInput(source, position, file.length())
        .also { source.close(); source.open(DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(position).build()) }
    // With no subtitle parser and raw subtitle data enabled, text tracks report their container
    // mime type, application/x-subrip, instead of being converted.
    val extractor = MatroskaExtractor(SubtitleParser.Factory.UNSUPPORTED, MatroskaExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA)
    extractor.init(output)
    val position = PositionHolder()
    var input = at(0)
    // The reader jumps to the cue index through the seek head, and back.
    while (true) {
        // RESULT_CONTINUE matches neither branch, so the loop simply reads again.
        when (extractor.read(input, position)) {
            Extractor.RESULT_END_OF_INPUT -> break
            // The extractor has put the byte offset it needs next into position.position.
            Extractor.RESULT_SEEK -> input = at(position.position)
        }
    }
    source.close()
    return found.values.toList()
}

/** Sending a saved title to the gallery: the cached TS remuxed into one MKV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ExportTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = OfflineStandIn.closeAll()

    @Test fun theGalleryTapWritesAnMkvWithVideoAudioAndSubtitleAndNotifies() {
        OfflineStandIn.network(validated = true)
        OfflineStandIn.subscriber()
        val id = OfflineStandIn.save("along-the-night")
        // Also waits for both subtitle languages to be stored, since the export carries one track
        // per saved language.
        OfflineStandIn.until(what = "saved") { engine.item(id)?.done == true && engine.library.get(id)!!.subtitles.size == 2 }
        // Robolectric has no MediaStore provider, so the gallery target is a plain file.
        val out = File(app.cacheDir, "export.mkv")
        // Every export now writes to out, whatever the two target arguments are.
        engine.exporter.target = { _, _ -> FileTarget(out) }

        compose.openAndSettle("downloads")
        compose.await("ready") { compose.shows("ذخیره در گالری") }
        compose.onNodeWithText("ذخیره در گالری").performClick()
        // Drains the queued service starts until the shadow returns null, then checks that the
        // export service was among them.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(OfflineExportService::class.java.name in started)
        // Allowed 60 s because the remux runs through all ten segments.
        compose.await("exported", seconds = 60) { engine.exporter.states.value[id] is ExportState.Done }
        compose.await("open chip") { compose.shows("باز کردن از گالری") }

        val mkv = out.readBytes()
        // The first four bytes must be the EBML header ID that opens every Matroska file.
        assertEquals(listOf(0x1A, 0x45, 0xDF, 0xA3), mkv.take(4).map { it.toInt() and 0xFF })
        // ISO-8859-1 maps each byte to one char, so ASCII codec ids can be found anywhere in the
        // binary.
        val text = String(mkv, Charsets.ISO_8859_1)
        listOf("matroska", "V_MPEG4/ISO/AVC", "A_AAC", "S_TEXT/UTF8").forEach { assertTrue(it, it in text) }
        // Decoded as UTF-8 so the subtitle cue text carrying the title can be found.
        assertTrue(String(mkv, Charsets.UTF_8).contains("در امتداد شب · 1"))
        // Media3's own Matroska reader finds the tracks (a subtitle per saved language) and their samples.
        val tracks = readMkv(out)
        // Video, then audio, then one subtitle track per saved language.
        assertEquals(listOf("video/avc", "audio/mp4a-latm", "application/x-subrip", "application/x-subrip"), tracks.map { it.first })
        assertTrue(tracks.all { it.second > 0 })
        // The ten 2 s segments follow each other on one clock: the video runs into the last of them.
        assertTrue("video ends at ${tracks[0].third} µs", tracks[0].third >= 18_000_000)

        // The result notification opens the file.
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A lambda, so that the notifications are queried again on each poll.
        val posted = { shadowOf(nm).allNotifications.filter { it.extras.getString("android.title") == "«در امتداد شب» در گالری ذخیره شد" } }
        // It is posted after the title's record takes the file, a step behind the done state.
        OfflineStandIn.until(what = "result notification") { posted().isNotEmpty() }
        val note = posted().single()
        // savedIntent is the intent the PendingIntent was built from.
        val open = shadowOf(note.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("video/x-matroska", open.type)
        assertEquals(out.path, open.data?.path)
    }

    @Test fun aTargetClosedAfterItsCommitKeepsTheFile() {
        val out = File(app.cacheDir, "kept.mkv")
        // Written and committed, the file keeps its three bytes after the target is closed.
        FileTarget(out).use { it.channel.write(java.nio.ByteBuffer.wrap(byteArrayOf(1, 2, 3))); it.commit() }
        assertEquals(3L, out.length())
        // One closed before its commit removes what it wrote.
        FileTarget(out).use { it.channel.write(java.nio.ByteBuffer.wrap(byteArrayOf(1))) }
        assertTrue(!out.exists())
    }
}
