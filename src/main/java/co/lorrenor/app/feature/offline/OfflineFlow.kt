package co.lorrenor.app.feature.offline

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.OfflineOptions
import co.lorrenor.app.data.OfflineVariant
import co.lorrenor.app.feature.player.PlayerQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The single path every caller goes through to start a download: it fetches the options,
 * reveals an already-saved unit instead of duplicating it, lets the user pick a variant when
 * needed and checks free space before handing the job to [OfflineEngine].
 */
@Stable
class OfflineFlow(
    private val engineProvider: () -> OfflineEngine,
    private val scope: CoroutineScope,
    private val isLoggedIn: () -> Boolean,
    private val onLogin: () -> Unit,
    private val toast: (String) -> Unit,
    private val askNotifications: () -> Unit,
) {
    val engine: OfflineEngine get() = engineProvider()
    /** Key of the unit currently fetching its options. */
    var preparing by mutableStateOf<String?>(null); private set
    var picking by mutableStateOf<Picking?>(null)
    /** Id of an already-saved item whose sheet should be shown. */
    var managing by mutableStateOf<String?>(null)
    /** Message for a download that needs a subscription or download access. */
    var upgrade by mutableStateOf<String?>(null)

    fun keyOf(slug: String, s: Int, e: Int) = "$slug/$s/$e"

    /**
     * An already-saved unit is revealed, not downloaded again. With [fullDub] the dubbed
     * version is requested alongside the original one.
     */
    fun tap(meta: SavedTitle, fullDub: Boolean = false, preferDub: Boolean = false) {
        if (!isLoggedIn()) { onLogin(); return }
        engine.items.value.unitCopy(meta.slug, meta.season, meta.episode, preferDub)?.let {
            managing = it.title.id; return
        }
        val key = keyOf(meta.slug, meta.season, meta.episode)
        // Repeated taps on the unit being fetched are ignored.
        if (preparing == key) return
        preparing = key
        scope.launch {
            // The dubbed options are requested in parallel with the original ones.
            val dubbed = if (fullDub) async { engine.options(meta.slug, meta.season, meta.episode, "dubbed") } else null
            when (val r = engine.options(meta.slug, meta.season, meta.episode)) {
                is ApiResult.Success -> chooseWay(meta, r.data, (dubbed?.await() as? ApiResult.Success)?.data?.takeIf { d -> d.version == "dubbed" }, preferDub)
                is ApiResult.Failure -> {
                    val d = (dubbed?.await() as? ApiResult.Success)?.data?.takeIf { it.version == "dubbed" }
                    when {
                        // The original failed but a dubbed version exists: download that one.
                        d != null -> choose(meta.copy(dub = true), d)
                        // These codes show the upgrade message instead of a toast.
                        r.code == "DOWNLOAD_REQUIRED" || r.code == "SUBSCRIPTION_REQUIRED" -> upgrade = r.message
                        else -> toast(r.message)
                    }
                }
            }
            preparing = null
        }
    }

    /** Variants this device can decode (unmeasured ones are kept), highest first. */
    private fun decodable(o: OfflineOptions): List<OfflineVariant> =
        o.variants
            .filter { v -> !v.measured || PlayerQuality.deviceCanDecode(v.asVariant()) }
            .sortedByDescending { it.height }

    /**
     * With both an original and a dubbed version the picker shows one tab per version;
     * with only one usable version that one is chosen directly.
     */
    private fun chooseWay(meta: SavedTitle, orig: OfflineOptions, dubbed: OfflineOptions?, preferDub: Boolean) {
        // The asset id is known only from the options, so an already-saved copy is checked again
        // here.
        engine.item(SavedTitle.idFor(orig.asset_id))?.let { managing = it.title.id; return }
        val hasAudio = orig.audio.isNotEmpty()
        val dub = dubbed?.let { PickTab(true, "دوبله", it, decodable(it), false) }
            // Without a separate dubbed version, extra audio tracks of the original serve as the dub.
            ?: orig.audio.takeIf { it.isNotEmpty() }
                ?.let { PickTab(true, "دوبله", orig, decodable(orig), false) }
        // Without a usable dub there is nothing to choose between, so the original goes straight
        // to the quality choice.
        if (dub == null || dub.choices.isEmpty()) { choose(meta, orig); return }
        val orig2 = orig.subtitles.isNotEmpty()
        val label = if (orig2) "زیرنویس" else "زبان اصلی"
        // When the original carries dub audio, its tab strips it.
        val tab = PickTab(false, label, orig, decodable(orig).map { if (hasAudio) it.withoutDub() else it }, hasAudio)
            .takeIf { it.choices.isNotEmpty() }
        // No decodable original variant is left, so the dub version is used directly and marked as
        // dub.
        if (tab == null) { choose(meta.copy(dub = true), dub.options); return }
        // Index 1 is the dub tab because the list is built as original, then dub.
        picking = Picking(meta, listOf(tab, dub), if (preferDub) 1 else 0)
    }

    /** Picks a variant from the quality setting; without a known setting the user is asked. */
    private fun choose(meta: SavedTitle, o: OfflineOptions) {
        engine.item(SavedTitle.idFor(o.asset_id))?.let { managing = it.title.id; return }
        val vs = decodable(o)
        if (vs.isEmpty()) { toast("این عنوان روی این گوشی قابل پخش نیست."); return }
        val pref = when (engine.settings.quality) {
            "high" -> vs.first()
            "mid" -> vs.minByOrNull { v -> abs(v.height - 720) }
            "low" -> vs.last()
            else -> null
        }
        // Without a quality setting the user picks from a single unnamed tab.
        if (pref != null) begin(meta, o, pref) else picking = Picking(meta, o, vs)
    }

    fun begin(p: Picking, v: OfflineVariant) {
        val t = p.current
        // Dub flags come from the tab only when there are several tabs, so a single-tab picker
        // keeps flags already set on meta, such as dub = true.
        begin(if (p.tabs.size > 1) p.meta.copy(dub = t.dub, noDub = t.noDub) else p.meta, t.options, v)
    }

    /**
     * Checks free space before starting: the size plus a margin of 1% for an exact size or 5%
     * for an estimate, plus 300 MiB of headroom.
     */
    fun begin(meta: SavedTitle, o: OfflineOptions, v: OfflineVariant) {
        // The picker closes even when the space check then stops the download.
        picking = null
        // Worked example: an estimated 1,000 MiB variant needs 1,000 × 1.05 + 300 = 1,350 MiB
        // free; an exact one needs 1,310 MiB.
        val need = v.sizeBytes * (if (v.sizeIsExact) 1.01 else 1.05) + 300 * 1024 * 1024
        val free = engine.freeBytes()
        // The space check is skipped when the size is unknown (0) or free space reads below 1, so
        // the download starts anyway.
        if (v.sizeBytes > 0 && free >= 1 && free < need.toLong()) {
            toast("فضای کافی روی گوشی نیست: ${sizeText(need.toLong())} لازم است و ${sizeText(free)} آزاد است.")
            return
        }
        askNotifications()
        engine.start(meta, v, o)
        toast("دانلود شروع شد؛ پیشرفتش را در «دانلودها» ببین.")
    }
    /** One tab of the picker sheet with its own options and variants. */
    class PickTab(val dub: Boolean, val label: String, val options: OfflineOptions, val choices: List<OfflineVariant>, val noDub: Boolean)

    /**
     * State of the download picker sheet. [tab] is the selected tab, starting at [initial]
     * clamped to the available tabs.
     */
    class Picking(val meta: SavedTitle, val tabs: List<PickTab>, initial: Int = 0) {
        constructor(meta: SavedTitle, options: OfflineOptions, choices: List<OfflineVariant>) :
            this(meta, listOf(PickTab(false, "", options, choices, false)))
        /**
         * Tabs must not be empty: with no tabs the range 0..-1 is empty and coerceIn throws.
         */
        var tab by mutableIntStateOf(initial.coerceIn(0, tabs.lastIndex))
        val current: PickTab get() = tabs[tab]
        val options: OfflineOptions get() = current.options
        val choices: List<OfflineVariant> get() = current.choices
    }
}
