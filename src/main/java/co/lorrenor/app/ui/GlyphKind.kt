/*
 * Names sixteen glyph kinds as an enum visible only inside this module.
 */
package co.lorrenor.app.ui

internal enum class GlyphKind {
    Lock,
    Online,
    People,
    Heart,
    Chat,
    Key,
    Block,
    Theme,
    Shield,
    Download,
    Bell,
    Moon,
    Battery,
    Play,
    Card,
    Clock,
}
