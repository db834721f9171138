package co.lorrenor.app.data

/**
 * Outcome of a single token-renewal attempt.
 */
sealed interface Renewal {

    /** A fresh access/refresh token pair was issued. */
    data class Renewed(val access: String, val refresh: String) : Renewal

    /** The renewal was refused. */
    data object Refused : Renewal

    /** The renewal could not be performed. */
    data object Unavailable : Renewal
}
