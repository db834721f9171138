/*
 * Lists the four pages the direct settings can show, Main first.
 */
package co.lorrenor.app.feature.direct

enum class DirectSettingsPage { Main, Appearance, TextSize, Blocked }
