package co.lorrenor.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A tiny in-memory holder for a pending "open this entity" request.
 */
object OpenRequests { val pending = MutableStateFlow<String?>(null) }
