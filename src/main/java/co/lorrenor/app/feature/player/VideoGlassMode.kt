/*
 * Names three modes for the video glass pass: Off, Still, Live.
 */
package co.lorrenor.app.feature.player

enum class VideoGlassMode { Off, Still, Live }
