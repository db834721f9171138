/*
 * Turns delivered push items into Android notifications and keeps a persisted map of what is on
 * screen in PushStore, keyed by item key and holding channel, title, body and time. post filters
 * items for the foreground, decides whether each may sound, records each in the map and posts its
 * own entry for most channels; then it trims the map, saves it and redraws the group summaries
 * from it. reconcile and cancelKey remove entries, save the map and redraw the summaries, while
 * cancelAll cancels the summaries directly and empties the map. Ids come from idFor, so a key
 * always maps to the same entry and can later be replaced or canceled.
 */
package co.lorrenor.app.feature.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import co.lorrenor.app.MainActivity
import co.lorrenor.app.R
import org.json.JSONObject

/**
 * Posts, groups and cancels push notifications and keeps the set of shown
 * entries in [PushStore].
 */
class PushPoster(private val ctx: Context, private val store: PushStore) {

    /**
     * Shared by every method for notify and cancel calls; ids passed to it come from idFor or the
     * fixed summary constants.
     */
    private val nm = NotificationManagerCompat.from(ctx)

    /** In the foreground only security items and DMs outside the open
     *  thread are shown. */
    fun allowedInForeground(item: PushItem, openThread: Int): Boolean =
        if (item.channel == "fp_dm") item.target.thread_id == 0 ||
            item.target.thread_id != openThread
        else item.channel == "fp_security"

    /**
     * Post notifications for newly-delivered items and remember them.
     * Alert policy: social/titles/news do not alert during quiet hours; a
     * DM conversation alerts at most once per 30s; other channels alert as
     * the item says.
     *
     * @param openThread the thread currently open in the app, or 0 — in the
     *  foreground a DM in it presents no notification.
     */
    fun post(items: List<PushItem>, foreground: Boolean, openThread: Int) {
        // Channels are ensured before any notify so that posting to a channel id that does not
        // exist yet is not attempted.
        PushChannels.ensure(ctx)
        // Works on a mutable copy of the stored map and writes it back once at the end, after
        // trimming.
        val shown = store.shown().toMutableMap()
        val now = System.currentTimeMillis()
        val quiet = store.isQuiet(now)
        val summaryChannels = mutableSetOf<String>()
        for (item in items) {
            // Items without a key are dropped entirely: they would have no stable id and no entry
            // in the map.
            if (item.key.isBlank()) continue
            if (foreground && !allowedInForeground(item, openThread)) continue
            // Only these three channels lose their alert during quiet hours; DMs, security and the
            // rest keep whatever item.alert says.
            val throttled = item.channel == "fp_social" ||
                item.channel == "fp_titles" || item.channel == "fp_news"
            var alert = item.alert && !(quiet && throttled)
            if (item.channel == "fp_dm") {
                // The window runs from the last DM that actually alerted, because markAlert is
                // only called when alert stays true. Example: alert at 0s, next DM at 20s is
                // silent, one at 35s alerts again and restarts the window.
                if (now - store.lastAlert(item.key) < DM_QUIET_MS) alert = false
                if (alert) store.markAlert(item.key, now)
            }
            // The entry is recorded before posting, so it stays in the map even when notify below
            // throws or the channel is news.
            shown[item.key] = meta(item)
            // News items get no notification of their own; they appear only through the rolling
            // NEWS_ID entry drawn in drawSummaries.
            if (item.channel == "fp_news") continue // news is digest-only
            val digestable = item.channel == "fp_social" || item.channel == "fp_titles"
            // For social and titles the child is posted silent and the sound moves to the group
            // summary, which drawSummaries makes audible only for channels collected here.
            if (digestable && alert) summaryChannels.add(item.channel)
            try {
                // A failure to post one item is ignored so the remaining items are still handled
                // and the map is still saved.
                nm.notify(idFor(item.key), build(item, alert && !digestable))
            } catch (e: Throwable) {}
        }
        // Trimming runs before saving so the stored map never exceeds the caps, and it cancels the
        // notifications it evicts.
        trim(shown)
        store.saveShown(shown)
        drawSummaries(shown, summaryChannels, quiet)
    }

    /** Cancel shown entries the server no longer returns in the inbox. */
    fun reconcile(active: Set<String>) {
        val shown = store.shown().toMutableMap()
        // Any shown key missing from active is stale; an empty active set therefore cancels
        // everything shown.
        val stale = shown.keys.filter { it !in active }
        if (stale.isEmpty()) return
        for (key in stale) {
            nm.cancel(idFor(key))
            shown.remove(key)
        }
        store.saveShown(shown)
        // Summaries are redrawn with an empty sound set, so every redrawn summary is silent.
        drawSummaries(shown, emptySet(), true)
    }

    fun cancelKey(key: String) {
        val shown = store.shown().toMutableMap()
        // The cancel happens even when the key is not in the map; the save and redraw only follow
        // if an entry was removed.
        nm.cancel(idFor(key))
        if (shown.remove(key) != null) {
            store.saveShown(shown)
            drawSummaries(shown, emptySet(), true)
        }
    }

    /** Replaces the conversation's entry with a silent failure notice that
     *  carries no message content. */
    fun replyFailed(key: String, thread: Int) {
        try {
            // Posting under the conversation's own id replaces its entry in place; the shown map
            // is left unchanged, so the key still counts toward the DM summary.
            nm.notify(idFor(key), NotificationCompat.Builder(ctx, "fp_dm")
                .setSmallIcon(R.drawable.ic_stat_lorrenor)
                .setColor(BRAND)
                .setContentTitle("پیام فرستاده نشد")
                .setContentText("برای فرستادن دوباره، گفتگو را باز کنید.")
                .setSilent(true)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(directIntent())
                .build())
        } catch (e: Throwable) {}
    }

    fun cancelAll() {
        for (key in store.shown().keys) {
            nm.cancel(idFor(key))
        }
        // The four fixed ids lie below the 300_000 floor of idFor, so they must be canceled
        // separately from the per-key entries.
        for (id in listOf(DM_SUMMARY, SOCIAL_SUMMARY, TITLES_SUMMARY, NEWS_ID)) {
            nm.cancel(id)
        }
        store.saveShown(emptyMap())
    }

    // ---------- builders ----------

    private fun build(item: PushItem, sound: Boolean): Notification {
        val id = idFor(item.key)
        // The builder takes its channel id from PushChannels.spec, while the public version below
        // uses item.channel as given.
        val b = NotificationCompat.Builder(ctx, PushChannels.spec(item.channel).id)
            .setSmallIcon(R.drawable.ic_stat_lorrenor)
            .setColor(BRAND)
            .setContentTitle(item.title)
            .setContentText(item.body)
            .setWhen(if (item.at > 0) item.at else System.currentTimeMillis())
            .setShowWhen(true)
            .setAutoCancel(true)
            .setSilent(!sound)
            .setContentIntent(openIntent(item, id))
            .setCategory(category(item))

        // Private items show only a generic public version on the lock screen.
        if (item.`private`) {
            // With private visibility the lock screen shows the public version built here instead
            // of the title and body.
            b.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            b.setPublicVersion(NotificationCompat.Builder(ctx, item.channel)
                .setSmallIcon(R.drawable.ic_stat_lorrenor)
                .setColor(BRAND)
                .setContentTitle(item.public_title.ifBlank { "فیلم\u200cپارتی" })
                .setContentText("برای دیدن، قفل گوشی را باز کنید")
                .build())
        }
        if (item.timeout_min > 0) {
            // Multiplying by a Long literal keeps the millisecond value from overflowing Int; 15
            // minutes becomes 900_000 ms.
            b.setTimeoutAfter(item.timeout_min * 60_000L)
        }

        if (item.kind == "conversation") {
            // Conversation items get messaging style and reply actions; every other kind shows its
            // body as expandable big text.
            conversation(b, item, id)
        } else {
            b.setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
        }

        // DM children carry the sound and their summary stays silent; for social and titles the
        // summary carries it, and setOnlyAlertOnce keeps a replaced child from alerting again.
        when (item.channel) {
            "fp_dm" -> b.setGroup(GROUP_DM).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            "fp_social" -> b.setGroup(GROUP_SOCIAL).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY).setOnlyAlertOnce(true)
            "fp_titles" -> b.setGroup(GROUP_TITLES).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY).setOnlyAlertOnce(true)
        }
        return b.build()
    }

    private fun conversation(b: NotificationCompat.Builder, item: PushItem, id: Int) {
        // The user is the style's own person, so every line added below is attributed to the peer.
        val me = Person.Builder().setName("شما").setKey("me").build()
        // The peer is keyed by user id, so separate posts for the same user resolve to the same
        // person.
        val peer = Person.Builder().setName(item.title)
            .setKey("u" + item.target.user_id).build()
        val style = NotificationCompat.MessagingStyle(me)
        // Without a message list the item's title and body stand in as a single line; a line
        // without its own time takes the item's time.
        val lines = item.messages.ifEmpty { listOf(PushLine(item.title, item.body, item.at)) }
        for (m in lines) style.addMessage(m.text, if (m.at > 0) m.at else item.at, peer)
        b.setStyle(style)
        if (item.unread > 1) b.setNumber(item.unread)

        val threadId = item.target.thread_id
        // Reply and mark-read actions need a thread, so conversations without a positive thread id
        // get no actions.
        if (threadId <= 0) return
        val input = RemoteInput.Builder("fp_reply").setLabel("پاسخ…").build()
        // The reply intent must be mutable on API 31 and up so the system can add the typed
        // RemoteInput text to it; the read intent below stays immutable.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        // Because idFor always returns multiples of 4, id + 1 and id + 2 never equal another key's
        // id. Example: id 300020 uses 300021 for reply and 300022 for read.
        val reply = PendingIntent.getBroadcast(ctx, id + 1,
            Intent(ctx, PushActionReceiver::class.java)
                .setAction("co.lorrenor.app.push.REPLY")
                .putExtra("key", item.key)
                .putExtra("thread", threadId),
            flags)
        val read = PendingIntent.getBroadcast(ctx, id + 2,
            Intent(ctx, PushActionReceiver::class.java)
                .setAction("co.lorrenor.app.push.READ")
                .putExtra("key", item.key)
                .putExtra("thread", threadId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        b.addAction(NotificationCompat.Action.Builder(0, "پاسخ", reply)
            .addRemoteInput(input)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .setAllowGeneratedReplies(true)
            .build())
        b.addAction(NotificationCompat.Action.Builder(0, "خوانده شد", read)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build())
    }

    /**
     * Unlisted channels, news included, fall back to the promo category.
     */
    private fun category(item: PushItem): String = when (item.channel) {
        "fp_dm" -> NotificationCompat.CATEGORY_MESSAGE
        "fp_security" -> NotificationCompat.CATEGORY_ERROR
        "fp_account" -> NotificationCompat.CATEGORY_STATUS
        "fp_social", "fp_party" -> NotificationCompat.CATEGORY_SOCIAL
        "fp_titles" -> NotificationCompat.CATEGORY_RECOMMENDATION
        else -> NotificationCompat.CATEGORY_PROMO
    }

    /**
     * The action string includes the key so the pending intents of different items stay distinct,
     * and FLAG_UPDATE_CURRENT refreshes the extras when one key is posted again.
     */
    private fun openIntent(item: PushItem, requestCode: Int): PendingIntent {
        val t = item.target
        val i = Intent(ctx, MainActivity::class.java)
            .setAction("co.lorrenor.app.PUSH_OPEN." + item.key)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("fp_push_open", item.key)
            .putExtra("fp_push_kind", t.kind)
            .putExtra("fp_push_username", t.username)
            .putExtra("fp_push_slug", t.slug)
            .putExtra("fp_push_code", t.code)
            .putExtra("fp_push_requests", t.requests)
            .putExtra("fp_push_ticket", t.ticket_id)
            .putExtra("fp_push_url", t.url)
            .putExtra("fp_push_thread", t.thread_id)
            .putExtra("fp_push_user", t.user_id)
        // MainActivity reads the target fields from these extras; this request code is the
        // notification's own id.
        return PendingIntent.getActivity(ctx, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // ---------- grouping ----------

    /** Entries of one channel, oldest first. */
    private fun drawSummariesOf(shown: Map<String, JSONObject>, channel: String): List<Map.Entry<String, JSONObject>> =
        shown.entries.filter { it.value.optString("channel") == channel }.sortedBy { it.value.optLong("at") }

    /**
     * Every channel is rebuilt from the map alone, so this can run after any change and leaves
     * summaries matching what is stored.
     */
    private fun drawSummaries(shown: Map<String, JSONObject>, soundIn: Set<String>, quiet: Boolean) {
        // ---- social & titles: group summary ----
        for ((channel, group, summaryId) in listOf(
            Triple("fp_social", GROUP_SOCIAL, SOCIAL_SUMMARY),
            Triple("fp_titles", GROUP_TITLES, TITLES_SUMMARY),
        )) {
            // The list is sorted oldest first by "at", so last() is the newest entry and
            // takeLast(5) the five newest.
            val mine = drawSummariesOf(shown, channel)
            if (mine.isEmpty()) {
                // With no entries left in this channel its summary is removed rather than drawn
                // with a count of zero.
                nm.cancel(summaryId)
                continue
            }
            val word = if (channel == "fp_social") " اعلان تازه از دوستان" else " خبر تازه\u0654 فیلم و سریال"
            // The count uses faNum digits. Example: seven social entries give faNum(7) followed by
            // the social wording, and the lines show entries seven to three, newest first.
            val title = faNum(mine.size) + word
            val inbox = NotificationCompat.InboxStyle().setBigContentTitle(title)
            for (e in mine.takeLast(5).reversed()) {
                inbox.addLine(e.value.optString("title"))
            }
            val s = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_lorrenor)
                .setColor(BRAND)
                .setContentTitle(title)
                .setContentText(mine.last().value.optString("title"))
                .setStyle(inbox)
                .setGroup(group)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setAutoCancel(true)
                .setSilent(channel !in soundIn)
                .setContentIntent(bellIntent(summaryId))
                .build()
            // The summary is audible only when post marked this channel in soundIn; redraws from
            // reconcile or cancelKey pass an empty set.
            try { nm.notify(summaryId, s) } catch (e: Throwable) {}
        }

        // ---- DMs: summary only at 2+ separate notifications ----
        val dms = drawSummariesOf(shown, "fp_dm")
        // One conversation stands alone, so a summary is drawn only from two DM entries up and is
        // removed below that.
        if (dms.size < 2) {
            nm.cancel(DM_SUMMARY)
        } else {
            try {
                val inbox = NotificationCompat.InboxStyle()
                for (e in dms.takeLast(5).reversed()) {
                    inbox.addLine(e.value.optString("title"))
                }
                val s = NotificationCompat.Builder(ctx, "fp_dm")
                    .setSmallIcon(R.drawable.ic_stat_lorrenor)
                    .setColor(BRAND)
                    .setContentTitle(faNum(dms.size) + " گفتگو با پیام تازه")
                    .setStyle(inbox)
                    .setGroup(GROUP_DM)
                    .setGroupSummary(true)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setSilent(true)
                    .setAutoCancel(true)
                    .setContentIntent(directIntent())
                    .build()
                // Kept silent with children-alert behaviour so the summary never adds a second
                // sound to the DM that caused it.
                nm.notify(DM_SUMMARY, s)
            } catch (e: Throwable) {}
        }

        // ---- news: one rolling entry ----
        val news = drawSummariesOf(shown, "fp_news")
        // News has no child notifications, so an empty list clears the one rolling entry.
        if (news.isEmpty()) {
            nm.cancel(NEWS_ID)
        } else {
            try {
                val latest = news.last().value
                // A single announcement shows its own title and body; two or more show a count
                // title, the newest title as text and up to five titles.
                val title = if (news.size == 1) latest.optString("title")
                    else faNum(news.size) + " اطلاعیه\u0654 تازه"
                val style: NotificationCompat.Style = if (news.size == 1) {
                    NotificationCompat.BigTextStyle().bigText(latest.optString("body"))
                } else {
                    val i = NotificationCompat.InboxStyle()
                    for (e in news.takeLast(5).reversed()) {
                        i.addLine(e.value.optString("title"))
                    }
                    i
                }
                val s = NotificationCompat.Builder(ctx, "fp_news")
                    .setSmallIcon(R.drawable.ic_stat_lorrenor)
                    .setColor(BRAND)
                    .setContentTitle(title)
                    .setContentText(if (news.size == 1) latest.optString("body") else latest.optString("title"))
                    .setStyle(style)
                    .setSilent(true)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_PROMO)
                    .setContentIntent(bellIntent(NEWS_ID))
                    .build()
                // Always silent: news never sounds, whatever the item or quiet hours say.
                nm.notify(NEWS_ID, s)
            } catch (e: Throwable) {}
        }
    }

    /** Summary taps open the in-app bell list. */
    private fun bellIntent(requestCode: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .setAction("co.lorrenor.app.PUSH_BELL")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("fp_push_open", "bell").putExtra("fp_push_kind", "bell")
        // The summary id doubles as the request code, so the social, titles and news bell intents
        // stay separate.
        return PendingIntent.getActivity(ctx, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun directIntent(): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .setAction("co.lorrenor.app.PUSH_DIRECT")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("fp_push_open", "direct").putExtra("fp_push_kind", "direct")
        // Uses DM_SUMMARY as request code; the DM summary and the reply-failure notice share this
        // one pending intent.
        return PendingIntent.getActivity(ctx, DM_SUMMARY, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Keep the shown set bounded: per-channel caps for social, titles and
     *  news first, then only the newest MAX_SHOWN entries overall. */
    private fun trim(shown: MutableMap<String, JSONObject>) {
        // dropLast(keep) leaves the newest keep entries per channel. Example: 11 news entries
        // sorted oldest first lose the oldest one.
        for ((ch, keep) in listOf("fp_social" to 8, "fp_titles" to 8, "fp_news" to 10)) {
            val mine = shown.entries.filter { it.value.optString("channel") == ch }
                .sortedBy { it.value.optLong("at") }
            for (e in mine.dropLast(keep)) {
                nm.cancel(idFor(e.key))
                shown.remove(e.key)
            }
        }
        // After the channel caps, the overall cap keeps the newest MAX_SHOWN entries across all
        // channels, oldest evicted first.
        val oldest = shown.entries.sortedBy { it.value.optLong("at") }.dropLast(MAX_SHOWN)
        for (e in oldest) {
            nm.cancel(idFor(e.key))
            shown.remove(e.key)
        }
    }

    /**
     * Time falls back to now so every stored entry has a nonzero "at" for sorting and trimming.
     */
    private fun meta(item: PushItem): JSONObject = JSONObject()
        .put("channel", item.channel)
        .put("title", item.title)
        .put("body", item.body)
        .put("at", if (item.at > 0) item.at else System.currentTimeMillis())

    /**
     * Fixed ids sit below the lowest idFor result, 300_000, so summaries never collide with
     * per-key entries.
     */
    companion object {
        const val DM_SUMMARY = 200010
        const val SOCIAL_SUMMARY = 200011
        const val TITLES_SUMMARY = 200012
        const val NEWS_ID = 200013
        const val GROUP_DM = "fp_group_dm"
        const val GROUP_SOCIAL = "fp_group_social"
        const val GROUP_TITLES = "fp_group_titles"
        private const val BRAND = -1295738
        private const val MAX_SHOWN = 36
        /** One conversation may not sound more than once per 30s. */
        private const val DM_QUIET_MS = 30_000L

        // Indexed by digit value; faNum uses it to replace ASCII digits.
        private val faDigits = charArrayOf('\u06f0', '\u06f1', '\u06f2', '\u06f3', '\u06f4', '\u06f5', '\u06f6', '\u06f7', '\u06f8', '\u06f9')

        /** Stable per-key notification id derived from `String.hashCode`. */
        fun idFor(key: String): Int =
            (key.hashCode() and 0x7fffffff) % 10_000_000 * 4 + 300_000

        // Each ASCII digit d becomes faDigits[d] and other characters such as a minus sign pass
        // through. Example: 12 becomes faDigits[1] followed by faDigits[2].
        fun faNum(n: Int): String = n.toString().map { c ->
            if (c in '0'..'9') faDigits[c - '0'] else c
        }.joinToString("")
    }
}
