/*
 * Suspends while the preferences store saves the given direct style.
 */
package co.lorrenor.app.feature.direct

internal suspend fun saveDirectStyle(prefs: DirectPrefsStore, next: DirectStyle) = prefs.save(next)
