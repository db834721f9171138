package co.lorrenor.app.feature.party

/**
 * As a private top-level enum, it is visible only to code in this file.
 */
private enum class GlassTone {
    Blue,
    Plain,
    Danger,
}
