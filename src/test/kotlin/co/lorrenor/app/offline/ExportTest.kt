package co.lorrenor.app.offline

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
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

/** Sending a saved title to the gallery: the cached TS remuxed into one MKV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ExportTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
        @AfterClass @JvmStatic fun down() = StandIn.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theGalleryTapWritesAnMkvWithVideoAudioAndSubtitleAndNotifies() {
        OfflineStandIn.network(validated = true)
        OfflineStandIn.subscriber()
        val id = OfflineStandIn.save("along-the-night")
        OfflineStandIn.until(what = "saved") { engine.item(id)?.done == true && engine.library.get(id)!!.subtitles.size == 2 }
        // Robolectric has no MediaStore provider, so the gallery target is a plain file.
        val out = File(app.cacheDir, "export.mkv")
        engine.exporter.target = { _, _ -> FileTarget(out) }

        compose.openAndSettle("downloads")
        compose.await("ready") { compose.shows("ذخیره در گالری") }
        compose.onNodeWithText("ذخیره در گالری").performClick()
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(OfflineExportService::class.java.name in started)
        compose.await("exported", seconds = 60) { engine.exporter.states.value[id] is ExportState.Done }
        compose.await("open chip") { compose.shows("باز کردن از گالری") }

        val mkv = out.readBytes()
        assertEquals(listOf(0x1A, 0x45, 0xDF, 0xA3), mkv.take(4).map { it.toInt() and 0xFF })
        val text = String(mkv, Charsets.ISO_8859_1)
        listOf("matroska", "V_MPEG4/ISO/AVC", "A_AAC", "S_TEXT/UTF8").forEach { assertTrue(it, it in text) }
        assertTrue(String(mkv, Charsets.UTF_8).contains("در امتداد شب · 1"))

        // The result notification opens the file.
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val note = shadowOf(nm).allNotifications.single { it.extras.getString("android.title") == "«در امتداد شب» در گالری ذخیره شد" }
        val open = shadowOf(note.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("video/x-matroska", open.type)
        assertEquals(out.path, open.data?.path)
    }
}
