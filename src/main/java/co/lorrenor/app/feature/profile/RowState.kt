/*
 * Declares the three row states, Addable, Adding and InList, as an enum.
 */
package co.lorrenor.app.feature.profile

internal enum class RowState { Addable, Adding, InList }
