/*
 * Holds one choice's stored value, its display label and its hint text.
 */
package co.lorrenor.app.feature.direct

data class SelectOption(val value: String, val label: String, val hint: String)
