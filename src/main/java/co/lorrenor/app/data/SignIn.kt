package co.lorrenor.app.data

/** A live session: a token pair and the generation that identifies it. */
data class SignIn(val access: String, val refresh: String, val generation: Long)
