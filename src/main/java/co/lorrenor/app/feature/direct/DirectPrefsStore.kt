/*
 * Stores a DirectStyle in a Preferences DataStore and exposes it as a Flow. style rebuilds the
 * style whenever the stored data changes, and save writes every field in one edit. Keys ties each
 * field to its stored name and value type, so reading and writing always use the same keys.
 */
package co.lorrenor.app.feature.direct

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DirectPrefsStore(private val context: Context) {

    /**
     * Emits a new DirectStyle on each change to the stored data. Each missing key, for example
     * before the first save, takes its value from a default DirectStyle. Fields therefore fall
     * back one by one, not all together.
     */
    val style: Flow<DirectStyle> = context.directPrefs.data.map { prefs ->
        val d = DirectStyle()
        DirectStyle(
            mirrored = prefs[Keys.mirrored] ?: d.mirrored,
            mineHue = prefs[Keys.mineHue] ?: d.mineHue,
            mineSaturation = prefs[Keys.mineSat] ?: d.mineSaturation,
            mineLightness = prefs[Keys.mineLight] ?: d.mineLightness,
            theirHue = prefs[Keys.theirHue] ?: d.theirHue,
            theirSaturation = prefs[Keys.theirSat] ?: d.theirSaturation,
            theirLightness = prefs[Keys.theirLight] ?: d.theirLightness,
            bubbleOpacity = prefs[Keys.opacity] ?: d.bubbleOpacity,
            corner = prefs[Keys.corner] ?: d.corner,
            fontScale = prefs[Keys.fontScale] ?: d.fontScale
        )
    }

    suspend fun save(style: DirectStyle) {
        // edit applies all ten writes as one transaction, so collectors of style never see a
        // partly saved style.
        context.directPrefs.edit { prefs ->
            prefs[Keys.mirrored] = style.mirrored
            prefs[Keys.mineHue] = style.mineHue
            prefs[Keys.mineSat] = style.mineSaturation
            prefs[Keys.mineLight] = style.mineLightness
            prefs[Keys.theirHue] = style.theirHue
            prefs[Keys.theirSat] = style.theirSaturation
            prefs[Keys.theirLight] = style.theirLightness
            prefs[Keys.opacity] = style.bubbleOpacity
            prefs[Keys.corner] = style.corner
            prefs[Keys.fontScale] = style.fontScale
        }
    }

    /**
     * These strings are the stored names. Renaming one leaves the old value unread, and style then
     * returns the default for that field. opacity and corner use Int keys and mirrored uses a
     * Boolean key; the rest use Float keys to match their DirectStyle fields.
     */
    private object Keys {
        val mirrored = booleanPreferencesKey("mirrored")
        val mineHue = floatPreferencesKey("mine_hue")
        val mineSat = floatPreferencesKey("mine_sat")
        val mineLight = floatPreferencesKey("mine_light")
        val theirHue = floatPreferencesKey("their_hue")
        val theirSat = floatPreferencesKey("their_sat")
        val theirLight = floatPreferencesKey("their_light")
        val opacity = intPreferencesKey("bubble_opacity")
        val corner = intPreferencesKey("corner")
        val fontScale = floatPreferencesKey("font_scale")
    }
}
