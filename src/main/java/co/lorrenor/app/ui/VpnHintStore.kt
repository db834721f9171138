package co.lorrenor.app.ui

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.first

private class VpnHintStore(context: Context) {
    private val app: Context = context.applicationContext

    suspend fun dismissedRecently(now: Long = System.currentTimeMillis()): Boolean {
        // With no stored dismissal the hint is not hidden. Otherwise hintHiddenUntil decides from
        // the stored time and now.
        val t = app.vpnHintDataStore.data.first()[DismissedAt] ?: return false
        return hintHiddenUntil(t, now)
    }

    suspend fun dismiss(now: Long = System.currentTimeMillis()) {
        // Stores epoch milliseconds, overwriting any earlier dismissal.
        app.vpnHintDataStore.edit { it[DismissedAt] = now }
    }
}
