package co.lorrenor.app.feature.push

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import kotlin.ranges.coerceIn
import org.json.JSONObject

/**
 * Tiny persistence for the background notifier — its own prefs file so it survives the process
 * dying. Holds the sync cursor, the account it belongs to, the already-shown map, per-key alert
 * stamps, and the quiet-hours settings.
 */
class PushStore(ctx: Context) {
    /**
     * The application context keeps the store from holding on to an Activity.
     */
    private val p = ctx.applicationContext.getSharedPreferences("fp_push", Context.MODE_PRIVATE)

    /** Opaque sync cursor. */
    var cursor: String?
        get() = p.getString("cursor", null)
        set(v) = p.edit().putString("cursor", v).apply()

    /** The account the stored state belongs to. 0 = none yet. */
    var account: Int
        get() = p.getInt("account", 0)
        set(v) = p.edit().putInt("account", v).apply()

    /** Last completed sync's epoch-ms. */
    var lastSyncAt: Long
        get() = p.getLong("last_sync", 0L)
        set(v) = p.edit().putLong("last_sync", v).apply()

    /** Whether quiet hours apply. ON by default. */
    var quietEnabled: Boolean
        get() = p.getBoolean("quiet_on", true)
        set(v) = p.edit().putBoolean("quiet_on", v).apply()

    /** Quiet-hours window [start, end) in local 0–23. Default 11pm–8am. The wrapping branch in
     *  [isQuiet] handles the default's wrap past midnight. */
    var quietStart: Int
        get() = p.getInt("quiet_start", 23)
        set(v) = p.edit().putInt("quiet_start", v.coerceIn(0, 23)).apply()
    /**
     * Setters clamp to 0–23; getters return whatever was stored.
     */
    var quietEnd: Int
        get() = p.getInt("quiet_end", 8)
        set(v) = p.edit().putInt("quiet_end", v.coerceIn(0, 23)).apply()

    /** How many times the permission has been asked for; [PushPermission.mayAsk] stops at two. */
    var asks: Int
        get() = p.getInt("asks", 0)
        set(v) = p.edit().putInt("asks", v).apply()

    // --- already-shown map (persisted JSON) ---

    fun shown(): Map<String, JSONObject> {
        // Corrupt JSON yields an empty map, the same as nothing stored.
        val raw = p.getString("shown", null) ?: return emptyMap()
        return runCatching {
            val root = JSONObject(raw)
            val out = mutableMapOf<String, JSONObject>()
            for (k in root.keys()) out[k] = root.getJSONObject(k)
            out
        }.getOrDefault(emptyMap())
    }

    fun saveShown(map: Map<String, JSONObject>) {
        val root = JSONObject()
        // Writes the whole map, so keys absent from map are dropped.
        for ((k, v) in map) root.put(k, v)
        p.edit().putString("shown", root.toString()).apply()
    }

    // --- per-key alert stamps ---

    fun lastAlert(key: String): Long = p.getLong("alert_$key", 0L)
    /**
     * Each key gets its own "alert_<key>" entry, removed only by reset.
     */
    fun markAlert(key: String, at: Long) = p.edit().putLong("alert_$key", at).apply()

    // --- quiet hours ---

    fun isQuiet(now: Long = System.currentTimeMillis()): Boolean {
        if (!quietEnabled) return false
        // Hour in the device's default time zone.
        val h = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
        val s = quietStart; val e = quietEnd
        // Equal start and end means no quiet window, not a whole day.
        if (s == e) return false
        // With 23 and 8, hours 23 and 0–7 are quiet and 8 is not. With 1 and 6, hours 1–5 are
        // quiet.
        return if (s < e) h in s until e else h >= s || h < e     // wraps past midnight
    }

    /** Clear all stored state for a new active account, keeping the quiet-hours settings and the
     *  "asks" count. */
    fun reset(account: Int) {
        // Read these before clearing, since afterwards the getters would return defaults.
        val quiet = quietEnabled; val qs = quietStart; val qe = quietEnd; val askCount = asks
        p.edit().clear().apply()
        this.account = account
        // Each setter applies its own edit after the clear, so the kept values survive it.
        quietEnabled = quiet; quietStart = qs; quietEnd = qe; this.asks = askCount
    }
}
