package co.lorrenor.app.designsystem.glass

/** Governor state: a format version, a strike count and the tier cap. */
data class GovernorMemory(val version: Int, val strikes: Int, val cap: GlassTier)
