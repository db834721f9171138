package co.lorrenor.app.feature.wallet

/**
 * Default per-item lambda for the wallet's withdrawal LazyColumn items;
 * always yields null.
 */
internal val walletDefaultContentType: (Any?) -> Any? = { null }
