/*
 * Defines an enum with exactly three cases: None, Password and Code.
 */
package co.lorrenor.app.ui

enum class SecretFace { None, Password, Code }
