/*
 * Seven named steps of a UI flow, ordinals following declaration order.
 */
package co.lorrenor.app.ui

internal enum class AuthStep {
    Start, PhoneEntry, ResetCode, ResetPass,
    RegCode, RegAccount, RegProfile
}
