/*
 * Defines seven plain enum constants, whose ordinals and compareTo follow declaration order.
 */
package co.lorrenor.app.feature.offline

enum class DlLook { Idle, Preparing, Waiting, Downloading, Paused, Done, Failed }
