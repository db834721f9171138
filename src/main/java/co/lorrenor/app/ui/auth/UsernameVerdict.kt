/*
 * The states a username availability check can be in.
 */
package co.lorrenor.app.ui.auth

enum class UsernameVerdict {
    Idle,
    Checking,
    Free,
    Taken,
}
