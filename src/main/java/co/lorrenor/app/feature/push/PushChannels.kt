/*
 * Keeps the app's notification channels and channel groups as a fixed table, registers them with
 * the system, reports each channel's live status and opens the matching system settings page. ALL
 * and GROUPS feed ensure, which creates the groups first and then the channels that refer to them.
 * spec looks up a table row by id. state ignores the table and reads the importance the system
 * currently holds, which the user may have changed. openSettings picks the most specific settings
 * screen the OS version offers.
 */
package co.lorrenor.app.feature.push

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

/**
 * Android 8+ notification categories, grouped so the user can tune or
 * disable them in the system settings sheet we open for them.
 *
 * DM, party and security ship at HIGH importance; social, titles and
 * account at DEFAULT; news at LOW.
 */
object PushChannels {
    const val DM = "fp_dm"
    const val PARTY = "fp_party"
    const val SOCIAL = "fp_social"
    const val TITLES = "fp_titles"
    const val SECURITY = "fp_security"
    const val ACCOUNT = "fp_account"
    const val NEWS = "fp_news"

    // Channel groups.
    private const val G_TALK = "fp_g_talk"
    private const val G_TITLES = "fp_g_titles"
    private const val G_ACCOUNT = "fp_g_account"
    private const val G_NEWS = "fp_g_news"

    /**
     * One row per channel; group must be one of the ids listed in GROUPS so the channel lands
     * under a created group.
     */
    class Spec(
        val id: String,
        val name: String,
        val description: String,
        val importance: Int,
        val group: String,
        val badge: Boolean,
    )

    /**
     * Once a channel exists, the system keeps the user's importance setting, so editing importance
     * here reaches only fresh installs or new ids.
     */
    val ALL: List<Spec> = listOf(
        Spec(
            DM, "پیام‌های مستقیم",
            "پیام‌های تازهٔ گفتگوها و درخواست‌های پیام",
            NotificationManager.IMPORTANCE_HIGH, G_TALK, badge = true,
        ),
        Spec(
            PARTY, "تماشای گروهی",
            "دعوت به اتاق تماشا و درخواست تماشای با هم",
            NotificationManager.IMPORTANCE_HIGH, G_TALK, badge = true,
        ),
        Spec(
            SOCIAL, "دنبال‌کنندگان و واکنش‌ها",
            "دنبال‌کردن، درخواست دنبال‌کردن، واکنش‌ها و پیشنهاد فیلم از دوستان",
            NotificationManager.IMPORTANCE_DEFAULT, G_TALK, badge = true,
        ),
        Spec(
            TITLES, "قسمت‌های تازه و درخواست‌ها",
            "قسمت تازهٔ سریال‌هایی که دنبال می‌کنید و فیلم‌هایی که خواسته بودید",
            NotificationManager.IMPORTANCE_DEFAULT, G_TITLES, badge = true,
        ),
        Spec(
            SECURITY, "امنیت حساب",
            "ورود تازه به حساب و تغییر رمز",
            NotificationManager.IMPORTANCE_HIGH, G_ACCOUNT, badge = true,
        ),
        Spec(
            ACCOUNT, "اشتراک، پرداخت و پشتیبانی",
            "پرداخت‌ها، اشتراک و هدیه‌ها، پاسخ پشتیبانی",
            NotificationManager.IMPORTANCE_DEFAULT, G_ACCOUNT, badge = true,
        ),
        Spec(
            NEWS, "اطلاعیه‌ها",
            "اطلاعیه‌ها و هدیه‌های همگانی — همیشه بی‌صدا",
            NotificationManager.IMPORTANCE_LOW, G_NEWS, badge = false,
        ),
    )

    /**
     * Pairs of group id and user-visible group name, registered by ensure before any channel.
     */
    private val GROUPS: List<Pair<String, String>> = listOf(
        G_TALK to "گفتگو و دوستان",
        G_TITLES to "فیلم و سریال",
        G_ACCOUNT to "حساب و پرداخت",
        G_NEWS to "اطلاع‌رسانی",
    )

    /** Unknown ids fall back to the last spec. */
    fun spec(id: String): Spec = ALL.firstOrNull { it.id == id } ?: ALL.last()

    /** Creates the groups and channels; does nothing below Android 8. */
    fun ensure(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Groups go in before channels so each channel's group id already exists when it is
        // attached.
        nm.createNotificationChannelGroups(GROUPS.map { (id, name) ->
            NotificationChannelGroup(id, name)
        })
        nm.createNotificationChannels(ALL.map { spec ->
            NotificationChannel(spec.id, spec.name, spec.importance).apply {
                description = spec.description
                group = spec.group
                setShowBadge(spec.badge)
                // Vibrate only at default importance and above.
                if (spec.importance >= NotificationManager.IMPORTANCE_DEFAULT) {
                    // With LOW at 2 and DEFAULT at 3, NEWS gets no explicit vibration, while DM at
                    // HIGH (4) does.
                    enableVibration(true)
                }
            }
        })
    }

    enum class State { On, Silent, Off }

    /**
     * Off when notifications, the channel or its group are blocked; Silent at
     * low importance or below; otherwise On.
     */
    fun state(ctx: Context, id: String): State {
        // An app-wide block wins over every channel setting; below Android 8 there are no
        // channels, so enabled means On.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return State.Off
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return State.On
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return State.On
        // A channel that has not been created yet reports On rather than Off.
        val ch = nm.getNotificationChannel(id) ?: return State.On
        // Group blocking is one switch above the channel -- check both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Group blocking is only read from Android 9 up, so on 8.x a blocked group is not
            // detected here.
            val group = ch.group?.let(nm::getNotificationChannelGroup)
            if (group?.isBlocked == true) return State.Off
        }
        return when {
            // NONE (0) is the user's off switch; MIN and LOW count as Silent, so NEWS reads Silent
            // unless the user raises it.
            ch.importance == NotificationManager.IMPORTANCE_NONE -> State.Off
            ch.importance <= NotificationManager.IMPORTANCE_LOW -> State.Silent
            else -> State.On
        }
    }

    fun openSettings(ctx: Context, id: String? = null) {
        val intent = when {
            // Prefer the channel page when an id is given.
            id != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, id)
            // Without an id, this opens the app-wide notification page; below Android 8, the app
            // details page is opened through a package URI instead.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            else -> Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.packageName, null),
            )
        }
        // NEW_TASK lets a non-Activity context start the screen; runCatching drops any failure to
        // launch, so the call has no effect when no activity takes the intent.
        runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
